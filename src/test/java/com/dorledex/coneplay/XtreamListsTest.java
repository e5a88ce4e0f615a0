/*
 * Tests panel and M3U lists end to end against one Xtream server script, started on a free port
 * for the whole class: filling in the lists form, saving the entry, opening the guide and reading
 * its counts and titles. Form tests call form, then enter, which waits for the lists screen to
 * finish and follows the PlaylistActivity it started. The lower tests call XtreamApi directly for
 * catalog URLs, episodes and login probes. The local helpers match a view's whole text, because
 * Screens.find accepts any text that contains the given one.
 */
package com.dorledex.coneplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** IPTV panel lists through the lists screen and the guide, against stubs/XtreamServer.java. */
@RunWith(RobolectricTestRunner.class)
public class XtreamListsTest {
    /**
     * Shared by every test in the class and closed once, after the last one.
     */
    private static StubServer panel;

    @BeforeClass public static void start() throws Exception {
        panel = new StubServer("XtreamServer", "stubs/xtream.txt");
    }

    @AfterClass public static void stop() throws Exception {
        panel.close();
    }

    @Test public void panelLoginOpensCatalogAndSeriesEpisodes() throws Exception {
        IptvListsActivity a = form(panel.base, "demo", "demo123");
        PlaylistActivity p = enter(a);
        Screens.find(a, a.getString(R.string.saved_open, "xtream"));
        ListStore.Entry e = ListStore.active(a);
        assertEquals("xtream", e.kind);
        assertEquals("demo", e.user);
        // The guide is opened with the entry's playlist URL as its uri extra.
        assertEquals(e.playlistUrl(), p.getIntent().getStringExtra("uri"));

        // The counts depend on the catalog loading in the background, so the test waits for the
        // first one before checking the rest.
        Screens.waitText(p, p.getString(R.string.channels_cats, 3, 2));
        Screens.find(p, p.getString(R.string.titles_n, 2, 1));   // movies
        Screens.find(p, p.getString(R.string.titles_n, 1, 1));   // one series
        Screens.find(p, "Noticias 24");
        Screens.find(p, "Rio Rojo");
        // Opening the series loads its episodes; a long click on one of them leaves the episode
        // list in place.
        Screens.click(p, "La Casa del Lago");
        Screens.waitText(p, "T1 E2  ·  Tormenta");
        Screens.find(p, "T2 E1  ·  Regreso");
        Screens.find(p, p.getString(R.string.eps_ok, 3));
        Screens.longClick(p, "T1 E2  ·  Tormenta");
        Screens.find(p, "T2 E1  ·  Regreso");
    }

    /**
     * A refused login is still saved as a panel list (IptvListsActivity's last resort); the guide
     * then falls back from the catalog to get.php, which the panel refuses too. Without a
     * password nothing confirms the list and it is saved anyway with the probe's error.
     */
    @Test public void refusedLoginsAreSavedWithTheirError() throws Exception {
        // A wrong password is still saved as a panel list, and the guide then shows the panel's
        // 401.
        IptvListsActivity a = form(panel.base, "demo", "mala");
        PlaylistActivity p = enter(a);
        assertEquals("xtream", ListStore.active(a).kind);
        Screens.waitText(p, "401 for URL");

        // Without a password, the entry is saved anyway with the probe's 404, and the lists screen
        // stays open instead of opening the guide.
        IptvListsActivity b = form(panel.base, "demo", "");
        tap(b, b.getString(R.string.btn_enter));
        Screens.waitText(b, b.getString(R.string.saved_anyway, "Error: HTTP 404"));
        assertFalse(b.isFinishing());
        assertEquals("demo", ListStore.active(b).user);
    }

    @Test public void m3uChipConfirmsTheListThroughGetPhp() throws Exception {
        IptvListsActivity a = form(panel.base, "demo", "demo123");
        // The exact-match tap tells the M3U chip apart from M3U+; choosing it stores a get.php URL
        // ending in output=ts as the entry's url.
        tap(a, "M3U");
        PlaylistActivity p = enter(a);
        ListStore.Entry e = ListStore.active(a);
        assertEquals("m3u", e.listType);
        assertEquals(panel.base + "/get.php?username=demo&password=demo123&type=m3u&output=ts", e.url);
        assertEquals(e.url, p.getIntent().getStringExtra("uri"));
        Screens.waitText(p, p.getString(R.string.channels_cats, 3, 2));
    }

    /** The list at the Basic-auth path is read with the entry's credentials and parsed as M3U. */
    @Test public void basicAuthListOpensWithTheEntrysCredentials() throws Exception {
        // A list URL under /basic is read with the typed user and password, so the entry is saved
        // as M3U; the titles count includes every episode, three, against one series in the
        // catalog.
        IptvListsActivity a = form(panel.base + "/basic/playlist.m3u", "demo", "demo123");
        PlaylistActivity p = enter(a);
        assertEquals("m3u", ListStore.active(a).kind);
        Screens.waitText(p, p.getString(R.string.channels_cats, 3, 2));
        Screens.find(p, p.getString(R.string.titles_n, 3, 1));   // the list names every episode
    }

