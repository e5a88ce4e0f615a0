package com.dorledex.coneplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The IPTV list manager with no network: saving, opening, picking a file and deleting lists. */
@RunWith(RobolectricTestRunner.class)
public class IptvListsScreenTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static IptvListsActivity open() {
        return Robolectric.buildActivity(IptvListsActivity.class).setup().get();
    }

    private static void type(Activity a, int hint, String text) {
        Screens.field(a, a.getString(hint)).setText(text);
    }

    private ListStore.Entry first() {
        return ListStore.all(ctx).get(0);
    }

    private static void assertOpened(Activity a, String uri, String title) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(uri, i.getStringExtra("uri"));
        assertEquals(title, i.getStringExtra("title"));
        assertTrue(a.isFinishing());
    }

    @Test public void saveStoresTheEntryListsItAndItsRowOpensIt() {
        IptvListsActivity a = open();
        type(a, R.string.hint_url, "tv.example:8080/");
        type(a, R.string.hint_user, "ana");
        type(a, R.string.hint_pass, "pw");
        Screens.click(a, a.getString(R.string.btn_save));
        assertEquals(1, ListStore.all(ctx).size());
        ListStore.Entry e = first();
        assertEquals("xtream", e.kind);
        assertEquals("ana", e.name);
        assertEquals("http://tv.example:8080", e.host);
        assertEquals(a.getString(R.string.saved_toast), ShadowToast.getTextOfLatestToast());
        Screens.find(a, "●  ana");
        Screens.click(a, e.subtitle());
        assertOpened(a, "http://tv.example:8080/get.php?username=ana&password=pw&type=m3u_plus&output=ts", "ana");
    }

    @Test public void saveDecidesKindAndNameFromTheForm() {
        IptvListsActivity a = open();
        type(a, R.string.hint_url, "lists.example/tv.m3u");
        Screens.click(a, a.getString(R.string.btn_save));
        assertEquals("m3u", first().kind);
        assertEquals("lists.example/tv.m3u", first().name);

        type(a, R.string.hint_url, "solo.example");
        type(a, R.string.hint_user, "solo");
        Screens.click(a, a.getString(R.string.btn_save));
        assertEquals("m3u", first().kind);
        assertEquals("solo", first().name);

        type(a, R.string.hint_url, "media.example:8096/web/index.html");
        type(a, R.string.hint_user, "u");
        Screens.click(a, a.getString(R.string.btn_save));
        assertEquals("jellyfin", first().kind);
        assertEquals("http://media.example:8096", first().url);
        assertEquals("Jellyfin · u", first().name);
        type(a, R.string.hint_url, "webtv.example:8096");
        Screens.click(a, a.getString(R.string.btn_save));
        assertEquals("http://webtv.example:8096", first().url);

        type(a, R.string.hint_name, "Panel");
        type(a, R.string.hint_url, "panel.example");
        type(a, R.string.hint_pass, "pw");
        Screens.click(a, "Xtream API");
        Screens.click(a, a.getString(R.string.btn_save));
        assertEquals("xtream", first().kind);
        assertEquals("xtream_api", first().listType);
        assertEquals("Panel", first().name);
    }

    @Test public void saveTakesMissingCredentialsFromTheUrlAndStripsUserInfo() {
        IptvListsActivity a = open();
        type(a, R.string.hint_url, "tv.example:8080/get.php?username=ana&password=p%40ss&type=m3u");
        Screens.click(a, a.getString(R.string.btn_save));
        assertEquals("ana", first().user);
        assertEquals("p@ss", first().pass);
        assertEquals("http://tv.example:8080", first().url);

        type(a, R.string.hint_url, "http://bob:pw@tv.example/list.m3u");
        type(a, R.string.hint_user, "bob");
        type(a, R.string.hint_pass, "pw");
        Screens.click(a, a.getString(R.string.btn_save));
        assertEquals("http://tv.example/list.m3u", first().url);

        type(a, R.string.hint_url, "http://tv.example:8080/list.m3u?user=bob@mail.example");
        Screens.click(a, a.getString(R.string.btn_save));
        assertEquals("http://tv.example:8080/list.m3u?user=bob@mail.example", first().url);
    }

    @Test public void m3u8ButtonSavesAnM3uEntryAndOpensIt() {
        IptvListsActivity a = open();
        type(a, R.string.hint_url, "tv.example/live/list.m3u8");
        Screens.click(a, a.getString(R.string.btn_m3u8));
        ListStore.Entry e = first();
        assertEquals("m3u", e.kind);
        assertEquals("list.m3u8", e.name);
        assertEquals(e.id, ListStore.activeId(ctx));
        assertOpened(a, "http://tv.example/live/list.m3u8", "list.m3u8");
    }

    @Test public void pickedFileBecomesAFileEntryAndOpens() {
        IptvListsActivity a = open();
        Screens.click(a, a.getString(R.string.btn_m3u));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        String uri = "content://docs.example/lists/mine.m3u";
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        ListStore.Entry e = first();
        assertEquals("file", e.kind);
        assertEquals("mine.m3u", e.name);
        assertOpened(a, uri, "mine.m3u");
    }

    @Test public void longPressDeletesAfterTheConfirmDialog() {
        ListStore.Entry e = new ListStore.Entry();
        e.kind = "m3u"; e.name = "Vieja"; e.url = "http://tv.example/old.m3u";
        ListStore.upsert(ctx, e);
        IptvListsActivity a = open();
        Screens.longClick(a, "Vieja");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.delete_msg, "Vieja"), shadowOf(d).getMessage().toString());
        assertEquals(1, ListStore.all(ctx).size());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(0, ListStore.all(ctx).size());
        assertEquals("", ListStore.activeId(ctx));
        Screens.find(a, a.getString(R.string.saved_empty));
    }

    @Test public void serverSavedInSettingsPrefillsTheUrl() {
        Settings.setServer(ctx, "https://tv.example");
        IptvListsActivity a = open();
        assertEquals("https://tv.example", Screens.field(a, a.getString(R.string.hint_url)).getText().toString());
    }

    @Test public void emptyUrlShowsTheMissingUrlToastAndSavesNothing() {
        IptvListsActivity a = open();
        Screens.click(a, a.getString(R.string.btn_save));
        assertEquals(a.getString(R.string.missing_url), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Screens.click(a, a.getString(R.string.btn_m3u8));
        assertEquals(a.getString(R.string.missing_url), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ListStore.all(ctx).size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void storedEntriesKeepTheirFieldsAndShortLinesLoadWithDefaults() {
        ListStore.Entry e = new ListStore.Entry();
        e.id = "7"; e.kind = "jellyfin"; e.name = "Mi\nlista"; e.host = "http://h:8096";
        e.user = "u"; e.pass = ""; e.url = "http://h:8096"; e.output = "hls"; e.token = "tok";
        e.userId = ""; e.listType = null;
        ListStore.upsert(ctx, e);
        ListStore.Entry r = first();
        assertEquals("Mi lista", r.name);
        assertEquals("tok", r.token);
        assertEquals("", r.userId);
        assertEquals("m3u_plus", r.listType);
        assertTrue(r.when > 0);
        ctx.getSharedPreferences("coneplay", Context.MODE_PRIVATE).edit()
                .putString("iptv_lists", "1\u001fm3u\u001fA\u001f\u001f\u001f\u001fhttp://a/x.m3u\u001fts\n2\u001fm3u").commit();
        ArrayList<ListStore.Entry> all = ListStore.all(ctx);
        assertEquals(1, all.size());
        assertEquals(0L, all.get(0).when);
        assertEquals("m3u_plus", all.get(0).listType);
    }

    @Test public void upsertMergesTheSameLoginAndRemoveMovesTheActiveList() throws Exception {
        ListStore.Entry a = new ListStore.Entry();
        a.kind = "xtream"; a.name = "A"; a.user = "ana"; a.host = "http://tv.example:8080"; a.token = "tok";
        ListStore.upsert(ctx, a);
        Thread.sleep(2);
        ListStore.Entry b = new ListStore.Entry();
        b.kind = "xtream"; b.name = "B"; b.user = "ana"; b.url = "HTTP://TV.EXAMPLE:8080/"; b.output = "hls";
        ListStore.upsert(ctx, b);
        assertEquals(1, ListStore.all(ctx).size());
        assertEquals(a.id, first().id);
        assertEquals("B", first().name);
        assertEquals("tok", first().token);
        Thread.sleep(2);
        ListStore.Entry c = new ListStore.Entry();
        c.kind = "m3u"; c.name = "C"; c.url = "http://other.example/c.m3u";
        ListStore.upsert(ctx, c);
        assertEquals(2, ListStore.all(ctx).size());
        assertEquals(c.id, ListStore.activeId(ctx));
        ListStore.remove(ctx, c.id);
        assertEquals(a.id, ListStore.activeId(ctx));
        assertEquals(a.id, ListStore.get(ctx, "gone").id);
    }

    @Test public void playlistUrlRebuildsGetPhpOnlyForServerAddresses() {
        ListStore.Entry e = new ListStore.Entry();
        e.kind = "xtream"; e.host = "http://tv.example:8080"; e.user = "a b"; e.pass = "p&"; e.output = "m3u8";
        e.listType = "xtream_api";
        assertEquals("http://tv.example:8080/get.php?username=a+b&password=p%26&type=m3u_plus&output=hls", e.playlistUrl());
        e.kind = "m3u"; e.host = ""; e.url = "http://tv.example:8080/"; e.output = null; e.listType = "m3u";
        assertEquals("http://tv.example:8080/get.php?username=a+b&password=p%26&type=m3u&output=ts", e.playlistUrl());
        e.url = "http://tv.example/list.M3U";
        assertEquals(e.url, e.playlistUrl());
        e.url = "http://tv.example/tv?username=a";
        assertEquals(e.url, e.playlistUrl());
        e.url = "content://docs/tv";
        assertEquals(e.url, e.playlistUrl());
        e.kind = "jellyfin"; e.url = "http://jf.example";
        assertEquals("http://jf.example", e.playlistUrl());
    }
}
