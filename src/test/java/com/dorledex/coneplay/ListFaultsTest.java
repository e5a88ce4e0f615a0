/*
 * Covers two list faults. The first is that opening a local M3U through the network screen's
 * as-list button shows that file's channels even while an Xtream entry pointing at a running stub
 * panel is saved. The second is that the playlist parser splits an EXTINF title at the first comma
 * outside quotes.
 */
package com.dorledex.coneplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: the list opened is the list asked for, and EXTINF titles keep their commas. */
@RunWith(RobolectricTestRunner.class)
public class ListFaultsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void listOpenedAsListIsNotTakenOverByActiveXtream() throws Exception {
        try (StubServer panel = new StubServer("XtreamServer", "stubs/xtream.txt")) {
            Activity net = Robolectric.setupActivity(NetworkActivity.class);
            ListStore.Entry e = new ListStore.Entry();
            e.kind = ListStore.KIND_XTREAM;
            e.name = "Panel";
            e.host = panel.base;
            e.user = "demo";
            e.pass = "demo123";
            // Saves an Xtream entry pointing at the live stub panel, so if the guide loaded the
            // saved panel instead of the file, the panel's Noticias 24 would appear.
            ListStore.upsert(net, e);
            File list = tmp.newFile("dos.m3u");
            try (FileWriter w = new FileWriter(list)) {
                // The stream URLs point at port 1 on loopback; only the listing is checked and
                // nothing is played.
                w.write("#EXTM3U\n#EXTINF:-1,Canal Uno\nhttp://127.0.0.1:1/uno.ts\n"
                        + "#EXTINF:-1,Canal Dos\nhttp://127.0.0.1:1/dos.ts\n");
            }
            Screens.field(net, "").setText("file://" + list.getAbsolutePath());
            Screens.click(net, net.getString(R.string.net_as_list));
            Activity guide = Screens.follow(net);
            // Waits for either outcome, the file's channels or the panel's, so a wrong load fails
            // the assertions below instead of timing out.
            Screens.waitFor("the guide to load", () -> Screens.text(guide).contains("Canal")
                    || Screens.text(guide).contains("Noticias 24"));
            String shown = Screens.text(guide);
            assertTrue(shown, shown.contains("Canal Uno") && shown.contains("Canal Dos"));
            assertFalse(shown, shown.contains("Noticias 24"));
        }
    }

    @Test public void extinfTitleIsTextAfterFirstCommaOutsideQuotes() {
        // The first entry has a double-quoted group containing a comma before the title, and the
        // second a single-quoted name, so commas inside both quote styles must be skipped.
        ArrayList<PlaylistParser.Item> items = PlaylistParser.parse("#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"x\" group-title=\"News, Sports\",Hello, Dolly! (1969)\nhttp://h/a.ts\n"
                + "#EXTINF:-1 tvg-name='A, B',Uno, dos\nhttp://h/b.ts\n", "");
        assertEquals("Hello, Dolly! (1969)", items.get(0).title);
        assertEquals("News, Sports", items.get(0).group);
        assertEquals("Uno, dos", items.get(1).title);
    }
}