    @Test public void catalogUrlsFollowOutputAndRefusedLoginThrows() throws Exception {
        // With output hls the live URLs end in .m3u8, and with ts they end in .ts; movie and
        // episode URLs end in .mkv in these cases.
        ListStore.Entry e = entry("demo", "demo123", "hls");
        ArrayList<PlaylistParser.Item> items = XtreamApi.loadCatalog(e);
        PlaylistParser.Item live = item(items, "Deporte Total");
        assertEquals(panel.base + "/live/demo/demo123/103.m3u8", live.url);
        assertEquals("7", live.chno);
        assertEquals("Deportes", live.group);
        assertEquals(panel.base + "/logos/deporte-total.png", live.logo);
        PlaylistParser.Item movie = item(items, "La Ultima Milla");
        assertEquals(panel.base + "/movie/demo/demo123/202.mkv", movie.url);
        assertEquals(PlaylistParser.SECTION_MOVIES, PlaylistParser.sectionOfItem(movie));
        PlaylistParser.Item series = item(items, "La Casa del Lago");
        assertEquals("301", series.seriesId);
        assertEquals(PlaylistParser.SECTION_SERIES, PlaylistParser.sectionOfItem(series));

        e.output = "ts";
        assertEquals(panel.base + "/live/demo/demo123/103.ts", item(XtreamApi.loadCatalog(e), "Deporte Total").url);
        // Index 2 is the third episode, and its group is the series title passed in.
        PlaylistParser.Item ep = XtreamApi.episodes(e, "301", "La Casa del Lago").get(2);
        assertEquals(panel.base + "/series/demo/demo123/3003.mkv", ep.url);
        assertEquals("La Casa del Lago", ep.group);

        // A # in the password is percent-encoded as %23 in the URL path, and the server still
        // answers 200 for that URL.
        String url = item(XtreamApi.loadCatalog(entry("mario", "pa#55", "ts")), "Noticias 24").url;
        assertEquals(panel.base + "/live/mario/pa%2355/101.ts", url);
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        // A wrong password and a second, refused account both make loadCatalog throw.
        assertThrows(Exception.class, () -> XtreamApi.loadCatalog(entry("demo", "mala", "ts")));
        assertThrows(Exception.class, () -> XtreamApi.loadCatalog(entry("vencido", "vencido123", "ts")));
    }

    @Test public void peekSendsBasicAuthAndTellsPanelsFromLists() throws Exception {
        String list = panel.base + "/basic/playlist.m3u";
        // The last argument sends Basic auth: without it, or with a wrong password, the protected
        // list throws.
        assertTrue(XtreamApi.looksM3u(XtreamApi.peek(list, "demo", "demo123", true)));
        assertThrows(Exception.class, () -> XtreamApi.peek(list, "demo", "demo123", false));
        assertThrows(Exception.class, () -> XtreamApi.peek(list, "demo", "mala", true));

        // A login answer from the xtreamApi URL looks like a panel and not like M3U; a
        // wrong-password answer and a bare M3U header do not look like a panel.
        String login = XtreamApi.peek(ListStore.xtreamApi(panel.base, "demo", "demo123"), "", "", false);
        assertTrue(XtreamApi.looksXtream(login));
        assertFalse(XtreamApi.looksM3u(login));
        assertFalse(XtreamApi.looksXtream(XtreamApi.peek(ListStore.xtreamApi(panel.base, "demo", "mala"), "", "", false)));
        assertFalse(XtreamApi.looksXtream("#EXTM3U\n"));
    }

    private static ListStore.Entry entry(String user, String pass, String output) {
        ListStore.Entry e = new ListStore.Entry();
        e.kind = "xtream";
        e.host = panel.base;
        e.user = user;
        e.pass = pass;
        e.output = output;
        return e;
    }

    private static PlaylistParser.Item item(ArrayList<PlaylistParser.Item> items, String title) {
        for (PlaylistParser.Item it : items) if (it.title.equals(title)) return it;
        throw new AssertionError("no item " + title);
    }

    private static IptvListsActivity form(String url, String user, String pass) {
        IptvListsActivity a = Robolectric.buildActivity(IptvListsActivity.class).setup().get();
        type(a, R.string.hint_url, url);
        type(a, R.string.hint_user, user);
        type(a, R.string.hint_pass, pass);
        return a;
    }

    /**
     * Waits for the lists screen to finish, which happens once it has started the guide.
     */
    private static PlaylistActivity enter(IptvListsActivity a) throws Exception {
        tap(a, a.getString(R.string.btn_enter));
        Screens.waitFor("the list to open", a::isFinishing);
        return Screens.follow(a);
    }

    private static void type(Activity a, int hint, String text) {
        Screens.field(a, a.getString(hint)).setText(text);
    }

    /** Clicks the view whose whole text is the given text (chips like "M3U" and "M3U+" differ). */
    private static void tap(Activity a, String text) {
        Screens.clickable(view(a, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()))).performClick();
        Screens.idle();
    }

    /**
     * When no view matches, it fails with the screen's full text, so the failure shows what was on
     * screen.
     */
    private static View view(Activity a, Predicate<View> p) {
        View v = Screens.first(Screens.root(a), p);
        assertNotNull("no such view in:\n" + Screens.text(a), v);
        return v;
    }
}
