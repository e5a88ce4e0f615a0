package com.dorledex.coneplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Home's menu, its picker results and its recents. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The next activity a started, checked to be cls. */
    static Intent started(Activity a, Class<?> cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }

    @Test public void menuOpensItsScreens() {
        HomeActivity h = home();
        assertTrue(Screens.text(h).contains(h.getString(R.string.recents_empty)));
        Screens.click(h, h.getString(R.string.menu_net));
        started(h, NetworkActivity.class);
        Screens.click(h, h.getString(R.string.menu_settings));
        started(h, SettingsActivity.class);
        Screens.click(h, h.getString(R.string.menu_support));
        started(h, SupportActivity.class);
        Screens.click(h, h.getString(R.string.menu_jelly));
        assertEquals("jellyfin", started(h, IptvListsActivity.class).getStringExtra("service"));
    }

    @Test public void iptvOpensManagerOrActiveListGuide() {
        HomeActivity h = home();
        Screens.click(h, h.getString(R.string.menu_iptv));
        started(h, IptvListsActivity.class);
        ListStore.Entry e = new ListStore.Entry();
        e.kind = ListStore.KIND_M3U;
        e.name = "Mine";
        e.url = "http://127.0.0.1:9/tv.m3u";
        ListStore.upsert(h, e);
        Screens.click(h, h.getString(R.string.menu_iptv));
        Intent i = started(h, PlaylistActivity.class);
        assertEquals(e.url, i.getStringExtra("uri"));
        assertEquals("Mine", i.getStringExtra("title"));
    }

    @Test public void filesBrowseAfterTheStorageStep() {
        HomeActivity h = home();
        // Without an external dir the access check throws and Files browses at once.
        ShadowEnvironment.addExternalDir("sd");
        Screens.click(h, h.getString(R.string.menu_files));
        started(h, BrowserActivity.class);
        shadowOf(h.getApplication().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                h.getApplicationInfo().uid, h.getPackageName(), AppOpsManager.MODE_IGNORED);
        Screens.click(h, h.getString(R.string.menu_files));
        Intent ask = shadowOf(h).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        assertEquals("package:" + h.getPackageName(), ask.getDataString());
        assertNull(shadowOf(h).peekNextStartedActivity());
        shadowOf(h).receiveResult(ask, Activity.RESULT_CANCELED, null);
        started(h, BrowserActivity.class);
    }

    @Test public void openFilePickerResultOpensListOrPlayer() {
        HomeActivity h = home();
        Screens.click(h, h.getString(R.string.menu_open));
        Intent pick = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(h).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/tv.m3u")));
        Intent list = started(h, PlaylistActivity.class);
        assertEquals("content://docs/tv.m3u", list.getStringExtra("uri"));
        assertEquals("tv.m3u", list.getStringExtra("title"));
        shadowOf(h).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/My%20Film.mkv")));
        Intent play = started(h, PlayerActivity.class);
        assertEquals("content://docs/My%20Film.mkv", play.getStringExtra("uri"));
        assertEquals("My Film.mkv", play.getStringExtra("title"));
        shadowOf(h).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(h).getNextStartedActivity());
    }

    @Test public void recentsShowLastEightAndARowPlays() {
        Context c = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 10; i++) RecentsStore.add(c, "file:///m/clip" + i + ".mp4", "clip" + i + ".mp4");
        HomeActivity h = home();
        String t = Screens.text(h);
        assertTrue(t.contains("clip2.mp4"));
        assertFalse(t.contains("clip1.mp4"));
        Screens.click(h, "clip9.mp4");
        Intent play = started(h, PlayerActivity.class);
        assertEquals("file:///m/clip9.mp4", play.getStringExtra("uri"));
        assertEquals("clip9.mp4", play.getStringExtra("title"));
    }

    /** Ui.actionCard, the card beside the menu's action rows, hands back the card it builds. */
    @Test public void actionCardReturnsTheCardItBuilds() {
        HomeActivity h = home();
        LinearLayout card = Ui.actionCard(h, "Mi TV", "M3U", 0xFFE8913A);
        Ui.col(h).addView(card);
        assertTrue(card.isClickable());
        assertEquals("Mi TV", ((TextView) card.getChildAt(0)).getText().toString());
    }

    /** Newest first, one row a uri, 40 played items and 30 URLs at most; uris and titles keep '|'. */
    @Test public void recentsStoreMovesToFrontAndCaps() {
        Context c = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 45; i++) {
            RecentsStore.add(c, "u" + i, "t|" + i);
            RecentsStore.addUrl(c, "http://h/" + i);
        }
        RecentsStore.add(c, "u20", null);
        ArrayList<RecentsStore.Item> items = RecentsStore.list(c);
        assertEquals(40, items.size());
        assertEquals("u20", items.get(0).uri);
        assertEquals("u20", items.get(0).title);
        assertEquals("t|44", items.get(1).title);
        assertEquals("u5", items.get(39).uri);
        RecentsStore.addUrl(c, "http://h/30");
        ArrayList<RecentsStore.Item> urls = RecentsStore.urls(c);
        assertEquals(30, urls.size());
        assertEquals("http://h/30", urls.get(0).uri);
        assertEquals("http://h/44", urls.get(1).uri);
        assertEquals("http://h/15", urls.get(29).uri);
        for (int i = 0; i < 2; i++) RecentsStore.add(c, "http://h/a.ts|User-Agent=x", "A|1");
        items = RecentsStore.list(c);
        assertEquals("http://h/a.ts|User-Agent=x", items.get(0).uri);
        assertEquals("A|1", items.get(0).title);
        assertEquals("u20", items.get(1).uri);
    }
}
