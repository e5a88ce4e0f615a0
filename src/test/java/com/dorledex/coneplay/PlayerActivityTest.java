/*
 * Exercises PlayerActivity on real local WAV files made by wav(), each opened from a plain
 * launcher activity and then followed into the player. The tests read the LibVLC MediaPlayer from
 * the activity's private player field and advance Robolectric's main looper with idleFor so that
 * playback time and retry delays can pass. They cover queue order and auto-advance, seek clamping,
 * the speed and aspect cycles, and the audio and subtitle track dialogs. They also check that a
 * missing file fails without a retry and that a buffer chip in settings reaches the media options.
 */
package com.dorledex.coneplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A file:// uri of a mono 8-bit WAV at 1000 Hz, so 1000 bytes a second. */
    private String wav(String name, int seconds) throws Exception {
        // At 1000 one-byte mono samples a second, the data is seconds times 1000 bytes; for 2
        // seconds that is 2000 bytes, so the file is 2044 bytes with the 44-byte header.
        int n = seconds * 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte RIFF header. The RIFF size counts everything after its own field (36 +
        // n). A 16-byte fmt chunk follows with PCM format 1, one channel, a 1000 Hz sample rate,
        // 1000 bytes a second, a block align of 1 and 8 bits per sample. Last comes the data chunk
        // with size n.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), b.array());
        return Uri.fromFile(f).toString();
    }

    private static Activity launcher() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static MediaPlayer player(PlayerActivity p) {
        // Reads the private field by name, so renaming it in PlayerActivity breaks these tests.
        return ReflectionHelpers.getField(p, "player");
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock, running any callbacks posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View button(Activity a, int label) {
        return Screens.clickable(Screens.find(a, a.getString(label)));
    }

    private static AlertDialog pick(View b) {
        b.performClick();
        Screens.idle();
        // Runs pending main-thread work after the click, then returns the most recently shown
        // dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void queuePlaysInOrderAndMovesOnAtTheEnd() throws Exception {
        Activity home = launcher();
        // The first file lasts 2 seconds so its end can be reached by idling; the second lasts 30
        // so it is still playing when checked.
        String first = wav("a.wav", 2), second = wav("b.wav", 30);
        PlayerActivity.openPlaylist(home, new ArrayList<String>(Arrays.asList(first, second)),
                new ArrayList<String>(Arrays.asList("Primero", "Segundo")), 0);
        PlayerActivity p = Screens.follow(home);
        Screens.find(p, "Primero");
        Screens.find(p, p.getString(R.string.playing));
        // Starting an item puts its uri at the head of the recents.
        assertEquals(first, RecentsStore.list(p).get(0).uri);

        Screens.click(p, p.getString(R.string.next));
        Screens.find(p, "Segundo");
        Screens.click(p, p.getString(R.string.prev));
        Screens.find(p, "Primero");

        // Just past the first file's 2 seconds, the queue must move on to the second by itself.
        idleFor(2100);
        Screens.find(p, "Segundo");
        Screens.find(p, p.getString(R.string.playing));
        assertEquals(second, RecentsStore.list(p).get(0).uri);
    }

    @Test
    public void seeksClampAndOptionsApplyToThePlayer() throws Exception {
        Activity home = launcher();
        PlayerActivity.open(home, wav("c.wav", 20), "Tercero");
        PlayerActivity p = Screens.follow(home);
        MediaPlayer mp = player(p);
        // Found before any toast, whose text the status line then shows.
        View speed = button(p, R.string.speed), aspect = button(p, R.string.aspect);
        View audio = button(p, R.string.audio), subs = button(p, R.string.subs), subFile = button(p, R.string.sub_file);

        // Paused, so the clock that drawing frames advances leaves the time where the seek put it.
        Screens.click(p, p.getString(R.string.pause));
        // Seeks clamp at both ends: -10 s from 0 stays at 0, and +10 s from 10000 on a 20-second
        // file lands at 19500 instead of at or past the end.
        Screens.click(p, "-10s");
        assertEquals(0, mp.getTime());
        Screens.click(p, "+10s");
        assertEquals(10000, mp.getTime());
        Screens.click(p, "+10s");
        assertEquals(19500, mp.getTime());

        // One tap from the starting rate gives 1.25x; four more taps end at 0.5x, which both the
        // toast and the player's rate report.
        speed.performClick();
        assertEquals(p.getString(R.string.speed_toast, "1.25x"), ShadowToast.getTextOfLatestToast());
        assertEquals(1.25f, mp.getRate(), 0f);
        for (int i = 0; i < 4; i++) speed.performClick();
        assertEquals(p.getString(R.string.speed_toast, "0.5x"), ShadowToast.getTextOfLatestToast());
        assertEquals(0.5f, mp.getRate(), 0f);

        // The first tap gives 16:9, and five more return to the original, which leaves the player
        // with a null aspect ratio.
        aspect.performClick();
        assertEquals(p.getString(R.string.aspect_toast, "16:9"), ShadowToast.getTextOfLatestToast());
        assertEquals("16:9", mp.getAspectRatio());
        for (int i = 0; i < 5; i++) aspect.performClick();
        assertEquals(p.getString(R.string.aspect_toast, p.getString(R.string.aspect_original)),
                ShadowToast.getTextOfLatestToast());
        assertNull(mp.getAspectRatio());

        AlertDialog d = pick(audio);
        // The dialog has two rows and row 1 is the file's track; choosing row 0 sets track -1, the
        // LibVLC value for no track.
        assertEquals(2, d.getListView().getCount());
        assertEquals("Track 1 [1]", d.getListView().getItemAtPosition(1).toString());
        shadowOf(d).clickOnItem(0);
        assertEquals(-1, mp.getAudioTrack());

        subs.performClick();
        // With no subtitle track yet, the subtitles button only shows a toast.
        assertEquals(p.getString(R.string.no_subs), ShadowToast.getTextOfLatestToast());
        subFile.performClick();
        Intent asked = shadowOf(p).getNextStartedActivityForResult().intent;
        // Answers the file picker with a subtitle uri; adding it selects it as track 1, and it
        // then appears in the subtitles dialog.
        shadowOf(p).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/c.srt")));
        assertEquals(1, mp.getSpuTrack());
        d = pick(subs);
        assertEquals("c.srt [1]", d.getListView().getItemAtPosition(1).toString());
        shadowOf(d).clickOnItem(0);
        assertEquals(-1, mp.getSpuTrack());
    }

    @Test
    public void unreadableLocalFileEndsInPlayErrorWithoutRetry() throws Exception {
        Activity home = launcher();
        PlayerActivity.open(home, Uri.fromFile(new File(tmp.getRoot(), "gone.wav")).toString(), "Ido");
        PlayerActivity p = Screens.follow(home);
        // A retry would be due after 1500 ms and show the retrying status instead.
        idleFor(3000);
        assertEquals(p.getString(R.string.play_error), ShadowToast.getTextOfLatestToast());
        Screens.find(p, p.getString(R.string.play_error));
    }

    @Test
    public void bufferChipReachesTheMedia() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The stable buffer chip set on the settings screen must reach media opened afterwards as
        // a 4000 ms network-caching option.
        Screens.click(s, s.getString(R.string.set_buf_stable));
        PlayerActivity.open(s, "http://127.0.0.1:9/live.ts", "Directo");
        PlayerActivity p = Screens.follow(s);
        assertTrue(player(p).getMedia().getOptions().contains(":network-caching=4000"));
    }
}
