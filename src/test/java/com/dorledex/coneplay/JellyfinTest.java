/*
 * Drives the app's Jellyfin flow through its real screens against a stub server started once for
 * the class from a stub script. Each test goes through enter, which opens Home, follows one of its
 * entries into the login form, fills URL, user and password, and follows the list screen that
 * Enter starts. The tests then check the active entry saved in ListStore and the text the list
 * shows. All tests share one stub server, and the stale-token test replaces it with a new one on
 * the same port, so stop closes whichever server is current.
 */
package com.dorledex.coneplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jellyfin: login from Home's entry, catalog sections, episodes, Auto detection, bad login, stale token. */
@RunWith(RobolectricTestRunner.class)
public class JellyfinTest {
    /**
     * Every title the stub catalog serves. assertSection checks each one against the expected
     * subset, so a title shown in the wrong section fails just as a missing one does.
     */
    private static final List<String> TITLES = Arrays.asList("El faro", "Nubes de verano", "Patrulla andina", "Canal Uno", "Noticias 24");
    /**
     * Static so the class hooks can start and close it; the stale-token test reassigns it partway
     * through.
     */
    private static StubServer server;

    @BeforeClass public static void start() throws Exception {
        server = new StubServer("JellyfinServer", "stubs/jellyfin.txt");
    }

    @AfterClass public static void stop() throws Exception {
        server.close();
    }

    @Test public void loginFromHomeSavesEntryAndShowsSections() throws Exception {
        // The address carries a /web path, yet the saved host below must be just server.base, so
        // the path is dropped when the entry is stored.
        Activity list = enter(R.string.menu_jelly, server.base + "/web/index.html", "secreto");
        Screens.waitText(list, "Nubes de verano");
        ListStore.Entry e = ListStore.active(list);
        assertEquals("jellyfin", e.kind);
        assertEquals(server.base, e.host);
        assertEquals("u7a1", e.userId);
        // Sends the saved token straight to the stub as an api_key query parameter, to prove the
        // login produced a token the server accepts and not just a non-empty string.
        HttpURLConnection c = (HttpURLConnection) new URL(server.base + "/Users/u7a1?api_key=" + e.token).openConnection();
        assertEquals(200, c.getResponseCode());
        assertSection(list, R.string.movies, R.string.all_movies, "El faro", "Nubes de verano");
        assertSection(list, R.string.series, R.string.all_series, "Patrulla andina");
        assertSection(list, R.string.live, R.string.all_channels, "Canal Uno", "Noticias 24");
    }

    @Test public void seriesListsEpisodesBySeasonAndNumber() throws Exception {
        Activity list = enter(R.string.menu_jelly, server.base, "secreto");
        Screens.waitText(list, "Patrulla andina");
        Screens.click(list, "Patrulla andina");
        Screens.waitText(list, "T2 E1");
        String shown = Screens.text(list);
        // Positions in the shown text prove the order: season 1 before season 2, and episode 1
        // before episode 2 within a season. A missing title gives -1, which fails either a >= 0 or
        // one of the later comparisons.
        int a = shown.indexOf("T1 E1  ·  Llegada"), b = shown.indexOf("T1 E2  ·  La cumbre"), c = shown.indexOf("T2 E1  ·  Tormenta");
        assertTrue(shown, a >= 0 && a < b && b < c);
    }

    /** Home's IPTV entry opens the form in Auto mode; a plain address is found to be Jellyfin by its public info. */
    @Test public void autoModeDetectsServerByPublicInfo() throws Exception {
        Activity list = enter(R.string.menu_iptv, server.base, "secreto");
        // The list screen gets the plain address unchanged as its uri extra, while the saved kind
        // shows that detection chose Jellyfin.
        assertEquals(server.base, list.getIntent().getStringExtra("uri"));
        ListStore.Entry e = ListStore.active(list);
        assertEquals("jellyfin", e.kind);
        assertEquals("u7a1", e.userId);
        assertFalse(e.token.isEmpty());
    }

    @Test public void wrongPasswordShowsJellyfinError() throws Exception {
        Activity list = enter(R.string.menu_jelly, server.base, "nope");
        // The error text carries the HTTP status the stub returns for a bad password.
        Screens.waitText(list, "Jellyfin HTTP 401");
        ListStore.Entry e = ListStore.active(list);
        assertEquals("jellyfin", e.kind);
        // The entry is still saved as the active Jellyfin entry, only with an empty token.
        assertEquals("", e.token);
    }

    /** After a server restart the saved token is unknown; opening the list logs in again and keeps the new token. */
    @Test public void staleTokenIsReplacedByFreshLogin() throws Exception {
        Activity first = enter(R.string.menu_jelly, server.base, "secreto");
        Screens.waitText(first, "Canal Uno");
        String old = ListStore.active(first).token;
        // Restarting on the same port keeps the saved host reachable while the new server knows
        // none of the issued tokens, which is what makes the old token stale.
        server.close();
        server = new StubServer(server.port, "JellyfinServer", "stubs/jellyfin.txt");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // This time Home's entry leads straight to the list, so the saved active entry alone has
        // to drive the new login.
        Screens.click(home, home.getString(R.string.menu_iptv));
        Activity list = Screens.follow(home);
        Screens.waitText(list, "Canal Uno");
        String fresh = ListStore.active(list).token;
        assertFalse(fresh.isEmpty());
        // A token different from the old one shows that a fresh login happened instead of a reuse.
        assertNotEquals(old, fresh);
    }

    /** From Home's entry, fills URL, user and password, presses Enter and opens the list it starts. */
    private static Activity enter(int homeEntry, String url, String pass) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.click(home, home.getString(homeEntry));
        Activity form = Screens.follow(home);
        Screens.field(form, form.getString(R.string.hint_url)).setText(url);
        Screens.field(form, form.getString(R.string.hint_user)).setText("ana");
        Screens.field(form, form.getString(R.string.hint_pass)).setText(pass);
        Screens.click(form, form.getString(R.string.btn_enter));
        // Login finishes asynchronously, so the test polls until the form has started its next
        // activity before following it.
        Screens.waitFor("the list to open", () -> shadowOf(form).peekNextStartedActivity() != null);
        return Screens.follow(form);
    }

    /** Opens the section's full list from the list's home, checks which titles it shows, and goes back. */
    private static void assertSection(Activity list, int section, int all, String... titles) {
        // Two taps, the section on the list's home and then its full-list link; the two back
        // presses below undo them so the next call starts from the home again.
        Screens.click(list, list.getString(section));
        Screens.click(list, list.getString(all));
        String shown = Screens.text(list);
        // For each known title, whether it appears in the shown text must match whether it is in
        // the expected list.
        for (String t : TITLES) assertEquals(t + " in:\n" + shown, Arrays.asList(titles).contains(t), shown.contains(t));
        list.onBackPressed();
        list.onBackPressed();
    }

}
