/*
 * Checks the network URL screen: what Play and As list start, how typed text is normalised, and
 * how played URLs come back as tappable recents. Each test builds a fresh NetworkActivity through
 * net() and reads the intent it started with HomeScreenTest.started. Recents persist between the
 * two screens built in the first test.
 */
package com.dorledex.coneplay;

import static com.dorledex.coneplay.HomeScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opening a network URL: player, list, recent URLs. */
@RunWith(RobolectricTestRunner.class)
public class NetworkScreenTest {

    private static NetworkActivity net() {
        return Robolectric.buildActivity(NetworkActivity.class).setup().get();
    }

    @Test public void playAddsHttpAndUrlShowsAmongRecentsNextTime() {
        NetworkActivity n = net();
        // A fresh screen shows the empty-recents message, so nothing is saved before this test.
        assertTrue(Screens.text(n).contains(n.getString(R.string.net_empty)));
        Screens.field(n, "").setText("example.org/live.ts");
        Screens.click(n, n.getString(R.string.net_play));
        Intent play = started(n, PlayerActivity.class);
        assertEquals("http://example.org/live.ts", play.getStringExtra("uri"));
        assertEquals("live.ts", play.getStringExtra("title"));

        NetworkActivity again = net();
        // The second screen lists the URL saved by the first; tapping it both plays it and fills
        // the field with it.
        Screens.click(again, "http://example.org/live.ts");
        assertEquals("http://example.org/live.ts", started(again, PlayerActivity.class).getStringExtra("uri"));
        assertEquals("http://example.org/live.ts", Screens.field(again, "").getText().toString());
    }

    @Test public void asListOrAListNameOpensGuide() {
        NetworkActivity n = net();
        Screens.field(n, "").setText("example.org/live.ts");
        Screens.click(n, n.getString(R.string.net_as_list));
        assertEquals("http://example.org/live.ts", started(n, PlaylistActivity.class).getStringExtra("uri"));
        // Surrounding spaces are trimmed, and a .m3u8 name opens the guide even from Play; the
        // title is the last path segment without the query.
        Screens.field(n, "").setText(" http://127.0.0.1:9/get/tv.m3u8?token=1 ");
        Screens.click(n, n.getString(R.string.net_play));
        Intent list = started(n, PlaylistActivity.class);
        assertEquals("http://127.0.0.1:9/get/tv.m3u8?token=1", list.getStringExtra("uri"));
        assertEquals("tv.m3u8", list.getStringExtra("title"));
    }

    @Test public void emptyFieldDoesNothingAndOtherSchemesStay() {
        NetworkActivity n = net();
        Screens.field(n, "").setText("   ");
        Screens.click(n, n.getString(R.string.net_play));
        Screens.click(n, n.getString(R.string.net_as_list));
        // A blank field starts nothing from either button and records no recent URL.
        assertNull(shadowOf(n).getNextStartedActivity());
        assertEquals(0, RecentsStore.urls(n).size());
        // A scheme other than http is kept exactly as typed.
        Screens.field(n, "").setText("rtsp://127.0.0.1:8554/cam");
        Screens.click(n, n.getString(R.string.net_play));
        assertEquals("rtsp://127.0.0.1:8554/cam", started(n, PlayerActivity.class).getStringExtra("uri"));
    }
}
