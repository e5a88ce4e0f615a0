// Stand-in for libVLC (its native renderer can't load on the JVM), for tests and runs on the host.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Plays by the clock: no decoding, no output. A local media must be readable (a WAV file's length
 * comes from its header); any other uri is a live stream of length 0. Events reach the listener
 * on the main thread.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int TimeChanged = 8;
        public static final int PositionChanged = 9;
        public static final int LengthChanged = 10;

        public final int type;

        Event(int type) {
            this.type = type;
        }

        /** Reading from memory, the stand-in never buffers. */
        public float getBuffering() {
            // Always 0 here, and this stub never fires Buffering events; libVLC gives the
            // buffering percentage with them.
            return 0f;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Equalizer {
        /**
         * Four presets here; libVLC's own preset list is longer, so preset counts and indexes
         * differ from the real library.
         */
        private static final String[] PRESETS = {"Flat", "Bass", "Treble", "Voice"};
        final int preset;

        private Equalizer(int preset) {
            this.preset = preset;
        }

        public static int getPresetCount() {
            return PRESETS.length;
        }

        public static String getPresetName(int index) {
            return PRESETS[index];
        }

        public static Equalizer createFromPreset(int index) {
            return new Equalizer(index);
        }
    }

    private final LibVLC lib;
    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private boolean opened, playing;
    private long length;
    // While playing, the time is base plus the clock since "since", times the rate.
    private long base, since;
    private float rate = 1f;
    private String aspect;
    private float scale;
    private long audioDelay;
    private Equalizer equalizer;
    private int audioTrack = -1, spuTrack = -1;
    private final ArrayList<Uri> subtitles = new ArrayList<Uri>();

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!playing) return;
            if (length > 0 && getTime() >= length) {
                base = length;
                playing = false;
                opened = false;
                fire(Event.EndReached);
                return;
            }
            fire(Event.TimeChanged);
            fire(Event.PositionChanged);
            main.postDelayed(this, 250);
        }
    };

    private final IVLCVout vout = new IVLCVout() {
        private SurfaceView view;
        private boolean attached;
        private int width, height;
        public void setVideoView(SurfaceView v) { view = v; }
        // Only a flag is set: nothing is drawn and the layout listener is never called, while
        // libVLC renders into the attached view and reports video layouts to that listener.
        public void attachViews(OnNewVideoLayoutListener l) { attached = true; }
        public void detachViews() { attached = false; }
        public boolean areViewsAttached() { return attached; }
        public void setWindowSize(int w, int h) { width = w; height = h; }
    };

    public MediaPlayer(LibVLC lib) {
        this.lib = lib;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener l) {
        listener = l;
    }

    private void fire(final int type) {
        main.post(new Runnable() {
            public void run() { if (listener != null) listener.onEvent(new Event(type)); }
        });
    }

    public void setMedia(Media m) {
        media = m;
        opened = false;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) return;
        if (!opened) {
            fire(Event.Opening);
            if (!open()) {
                fire(Event.EncounteredError);
                return;
            }
        }
        since = SystemClock.uptimeMillis();
        playing = true;
        fire(Event.Playing);
        main.postDelayed(tick, 250);
    }

    private boolean open() {
        String s = media.uri.getScheme();
        length = 0;
        if (s == null || s.equals("file") || s.equals("content")) {
            try (InputStream in = s == null || s.equals("file") ? new FileInputStream(media.uri.getPath())
                    : lib.context.getContentResolver().openInputStream(media.uri)) {
                length = wavLength(in);
            } catch (IOException e) {
                return false;
            }
        }
        base = 0;
        audioTrack = 1;
        opened = true;
        return true;
    }

    /** Milliseconds of the WAV data chunk at the header's byte rate; 0 for anything else. */
    private static long wavLength(InputStream in) throws IOException {
        byte[] b = new byte[4096];
        int n = 0, r;
        while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
        if (n < 12 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return 0;
        ByteBuffer bb = ByteBuffer.wrap(b, 0, n).order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = 0;
        for (int p = 12; p + 8 <= n; p += 8 + ((bb.getInt(p + 4) + 1) & ~1)) {
            String id = new String(b, p, 4, StandardCharsets.US_ASCII);
            if (id.equals("fmt ") && p + 20 <= n) byteRate = bb.getInt(p + 16) & 0xffffffffL;
            if (id.equals("data")) return byteRate > 0 ? (bb.getInt(p + 4) & 0xffffffffL) * 1000 / byteRate : 0;
        }
        return 0;
    }

    public void pause() {
        if (!playing) return;
        base = getTime();
        playing = false;
        main.removeCallbacks(tick);
        fire(Event.Paused);
    }

    public void stop() {
        base = 0;
        playing = false;
        opened = false;
        main.removeCallbacks(tick);
        fire(Event.Stopped);
    }

    public void release() {
        playing = false;
        listener = null;
        main.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getLength() {
        return length;
    }

    public long getTime() {
        if (!playing) return base;
        long t = base + (long) ((SystemClock.uptimeMillis() - since) * rate);
        return length > 0 ? Math.min(t, length) : t;
    }

    public void setTime(long time) {
        base = time;
        since = SystemClock.uptimeMillis();
    }

    public float getPosition() {
        return length > 0 ? getTime() / (float) length : 0f;
    }

    public void setPosition(float pos) {
        setTime((long) (pos * length));
    }

    public void setRate(float r) {
        setTime(getTime());
        rate = r;
    }

    public float getRate() {
        return rate;
    }

    public void setAspectRatio(String a) {
        aspect = a;
    }

    public String getAspectRatio() {
        return aspect;
    }

    public void setScale(float s) {
        scale = s;
    }

    public void setAudioDelay(long delayUs) {
        audioDelay = delayUs;
    }

    public void setEqualizer(Equalizer e) {
        equalizer = e;
    }

    /** Disable, then the media's one audio track once it is open. */
    public TrackDescription[] getAudioTracks() {
        if (!opened) return new TrackDescription[0];
        return new TrackDescription[] {new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")};
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(int id) {
        audioTrack = id;
    }

    /** Disable, then each added subtitle slave, numbered from 1 and named by its file. */
    public TrackDescription[] getSpuTracks() {
        if (subtitles.isEmpty()) return new TrackDescription[0];
        TrackDescription[] t = new TrackDescription[subtitles.size() + 1];
        t[0] = new TrackDescription(-1, "Disable");
        for (int i = 0; i < subtitles.size(); i++) t[i + 1] = new TrackDescription(i + 1, subtitles.get(i).getLastPathSegment());
        return t;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public void setSpuTrack(int id) {
        spuTrack = id;
    }

    /** The app adds subtitles only (type 0); select makes the slave the shown track. */
    public void addSlave(int type, Uri uri, boolean select) {
        // The type is ignored, so an audio slave (type 1 in libVLC) would also be listed here as a
        // subtitle track.
        subtitles.add(uri);
        if (select) spuTrack = subtitles.size();
    }

    /**
     * Empty, as there is no output; libVLC updates its video surfaces here.
     */
    public void updateVideoSurfaces() {
    }
}
