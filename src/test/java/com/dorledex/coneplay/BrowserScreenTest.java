package com.dorledex.coneplay;

import static com.dorledex.coneplay.HomeScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The file browser over a folder the test makes. */
@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File media;

    @Before public void makeFolder() throws Exception {
        media = tmp.newFolder("media");
        new File(media, "zeta").mkdir();
        new File(media, "Alpha").mkdir();
        for (String n : new String[] { ".hidden.mkv", "b.mkv", "a.mp4", "C.avi", "song.mp3", "b.srt", "tv.m3u", "notes" }) {
            new File(media, n).createNewFile();
        }
    }

    private static BrowserActivity browse(File dir) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        if (dir != null) i.putExtra("path", dir.getPath());
        return Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
    }

    private String uri(String name) {
        return Uri.fromFile(new File(media, name)).toString();
    }

    @Test public void placesOpenAFolder() {
        BrowserActivity b = browse(null);
        assertTrue(Screens.text(b).contains(b.getString(R.string.places_sub)));
        Screens.click(b, b.getString(R.string.downloads));
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Screens.find(b, dl.getAbsolutePath());
        Screens.find(b, b.getString(R.string.up));
    }

    @Test public void folderListsFoldersThenFilesWithoutDotNames() {
        BrowserActivity b = browse(media);
        String t = Screens.text(b);
        int at = -1;
        for (String n : new String[] { "/Alpha", "/zeta", "a.mp4", "b.mkv", "b.srt", "C.avi", "notes", "song.mp3", "tv.m3u" }) {
            assertTrue(n + " in order in:\n" + t, t.indexOf(n) > at);
            at = t.indexOf(n);
        }
        assertFalse(t.contains(".hidden"));
        assertTrue(t.contains(b.getString(R.string.folders_files, 2, 7)));
    }

    @Test public void chipsAndSearchNarrowListAndCounts() {
        BrowserActivity b = browse(media);
        Screens.click(b, b.getString(R.string.f_video));
        String t = Screens.text(b);
        assertTrue(t, t.contains(b.getString(R.string.folders_files, 2, 3) + b.getString(R.string.hidden, 4)));
        assertFalse(t.contains("song.mp3"));
        Screens.field(b, "").setText("B.");
        t = Screens.text(b);
        assertTrue(t, t.contains(b.getString(R.string.folders_files, 0, 1) + b.getString(R.string.hidden, 1)));
        assertTrue(t.contains("b.mkv") && !t.contains("b.srt") && !t.contains("a.mp4"));
        Screens.field(b, "").setText("zz");
        Screens.find(b, b.getString(R.string.no_query, "zz"));
    }

    @Test public void infoKeyOrLongPressShowsDetail() {
        BrowserActivity b = browse(media);
        assertTrue(Screens.longClick(b, "b.mkv"));
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(msg, msg.contains(b.getString(R.string.lbl_name) + ": b.mkv"));
        assertTrue(msg, msg.contains(b.getString(R.string.lbl_ext) + ": MKV"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(Screens.clickable(Screens.find(b, "song.mp3")).requestFocus());
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
        msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(msg, msg.contains(b.getString(R.string.lbl_name) + ": song.mp3"));
    }

    @Test public void videoPlaysWithSameKindSiblingsAsQueue() {
        BrowserActivity b = browse(media);
        Screens.click(b, "b.mkv");
        Intent play = started(b, PlayerActivity.class);
        assertEquals(Arrays.asList("a.mp4", "b.mkv", "C.avi"), play.getStringArrayListExtra("titles"));
        assertEquals(Arrays.asList(uri("a.mp4"), uri("b.mkv"), uri("C.avi")), play.getStringArrayListExtra("uris"));
        assertEquals(1, play.getIntExtra("index", -1));
        assertEquals(uri("b.mkv"), play.getStringExtra("uri"));
        Screens.click(b, "song.mp3");
        play = started(b, PlayerActivity.class);
        assertEquals(uri("song.mp3"), play.getStringExtra("uri"));
        assertFalse(play.hasExtra("uris"));
    }

    @Test public void subtitleOpensItsVideoAndListOpensGuide() {
        BrowserActivity b = browse(media);
        Screens.click(b, "b.srt");
        Intent play = started(b, PlayerActivity.class);
        assertEquals(uri("b.mkv"), play.getStringExtra("uri"));
        assertEquals("b.mkv", play.getStringExtra("title"));
        Screens.click(b, "tv.m3u");
        Intent list = started(b, PlaylistActivity.class);
        assertEquals(uri("tv.m3u"), list.getStringExtra("uri"));
        assertEquals("tv.m3u", list.getStringExtra("title"));
    }

    @Test public void upAndBackStepOut() {
        BrowserActivity b = browse(new File(media, "zeta"));
        Screens.find(b, b.getString(R.string.empty_folder));
        Screens.click(b, b.getString(R.string.up));
        Screens.find(b, "/zeta");
        b.onBackPressed();
        String t = Screens.text(b);
        assertTrue(t.contains("/media") && !t.contains("/zeta"));
        assertFalse(b.isFinishing());
    }

    /** Kinds settle shared extensions in a fixed order; titles drop the query and decode. */
    @Test public void mediaKindsAndTitles() {
        assertEquals(MediaUtils.KIND_VIDEO, MediaUtils.kindOf("x.MP2"));
        assertEquals(MediaUtils.KIND_DISC, MediaUtils.kindOf("x.iso"));
        assertEquals(MediaUtils.KIND_OTHER, MediaUtils.kindOf("v1.2/readme"));
        assertEquals(MediaUtils.KIND_LIST, MediaUtils.kindOf("a.M3U8"));
        assertEquals("list.m3u", MediaUtils.titleOf("http://h/a/list.m3u?x=1/y.ts"));
        assertEquals("My Film.mkv", MediaUtils.titleOf("file:///sd/My%20Film.mkv"));
        assertEquals("dir", MediaUtils.titleOf("http://h/dir/"));
        assertEquals("/", MediaUtils.titleOf("/"));
    }
}
