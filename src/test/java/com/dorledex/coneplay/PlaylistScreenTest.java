/*
 * Tests PlaylistActivity's guide on playlist files written to a temporary folder, along with the
 * PlaylistParser rules it rests on. The screen tests open a file with open(), usually the M3U
 * fixture through openM3u. They wait for the home counts, then move through tabs with tap,
 * categories and rows with Screens clicks, and searches with search. They check the screen's text
 * and the intents it starts. The parser tests call parse, resolve, sectionOf, sectionOfItem,
 * inferGroup and isHls directly.
 */
package com.dorledex.coneplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The guide opened on local M3U, PLS and HLS files, and the parser rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Five entries in four groups: two live channels, one in Noticias by attribute and one in
     * Deportes inferred from the title "Deportes | Gol TV"; one movie in Peliculas; and two
     * episodes in Series Drama. gol.ts is relative, so it resolves against the file's folder.
     */
    static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-chno=\"7\" group-title=\"Noticias\",Canal Uno\n"
            + "http://127.0.0.1/uno.ts\n"
            + "#EXTINF:-1,Deportes | Gol TV\n"
            + "gol.ts\n"
            + "#EXTINF:-1 group-title=\"Peliculas\",Matrix\n"
            + "http://127.0.0.1/matrix.mp4\n"
            + "#EXTINF:-1 group-title=\"Series Drama\",Lost 1\n"
            + "http://127.0.0.1/lost1.mkv\n"
            + "#EXTINF:-1 group-title=\"Series Drama\",Lost 2\n"
            + "http://127.0.0.1/lost2.mkv\n";

    private String write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    /** Opens the guide on a source through PlaylistActivity.open's intent. */
    private PlaylistActivity open(String uri, String title) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlaylistActivity.open(host, uri, title);
        return Screens.follow(host);
    }

    /** The guide on the M3U above, waited until its home shows. */
    private PlaylistActivity openM3u() throws Exception {
        PlaylistActivity a = open(write("tv.m3u", M3U), "Mi TV");
        // The home line of 5 titles in 4 categories belongs to this fixture, and its appearance
        // also shows that loading has finished.
        Screens.waitText(a, a.getString(R.string.titles_cats, 5, 4));
        return a;
    }

    /** Taps the first visible clickable text that is exactly this (nav links and tab chips). */
    private static void tap(Activity a, int label) {
        String text = a.getString(label);
        // Requires the exact text on a clickable TextView, so a tab label isn't confused with a
        // longer text that contains it.
        View v = Screens.first(Screens.root(a), x -> x instanceof TextView && x.isClickable()
                && text.equals(((TextView) x).getText().toString()));
        assertTrue(text, v != null);
        v.performClick();
        Screens.idle();
    }

    private static String card(Activity a, String name, int n, int one, int many) {
        // Builds the text a category card shows: its name, then the count joined to the singular
        // unit for 1 and the plural otherwise, each followed by a newline.
        return name + "\n" + n + a.getString(n == 1 ? one : many) + "\n";
    }

    private static Intent started(Activity a, Class<?> cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void search(Activity a, String q) {
        Screens.field(a, a.getString(R.string.search_hint)).setText(q);
        Screens.idle();
    }

    @Test public void homeShowsTheCountsOfEachSection() throws Exception {
        PlaylistActivity a = openM3u();
        String t = Screens.text(a);
        // Live shows 2 channels in 2 categories, movies 1 title in 1, series 2 titles in 1, and
        // there are no favourites yet.
        assertTrue(t, t.contains(a.getString(R.string.channels_cats, 2, 2)));
        assertTrue(t, t.contains(a.getString(R.string.titles_n, 1, 1)));
        assertTrue(t, t.contains(a.getString(R.string.titles_n, 2, 1)));
        assertTrue(t, t.contains(a.getString(R.string.fav_count, 0)));
    }

    @Test public void tabsSwitchTheCategoriesAndTheirUnits() throws Exception {
        PlaylistActivity a = openM3u();
        tap(a, R.string.movies);
        assertTrue(Screens.text(a).contains(card(a, "Peliculas", 1, R.string.one_movie, R.string.many_movies)));
        // The movies tab shows only movie groups, so the live group Noticias is absent.
        assertFalse(Screens.text(a).contains("Noticias"));
        tap(a, R.string.series);
        assertTrue(Screens.text(a).contains(card(a, "Series Drama", 2, R.string.one_series, R.string.many_series)));
        tap(a, R.string.categories);
        String t = Screens.text(a);
        for (String g : new String[] {"Noticias", "Deportes", "Peliculas", "Series Drama"}) assertTrue(t, t.contains(g + "\n"));
        // The categories tab lists every group from all sections, and its all-channels entry
        // counts all 5 items.
        assertTrue(t, t.contains(a.getString(R.string.all_channels) + "\n5"));
    }

    @Test public void liveCategoriesShowTheirCounts() throws Exception {
        PlaylistActivity a = openM3u();
        tap(a, R.string.live);
        String t = Screens.text(a);
        // The live status counts 2 categories and 2 channels, and the all-channels card adds both
        // groups together.
        assertTrue(t, t.contains(a.getString(R.string.cats_status, 2, 2)));
        assertTrue(t, t.contains(card(a, a.getString(R.string.all_channels), 2, R.string.one_channel, R.string.many_channels)));
        assertTrue(t, t.contains(card(a, "Noticias", 1, R.string.one_channel, R.string.many_channels)));
        assertTrue(t, t.contains(card(a, "Deportes", 1, R.string.one_channel, R.string.many_channels)));
    }

    @Test public void aCategoryListsItsChannelsAndARowPlaysIt() throws Exception {
        PlaylistActivity a = openM3u();
        tap(a, R.string.live);
        Screens.click(a, "Deportes");
        String t = Screens.text(a);
        // One of the 5 items is on screen. Its row reads a leading number, the full title and the
        // group; Gol TV has no tvg-chno and its row begins with 1.
        assertTrue(t, t.contains(a.getString(R.string.on_screen, 1, 5)));
        assertTrue(t, t.contains("1\nDeportes | Gol TV\nDeportes\n"));
        assertFalse(t, t.contains("Canal Uno"));
        Screens.click(a, "Gol TV");
        Intent i = started(a, PlayerActivity.class);
        // The relative gol.ts is handed to the player resolved against the playlist's folder.
        assertEquals(new File(tmp.getRoot(), "gol.ts").getPath(), i.getStringExtra("uri"));
    }

    @Test public void allChannelsQueueTheWholeListAndBackStepsOut() throws Exception {
        PlaylistActivity a = openM3u();
        tap(a, R.string.live);
        Screens.click(a, a.getString(R.string.all_channels));
        assertTrue(Screens.text(a).contains(a.getString(R.string.all_of, a.getString(R.string.live_long))));
        assertTrue(Screens.text(a).contains("7\nCanal Uno\n"));
        Screens.click(a, "Gol TV");
        Intent i = started(a, PlayerActivity.class);
        // Playing from all channels queues the whole live list along with the tapped row's index,
        // 1 for Gol TV.
        assertEquals(Arrays.asList("Canal Uno", "Deportes | Gol TV"), i.getStringArrayListExtra("titles"));
        assertEquals(1, i.getIntExtra("index", -1));
        // Back steps from the channel list to the live categories, then to the home, then finishes
        // the activity.
        a.onBackPressed();
        assertTrue(Screens.text(a).contains(a.getString(R.string.cats_status, 2, 2)));
        a.onBackPressed();
        assertTrue(Screens.text(a).contains(a.getString(R.string.titles_cats, 5, 4)));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void searchNarrowsCategoriesAndChannels() throws Exception {
        PlaylistActivity a = openM3u();
        tap(a, R.string.live);
        // Search ignores case and matches category names or their channels' titles: "GOL" keeps
        // Deportes through its channel and drops Noticias.
        search(a, "GOL");
        assertTrue(Screens.text(a).contains("Deportes\n"));
        assertFalse(Screens.text(a).contains("Noticias\n"));
        search(a, "notic");
        assertTrue(Screens.text(a).contains("Noticias\n"));
        // Clearing the query before opening all channels lets the next searches narrow the channel
        // rows instead of the categories.
        search(a, "");
        Screens.click(a, a.getString(R.string.all_channels));
        search(a, "uno");
        assertTrue(Screens.text(a).contains("Canal Uno"));
        assertFalse(Screens.text(a).contains("Gol TV"));
        search(a, "zzz");
        assertTrue(Screens.text(a).contains(a.getString(R.string.no_match)));
    }

    @Test public void longPressTogglesAFavouriteListedInTheFavouritesTab() throws Exception {
        // A favourite saved beforehand that is not in this list must still appear in the
        // favourites tab.
        RecentsStore.toggleFav(RuntimeEnvironment.getApplication(), "http://127.0.0.1/otro.ts", "Otro");
        PlaylistActivity a = openM3u();
        tap(a, R.string.live);
        Screens.click(a, "Noticias");
        Screens.longClick(a, "Canal Uno");
        assertEquals(a.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast());
        tap(a, R.string.favorites);
        String t = Screens.text(a);
        assertTrue(t, t.contains("Canal Uno\n"));
        // The outside favourite shows its title followed by the starred favourites line.
        assertTrue(t, t.contains("Otro\n★  " + a.getString(R.string.favorites)));
        Screens.longClick(a, "Canal Uno");
        assertEquals(a.getString(R.string.fav_removed), ShadowToast.getTextOfLatestToast());
        // Removing a favourite while on the favourites tab drops it from the view at once.
        assertFalse(Screens.text(a).contains("Canal Uno"));
        a.onBackPressed();
        assertTrue(Screens.text(a).contains(a.getString(R.string.titles_cats, 5, 4)));
    }

    @Test public void plsFileOpensAsOneGeneralGroup() throws Exception {
        // Title2 is absent, so the second entry falls back to its file name r2.mp3; both entries
        // land in the single general category.
        String f = write("radio.pls", "[playlist]\nFile1=http://127.0.0.1/r1.mp3\nTitle1=Radio Uno\n"
                + "File2=http://127.0.0.1/r2.mp3\nNumberOfEntries=2\n");
        PlaylistActivity a = open("file://" + f, "Radio");
        Screens.waitText(a, a.getString(R.string.titles_cats, 2, 1));
        assertTrue(Screens.text(a).contains(a.getString(R.string.channels_cats, 2, 1)));
        tap(a, R.string.live);
        Screens.click(a, a.getString(R.string.general));
        assertTrue(Screens.text(a).contains("Radio Uno\n"));
        assertTrue(Screens.text(a).contains("r2.mp3\n"));
    }

    @Test public void hlsMediaPlaylistIsHandedToThePlayer() throws Exception {
        // A media playlist of segments is handed to the player as one stream, with its title, and
        // the guide then finishes.
        String f = write("cam.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg1.ts\n");
        PlaylistActivity a = open(f, "Cam");
        Screens.waitFor("finish", a::isFinishing);
        Intent i = started(a, PlayerActivity.class);
        assertEquals(f, i.getStringExtra("uri"));
        assertEquals("Cam", i.getStringExtra("title"));
    }

    @Test public void emptyOrMissingSourcesShowAMessage() throws Exception {
        PlaylistActivity a = open(write("empty.m3u", "#EXTM3U\n"), "Vacia");
        // A list with only a header shows the empty message; for a missing file, the guide shows
        // its path.
        Screens.waitText(a, a.getString(R.string.empty_list));
        String missing = new File(tmp.getRoot(), "none.m3u").getPath();
        PlaylistActivity b = open("file://" + missing, "Falta");
        Screens.waitText(b, missing);
    }

    @Test public void parserReadsExtinfAttributesAndPlaylistTags() {
        // Mixes CRLF and LF line ends. In entry one, #EXTGRP overrides tvg-group, channel-number
        // gives chno and a single-quoted tvg-logo is read. In entry two, #PLAYLIST and #EXTLOGO
        // fill the group and logo. In entry three, a group attribute beats #PLAYLIST. In entry
        // four, a [Cine] title prefix becomes the group and the absolute path stays. In entry
        // five, a bare URL line becomes an item titled by its name.
        ArrayList<PlaylistParser.Item> it = PlaylistParser.parse("#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-logo='http://127.0.0.1/l.png' tvg-group=\"G1\" channel-number=12 tvg-name=x,Uno\r\n"
                + "#EXTGRP:G2\r\na.ts\r\n"
                + "#EXTINF:-1,Dos\n#PLAYLIST:P\n#EXTLOGO:L\nb.ts\n"
                + "#EXTINF:-1 group=\"G3\",Tres\n#PLAYLIST:P\nc.ts\n"
                + "#EXTINF:-1,[Cine] Cuatro\n/storage/d.ts\n"
                + "e.ts\n", "http://127.0.0.1/tv/list.m3u");
        assertEquals(5, it.size());
        assertEquals("Uno", it.get(0).title);
        assertEquals("G2", it.get(0).group);
        assertEquals("http://127.0.0.1/l.png", it.get(0).logo);
        assertEquals("12", it.get(0).chno);
        // The relative a.ts is resolved against the list address's folder.
        assertEquals("http://127.0.0.1/tv/a.ts", it.get(0).url);
        assertEquals("P", it.get(1).group);
        assertEquals("L", it.get(1).logo);
        assertEquals("G3", it.get(2).group);
        assertEquals("Cine", it.get(3).group);
        assertEquals("/storage/d.ts", it.get(3).url);
        assertEquals("e.ts", it.get(4).title);
        assertEquals("", it.get(4).group);
        assertEquals("", it.get(4).logo);
    }

    @Test public void plsFollowsEntryNumbersAndKeepsPathsAsWritten() {
        // Entries follow their numbers, not their written order, so File1 comes first. The key
        // case doesn't matter (file3). Title4 without a File4 adds nothing, and File300 and an
        // unnumbered File add no items. Paths are kept as written, without being resolved against
        // the list.
        ArrayList<PlaylistParser.Item> it = PlaylistParser.parse("[Playlist]\nFile2=http://127.0.0.1/b.mp3\nTitle2=Bee\n"
                + "File1=/sdcard/a.mp3\nfile3=c.mp3\nTitle4=Nada\nFile300=x.mp3\nFile=y.mp3\n", "http://127.0.0.1/tv/r.pls");
        assertEquals(3, it.size());
        assertEquals("/sdcard/a.mp3", it.get(0).url);
        assertEquals("a.mp3", it.get(0).title);
        assertEquals("Bee", it.get(1).title);
        assertEquals("c.mp3", it.get(2).url);
    }

    @Test public void resolveJoinsRelativeEntriesToTheListAddress() {
        // Relative entries join the list's folder, with .. climbing one level. Any scheme, content
        // uris included, passes through, as do absolute paths. When the base has no folder, or is
        // empty, the entry comes back unchanged.
        assertEquals("http://127.0.0.1/x.ts", PlaylistParser.resolve("http://127.0.0.1/tv/list.m3u", "../x.ts"));
        assertEquals("rtmp://127.0.0.1/a", PlaylistParser.resolve("http://127.0.0.1/tv/list.m3u", "rtmp://127.0.0.1/a"));
        assertEquals("content://docs/a", PlaylistParser.resolve("/sdcard/tv/a.m3u", "content://docs/a"));
        assertEquals("/sdcard/tv/ch.ts", PlaylistParser.resolve("/sdcard/tv/a.m3u", "ch.ts"));
        assertEquals("/sdcard/Movies/a.mp4", PlaylistParser.resolve("/sdcard/tv/a.m3u", "/sdcard/Movies/a.mp4"));
        assertEquals("ch.ts", PlaylistParser.resolve("a.m3u", "ch.ts"));
        assertEquals("ch.ts", PlaylistParser.resolve("", "ch.ts"));
    }

    @Test public void sectionsAndInferredGroupsFollowNamesThenUrls() {
        // Section names are matched by keywords, with series winning when both words appear, and
        // null counts as live.
        assertEquals(PlaylistParser.SECTION_SERIES, PlaylistParser.sectionOf("Movies & Series"));
        assertEquals(PlaylistParser.SECTION_MOVIES, PlaylistParser.sectionOf("Cine HD"));
        assertEquals(PlaylistParser.SECTION_LIVE, PlaylistParser.sectionOf("Noticias"));
        assertEquals(PlaylistParser.SECTION_LIVE, PlaylistParser.sectionOf(null));
        PlaylistParser.Item i = new PlaylistParser.Item("http://127.0.0.1/movie/1.mp4", "x", "Series", "", "");
        // For an item, a /movie/ URL makes it a movie despite its Series group; a seriesId then
        // makes it a series, and an explicit section overrides both.
        assertEquals(PlaylistParser.SECTION_MOVIES, PlaylistParser.sectionOfItem(i));
        i.seriesId = "9";
        assertEquals(PlaylistParser.SECTION_SERIES, PlaylistParser.sectionOfItem(i));
        i.section = PlaylistParser.SECTION_LIVE;
        assertEquals(PlaylistParser.SECTION_LIVE, PlaylistParser.sectionOfItem(i));
        // A series: URL alone marks an item as a series.
        assertEquals(PlaylistParser.SECTION_SERIES, PlaylistParser.sectionOfItem(
                new PlaylistParser.Item("series:5", "x", "", "", "")));
        // The group is the text before a | or / separator. An empty bracket gives no group, and so
        // does a prefix as long as the one below.
        assertEquals("News", PlaylistParser.inferGroup("News | CNN"));
        assertEquals("Kids", PlaylistParser.inferGroup("Kids / Toons"));
        assertEquals("", PlaylistParser.inferGroup("[] Nada"));
        assertEquals("", PlaylistParser.inferGroup("A very long channel name that runs past forty | x"));
        // A variant-stream tag in any case counts as HLS, while an ordinary EXTINF list does not.
        assertTrue(PlaylistParser.isHls("#ext-x-stream-inf:BANDWIDTH=1\nlow.m3u8"));
        assertFalse(PlaylistParser.isHls(M3U));
    }
}
