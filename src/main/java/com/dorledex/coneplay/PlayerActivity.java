/*
 * Full-screen video player screen built on libVLC. onCreate builds a video surface under a
 * translucent control overlay, reads one URI or a playlist from the launching intent, and passes
 * the item to playUri. playUri replaces any previous player, attaches the surface, and forwards
 * libVLC events to the main-thread handler. There, handleEvent updates status, labels and times,
 * and chooses between a retry and moving to the next item. One Handler carries the overlay
 * auto-hide, the network retry and the posted events; jump, onStop and onDestroy cancel a pending
 * retry so it cannot reopen a stale item.
 */
package com.dorledex.coneplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Implements the video-layout listener so that vout.attachViews(this) in playUri reports size
 * changes back to onNewVideoLayout.
 */
public class PlayerActivity extends BaseActivity implements IVLCVout.OnNewVideoLayoutListener {

    private SurfaceView surface;
    private FrameLayout videoBox;
    /**
     * Null whenever no player is live. Most actions return early on null, and posted event
     * runnables check it so they drop events that arrive after releasePlayer.
     */
    private MediaPlayer player;

    // controles
    private TextView playBtn, titleView, statusView, timeView, durView;
    private SeekBar seek;
    private LinearLayout overlay, topBar;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * (events, hide, retry) runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the overlay's visibility; it starts true because the overlay is added visible.
     */
    private boolean overlayOn = true;
    /**
     * True while the user holds the seek thumb, so updateTimes stops moving the bar under the
     * finger.
     */
    private boolean dragging = false;
    /**
     * Set on EndReached so togglePlay rewinds to the start instead of simply resuming.
     */
    private boolean ended = false;
    /**
     * Counts network retries for the current item. It is reset on Playing and on jump, and
     * scheduleRetry caps it at 2.
     */
    private int retries = 0;

    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
    /**
     * Index 2 selects 1.0f, normal speed.
     */
    private int speedIndex = 2;

    // aspecto: 0=orig 1=16:9 2=4:3 3=1.85 4=2.35 5=2.39
    private static final String[] ASPECTS = {null, "16:9", "4:3", "1.85", "2.35", "2.39"};
    /**
     * Parallel to ASPECTS, whose null entry asks libVLC for the source's own ratio. aspectLabel
     * reads only the middle entries from here and uses string resources for the first and last.
     */
    private static final String[] ASPECT_LBL = {"Original", "16:9", "4:3", "1.85", "2.35", "Cinemascope"};
    private int aspectIndex = 0;

    // sync de audio
    private int audioDelayMs = 0;

    /**
     * Parallel lists of playlist items; the title list may be shorter than the URI list, and jump
     * then derives the title from the URI.
     */
    private ArrayList<String> playlistUris = new ArrayList<String>();
    private ArrayList<String> playlistTitles = new ArrayList<String>();
    private int index = 0;

    /**
     * The item that retryRun reopens.
     */
    private String currentUri, currentTitle;
    /**
     * Request code that matches the subtitle-file picker result in onActivityResult.
     */
    private static final int REQ_SUB = 44;
    private int videoW = 0, videoH = 0;

    /**
     * Launches a single item with no playlist extras, so jump returns false and an ended item just
     * hides the overlay.
     */
    static void open(Activity a, String uri, String title) {
        Intent i = new Intent(a, PlayerActivity.class);
        i.putExtra("uri", uri);
        i.putExtra("title", title);
        a.startActivity(i);
    }

    /**
     * Also copies the selected URI and title into the single-item extras that onCreate reads. For
     * example, three URIs with idx 1 sends uris.get(1) as "uri"; if idx is past the end, "uri" is
     * absent and onCreate falls back to the intent data.
     */
    static void openPlaylist(Activity a, ArrayList<String> uris, ArrayList<String> titles, int idx) {
        Intent i = new Intent(a, PlayerActivity.class);
        i.putStringArrayListExtra("uris", uris);
        i.putStringArrayListExtra("titles", titles);
        i.putExtra("index", idx);
        if (uris != null && uris.size() > idx) i.putExtra("uri", uris.get(idx));
        if (titles != null && titles.size() > idx) i.putExtra("title", titles.get(idx));
        a.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the display awake during playback and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Makes the hardware volume keys adjust the media stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(Ui.BG);
        surface = new SurfaceView(this);
        // -1 is MATCH_PARENT, so the surface fills the box and onNewVideoLayout can size the video
        // window to the box.
        videoBox.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        root.addView(videoBox, new FrameLayout.LayoutParams(-1, -1));

        // overlay
        overlay = Ui.col(this);
        // ARGB scrim whose alpha 0x66 (about 40%) darkens the video behind the controls.
        overlay.setBackgroundColor(0x66000000);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        topBar = Ui.col(this);
        // Shared 14dp padding for the top and bottom bars.
        final int m = Ui.dp(this, 14);
        topBar.setPadding(m, m, m, m);
        titleView = Ui.label(this, "", Ui.TEXT, 18, true);
        titleView.setMaxLines(2);
        topBar.addView(titleView);
        statusView = Ui.label(this, getString(R.string.opening), Ui.ORANGE, 13, false);
        statusView.setPadding(0, Ui.dp(this, 4), 0, 0);
        topBar.addView(statusView);

        // fila de opciones (con scroll si no entran)
        LinearLayout optRow = Ui.row(this);
        optRow.setPadding(0, Ui.dp(this, 10), 0, 0);
        TextView aBtn = Ui.ghostBtn(this, Icons.AUDIO, getString(R.string.audio));
        TextView sBtn = Ui.ghostBtn(this, Icons.SUBS, getString(R.string.subs));
        TextView spBtn = Ui.ghostBtn(this, Icons.SPEED, getString(R.string.speed));
        TextView asBtn = Ui.ghostBtn(this, Icons.ASPECT, getString(R.string.aspect));
        TextView eqBtn = Ui.ghostBtn(this, Icons.EQ, getString(R.string.eq));
        TextView syBtn = Ui.ghostBtn(this, Icons.SYNC, getString(R.string.sync));
        TextView fsBtn = Ui.ghostBtn(this, Icons.SUBFILE, getString(R.string.sub_file));
        optRow.addView(aBtn); optRow.addView(Ui.hspace(this, 8));
        optRow.addView(sBtn); optRow.addView(Ui.hspace(this, 8));
        optRow.addView(spBtn); optRow.addView(Ui.hspace(this, 8));
        optRow.addView(asBtn); optRow.addView(Ui.hspace(this, 8));
        optRow.addView(eqBtn); optRow.addView(Ui.hspace(this, 8));
        optRow.addView(syBtn); optRow.addView(Ui.hspace(this, 8));
        optRow.addView(fsBtn);
        // Lets the seven option buttons scroll sideways when they are wider than the screen.
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(optRow);
        topBar.addView(hs);
        overlay.addView(topBar);

        View spacer = new View(this);
        // Weight 1 with zero height takes up all spare space, which pushes the bottom bar to the
        // bottom edge.
        overlay.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout bottom = Ui.col(this);
        bottom.setPadding(m, m, m, m);
        LinearLayout tRow = Ui.row(this);
        timeView = Ui.label(this, "00:00", Ui.TEXT, 13, true);
        durView = Ui.label(this, "00:00", Ui.TEXT, 13, true);
        tRow.addView(timeView);
        // Flexible gap that pushes durView to the right edge.
        tRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        tRow.addView(durView);
        bottom.addView(tRow);

        seek = new SeekBar(this);
        // Progress is in thousandths of the media length, matching the player's 0..1 position
        // scaled by 1000.
        seek.setMax(1000);
        seek.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser && player != null) {
                    long len = player.getLength();
                    // Shows a preview time while dragging. For example, p=250 with len=120000
                    // gives 30000 ms; the long len keeps the product from overflowing int.
                    if (len > 0) timeView.setText(MediaUtils.formatTime(p * len / 1000));
                }
            }
            // Shows the overlay without the auto-hide timer so it cannot vanish mid-drag.
            public void onStartTrackingTouch(SeekBar s) { dragging = true; showOverlay(false); }
            public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                // Seeks only on release. For example, progress 500 becomes position 0.5f.
                if (player != null) player.setPosition(s.getProgress() / 1000f);
                // Restarts the 4 s auto-hide now that the drag is over.
                showOverlay(true);
            }
        });
        bottom.addView(seek);

        LinearLayout btnRow = Ui.row(this);
        btnRow.setGravity(Gravity.CENTER);
        TextView prev = Ui.ghostBtn(this, Icons.PREV, getString(R.string.prev));
        TextView back10 = Ui.ghostBtn(this, Icons.REW, "-10s");
        playBtn = Ui.pill(this, Icons.PAUSE, getString(R.string.pause));
        TextView fwd10 = Ui.ghostBtn(this, Icons.FWD, "+10s");
        TextView next = Ui.ghostBtn(this, Icons.NEXT, getString(R.string.next));
        btnRow.addView(prev); btnRow.addView(Ui.hspace(this, 8));
        btnRow.addView(back10); btnRow.addView(Ui.hspace(this, 8));
        btnRow.addView(playBtn); btnRow.addView(Ui.hspace(this, 8));
        btnRow.addView(fwd10); btnRow.addView(Ui.hspace(this, 8));
        btnRow.addView(next);
        bottom.addView(btnRow);
        overlay.addView(bottom);

        root.addView(overlay);

        aBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickTrack(true); } });
        sBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickTrack(false); } });
        spBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cycleSpeed(); } });
        asBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cycleAspect(); } });
        eqBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickEq(); } });
        syBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { bumpDelay(); } });
        fsBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Opens the system document picker for any MIME type; the chosen URI comes back to
            // onActivityResult under REQ_SUB.
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("*/*");
            startActivityForResult(it, REQ_SUB);
        } });
        playBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { togglePlay(); } });
        back10.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { seekBy(-10000); } });
        fwd10.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { seekBy(10000); } });
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { jump(-1); } });
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { jump(1); } });

        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { if (overlayOn) hideOverlay(); else showOverlay(true); }
        });
        // Toggles only on ACTION_UP, so each tap toggles once. Returning true consumes the whole
        // gesture on the surface.
        surface.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (overlayOn) hideOverlay(); else showOverlay(true);
                }
                return true;
            }
        });

        setContentView(root);

        ArrayList<String> us = getIntent().getStringArrayListExtra("uris");
        ArrayList<String> ts = getIntent().getStringArrayListExtra("titles");
        // Replaces the empty default lists only when the extras exist; a plain single-item launch
        // keeps both lists empty.
        if (us != null) playlistUris = us;
        if (ts != null) playlistTitles = ts;
        index = getIntent().getIntExtra("index", 0);

        String uri = getIntent().getStringExtra("uri");
        String title = getIntent().getStringExtra("title");
        // Handles launches that carry a data URI instead of extras, deriving the title from the
        // URI.
        if (uri == null && getIntent().getData() != null) {
            uri = getIntent().getData().toString();
            title = MediaUtils.titleOf(uri);
        }
        // With nothing to play, the activity closes; the return keeps playUri and the overlay
        // setup from running on a finishing activity.
        if (uri == null) {
            Toast.makeText(this, getString(R.string.no_media), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        playUri(uri, title);
        // Gives D-pad users a focused control from the start.
        playBtn.requestFocus();
        // Runs after playUri because releasePlayer inside playUri clears any pending hide; this
        // schedules a fresh 4 s auto-hide.
        showOverlay(true);
    }

    private void playUri(String uri, String title) {
        // Updates the title, status and recents before the player exists, so the screen shows the
        // item even if opening then throws.
        currentUri = uri;
        currentTitle = (title != null) ? title : MediaUtils.titleOf(uri);
        titleView.setText(currentTitle);
        statusView.setText(getString(R.string.opening));
        RecentsStore.add(this, currentUri, currentTitle);
        ended = false;

        // Stops and detaches any previous player before the same surface is attached to the new
        // one.
        releasePlayer(false);

        try {
            player = VlcHolder.player(this);
            IVLCVout vout = player.getVLCVout();
            vout.setVideoView(surface);
            vout.attachViews(this);
            // Posted so it runs after layout, when videoBox has real dimensions. A zero size is
            // skipped and left to onNewVideoLayout, and the null check covers a release that
            // happens before the post runs.
            surface.post(new Runnable() {
                public void run() {
                    if (player == null) return;
                    int w = videoBox.getWidth(), h = videoBox.getHeight();
                    if (w > 0 && h > 0) player.getVLCVout().setWindowSize(w, h);
                }
            });
            player.setEventListener(new MediaPlayer.EventListener() {
                // Copies the event type and, only for Buffering events, the percentage before
                // posting. handleEvent then runs on the main thread and never touches the event
                // object itself.
                public void onEvent(final MediaPlayer.Event ev) {
                    final int type = ev.type;
                    final float buf = (type == MediaPlayer.Event.Buffering) ? ev.getBuffering() : 0f;
                    handler.post(new Runnable() {
                        public void run() { if (player == null) return; handleEvent(type, buf); }
                    });
                }
            });

            Media m = VlcHolder.mediaFor(this, Uri.parse(uri));
            // setMedia takes its own hold on the media, so the local reference is released at
            // once.
            player.setMedia(m);
            m.release();
            // Reapplies the chosen speed to every newly opened item.
            player.setRate(SPEEDS[speedIndex]);
            player.play();
        } catch (Throwable t) {
            statusView.setText(getString(R.string.err_prefix, t.getMessage()));
            Toast.makeText(this, getString(R.string.open_fail, t.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps libVLC events, already on the main thread, onto the status line, play label, times,
     * retry and auto-advance.
     */
    private void handleEvent(int type, float buffering) {
        switch (type) {
            case MediaPlayer.Event.Opening:
                statusView.setText(getString(R.string.opening));
                break;
            case MediaPlayer.Event.Buffering:
                // Shows the truncated percentage, e.g. 42.7 becomes 42. At 100 it shows "playing"
                // only if the player really is playing.
                if (buffering < 100f) statusView.setText(getString(R.string.buffer, (int) buffering));
                else if (player != null && player.isPlaying()) statusView.setText(getString(R.string.playing));
                break;
            case MediaPlayer.Event.Playing:
                // A successful start clears the retry budget, and the chosen aspect is reapplied
                // to the item that just started.
                retries = 0;
                statusView.setText(getString(R.string.playing));
                setPlayLabel(true);
                applyAspect();
                break;
            case MediaPlayer.Event.Paused:
                statusView.setText(getString(R.string.pause));
                setPlayLabel(false);
                break;
            case MediaPlayer.Event.Stopped:
                statusView.setText(getString(R.string.stopped));
                setPlayLabel(false);
                break;
            case MediaPlayer.Event.EndReached:
                // si en directo cae sin longitud, reintenta antes de dar por terminado
                if (player != null && player.getLength() <= 0 && scheduleRetry()) break;
                ended = true;
                statusView.setText(getString(R.string.ended));
                handler.post(new Runnable() { public void run() {
                    // Deferred to a later handler turn so playUri does not release this player
                    // while its event is still being handled. With no next item, the overlay is
                    // hidden instead.
                    if (!jump(1)) hideOverlay();
                } });
                break;
            case MediaPlayer.Event.EncounteredError:
                // The error is recorded before any retry, so every failure is logged, including
                // retried ones.
                SupportClient.recordError("Error de reproducción", currentUri, currentTitle);
                if (scheduleRetry()) break;
                statusView.setText(getString(R.string.play_error));
                Toast.makeText(this, getString(R.string.play_error), Toast.LENGTH_LONG).show();
                break;
            case MediaPlayer.Event.TimeChanged:
            case MediaPlayer.Event.PositionChanged:
            case MediaPlayer.Event.LengthChanged:
                updateTimes();
                break;
        }
    }

    /**
     * Skipped while dragging so the thumb and preview time stay where the user put them.
     */
    private void updateTimes() {
        if (player == null || dragging) return;
        long t = player.getTime();
        long len = player.getLength();
        timeView.setText(MediaUtils.formatTime(t));
        // A length of zero or less is shown as LIVE, and the seek bar is left untouched for such
        // streams.
        durView.setText(len > 0 ? MediaUtils.formatTime(len) : "LIVE");
        // Converts the 0..1 position to bar units, e.g. 0.25 becomes 250.
        if (len > 0) seek.setProgress((int) (player.getPosition() * 1000));
    }

    private void setPlayLabel(boolean playing) {
        playBtn.setText(getString(playing ? R.string.pause : R.string.play));
        // Swaps the icon along with the text; 0xFF101010 is the dark icon tint at size 20.
        Ui.applyIcon(playBtn, this, playing ? Icons.PAUSE : Icons.PLAY, 0xFF101010, 20);
    }

    private void togglePlay() {
        if (player == null) return;
        // After the end, rewinds to 0 and plays. The button label follows later from the Playing
        // and Paused events, not from this method.
        if (ended) { player.setPosition(0f); ended = false; player.play(); return; }
        if (player.isPlaying()) player.pause();
        else player.play();
        showOverlay(true);
    }

    private void seekBy(long deltaMs) {
        if (player == null) return;
        long len = player.getLength();
        // Seeking is ignored on streams without a known length.
        if (len <= 0) return;
        long t = player.getTime() + deltaMs;
        // Clamps to [0, len-500]. For example, len 60000, time 55000 and +10000 give 65000,
        // clamped to 59500; a len under 500 clamps to 0.
        t = Math.max(0, Math.min(len - 500, t));
        player.setTime(t);
        showOverlay(true);
        updateTimes();
    }

    /**
     * Returns false when there is no playlist (fewer than 2 items) or the step leaves the list;
     * there is no wrap-around. For example, with 3 items at index 2, d=1 gives 3, which is out of
     * range.
     */
    private boolean jump(int d) {
        if (playlistUris.size() < 2) return false;
        int ni = index + d;
        if (ni < 0 || ni >= playlistUris.size()) return false;
        index = ni;
        retries = 0;
        // A retry still pending for the previous item must not reopen the new one.
        handler.removeCallbacks(retryRun);
        String title = (index < playlistTitles.size()) ? playlistTitles.get(index) : MediaUtils.titleOf(playlistUris.get(index));
        playUri(playlistUris.get(index), title);
        return true;
    }

    private void cycleSpeed() {
        // Wraps from 2.0x back to 0.5x. The toast text comes from float concatenation, such as
        // "0.75x" or "2.0x".
        speedIndex = (speedIndex + 1) % SPEEDS.length;
        if (player != null) player.setRate(SPEEDS[speedIndex]);
        toast(getString(R.string.speed_toast, SPEEDS[speedIndex] + "x"));
        showOverlay(true);
    }

    private void cycleAspect() {
        // Wraps from the last ratio back to Original (index 0).
        aspectIndex = (aspectIndex + 1) % ASPECTS.length;
        applyAspect();
        toast(getString(R.string.aspect_toast, aspectLabel(aspectIndex)));
        showOverlay(true);
    }

    private String aspectLabel(int i) {
        // Index 0 and below, and the last index and above, use localized string resources; indices
        // 1..4 come from ASPECT_LBL.
        if (i <= 0) return getString(R.string.aspect_original);
        if (i >= ASPECT_LBL.length - 1) return getString(R.string.aspect_scope);
        return ASPECT_LBL[i];
    }

    private void applyAspect() {
        if (player == null) return;
        player.setAspectRatio(ASPECTS[aspectIndex]);
        // Scale 0 lets libVLC fit the video to the surface, so the forced ratio is applied within
        // the window.
        player.setScale(0f);
    }

    private void bumpDelay() {
        // Cycles in 50 ms steps up to 500, then wraps to -500. For example, from 500, adding 50
        // gives 550, which becomes -500.
        audioDelayMs += 50;
        if (audioDelayMs > 500) audioDelayMs = -500;
        // The value is multiplied by 1000 because libVLC takes the audio delay in microseconds;
        // 150 ms becomes 150000.
        if (player != null) player.setAudioDelay(audioDelayMs * 1000L);
        toast(getString(R.string.sync_toast, audioDelayMs));
        showOverlay(true);
    }

    private void pickTrack(final boolean audio) {
        if (player == null) return;
        // Reads the track list and the current track id together so the dialog can pre-select the
        // active one.
        final MediaPlayer.TrackDescription[] td = audio ? player.getAudioTracks() : player.getSpuTracks();
        int cur = audio ? player.getAudioTrack() : player.getSpuTrack();
        if (td == null || td.length == 0) {
            toast(getString(audio ? R.string.no_audio : R.string.no_subs));
            return;
        }
        final CharSequence[] labels = new CharSequence[td.length];
        final int[] ids = new int[td.length];
        int sel = 0;
        for (int i = 0; i < td.length; i++) {
            labels[i] = td[i].name + " [" + td[i].id + "]";
            ids[i] = td[i].id;
            // If the current id matches no entry, the selection stays on the first item.
            if (td[i].id == cur) sel = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(audio ? R.string.audio : R.string.subs_title))
                .setSingleChoiceItems(labels, sel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Applies the chosen id straight away and closes the dialog; the negative
                        // button only dismisses it.
                        if (audio) player.setAudioTrack(ids[which]);
                        else player.setSpuTrack(ids[which]);
                        d.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.close), null)
                .show();
    }

    // ecualizador con presets integrados de libvlc
    private void pickEq() {
        // Index 0 of the list means off, and each preset i is shown at i+1.
        if (player == null) return;
        int n = MediaPlayer.Equalizer.getPresetCount();
        final CharSequence[] labels = new CharSequence[n + 1];
        labels[0] = getString(R.string.eq_off);
        for (int i = 0; i < n; i++) labels[i + 1] = MediaPlayer.Equalizer.getPresetName(i);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.eq_title))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Converts the tap back to a preset index; with "off" at 0, tapping entry
                        // 3 selects preset 2.
                        if (w == 0) player.setEqualizer(null);
                        else player.setEqualizer(MediaPlayer.Equalizer.createFromPreset(w - 1));
                    }
                })
                .show();
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        // Also copies the message into the status line so it stays visible after the toast fades.
        statusView.setText(s);
    }

    private void showOverlay(boolean autoHide) {
        overlayOn = true;
        overlay.setVisibility(View.VISIBLE);
        // Any pending hide is cleared first, so each interaction restarts the full 4 s countdown
        // rather than stacking timers.
        handler.removeCallbacks(hideRun);
        if (autoHide) handler.postDelayed(hideRun, 4000);
    }
    private void hideOverlay() { overlayOn = false; overlay.setVisibility(View.GONE); handler.removeCallbacks(hideRun); }
    /**
     * A single instance, so removeCallbacks can find and cancel the posted hide.
     */
    private final Runnable hideRun = new Runnable() { public void run() { hideOverlay(); } };

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int vw, int vh, int sar, int den) {
        // Once the video has a size, the output window is set to the container size so libVLC
        // scales the picture to the box.
        videoW = width; videoH = height;
        if (width > 0 && height > 0) vout.setWindowSize(videoBox.getWidth(), videoBox.getHeight());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media keys act whether or not the overlay is visible. Centre/Enter and Left/Right act
        // only when it is hidden; otherwise they fall through to super so focus navigation and
        // button clicks work.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_SPACE:
                if (!overlayOn && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) { showOverlay(true); return true; }
                togglePlay(); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // First press reveals the controls and focuses play; a press with the overlay
                // visible clicks the focused button.
                if (!overlayOn) { showOverlay(true); playBtn.requestFocus(); return true; }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!overlayOn) { seekBy(-10000); return true; }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!overlayOn) { seekBy(10000); return true; }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                showOverlay(true); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBy(-10000); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(10000); return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                jump(1); return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                jump(-1); return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_INFO:
                // Menu and Info open the audio-track picker with the controls visible.
                showOverlay(true); pickTrack(true); return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back first hides the controls; only a second press leaves the player.
        if (overlayOn) { hideOverlay(); return; }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Acts only on a successful subtitle pick with a URI while a player exists; a failure is
        // reported through toast rather than thrown.
        super.onActivityResult(req, res, data);
        if (req == REQ_SUB && res == Activity.RESULT_OK && data != null && data.getData() != null && player != null) {
            try {
                player.addSlave(0, data.getData(), true); // 0 = subtítulo
                toast(getString(R.string.sub_ok));
            } catch (Throwable t) { toast(getString(R.string.sub_fail)); }
        }
    }

    // reintenta solo flujos de red, con espera creciente y como máximo 2 veces
    private boolean scheduleRetry() {
        // Returns false once two retries have been used or no item is open. For example, the third
        // failure of the same item falls through to the error or end handling.
        if (currentUri == null || retries >= 2) return false;
        String u = currentUri.toLowerCase();
        // Checks the lowercased scheme prefix, so "https" matches via "http"; local files are
        // never retried.
        if (!(u.startsWith("http") || u.startsWith("rtsp") || u.startsWith("rtmp")
                || u.startsWith("udp") || u.startsWith("rtp") || u.startsWith("mms"))) return false;
        retries++;
        statusView.setText(getString(R.string.retrying));
        handler.removeCallbacks(retryRun);
        // Delay grows with the attempt: 1500 ms, then 3000 ms. Any earlier pending retry is
        // removed first, so at most one is queued.
        handler.postDelayed(retryRun, 1500L * retries);
        return true;
    }
    private final Runnable retryRun = new Runnable() {
        // Reopens the same item. playUri does not reset retries, so the count carries across
        // attempts until Playing clears it.
        public void run() { if (!isFinishing() && currentUri != null) playUri(currentUri, currentTitle); }
    };

    // detiene y suelta el vout antes de liberar el reproductor
    private void releasePlayer(boolean terminal) {
        // Stops, refreshes the surfaces, detaches the views and releases the player in that order.
        // Each step has its own try, so a failure in one does not skip the rest, and the field is
        // nulled so late callbacks bail.
        handler.removeCallbacks(hideRun);
        if (player != null) {
            try { player.stop(); } catch (Throwable ignored) {}
            try { player.updateVideoSurfaces(); } catch (Throwable ignored) {}
            try { if (player.getVLCVout().areViewsAttached()) player.getVLCVout().detachViews(); } catch (Throwable ignored) {}
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    /**
     * Set only when onStop itself paused playback, so onStart resumes only what it paused and
     * never restarts a user pause.
     */
    private boolean pausedByStop = false;

    @Override
    protected void onStop() {
        super.onStop();
        // A retry would reopen media in the background, so it is cancelled; it is not rescheduled
        // when the screen returns.
        handler.removeCallbacks(retryRun);
        pausedByStop = false;
        if (player != null && player.isPlaying()) { player.pause(); pausedByStop = true; }
    }

    @Override protected void onStart() {
        super.onStart();
        if (pausedByStop && player != null) { pausedByStop = false; try { player.play(); } catch (Throwable ignored) {} }
    }

    @Override
    protected void onDestroy() {
        // Cancels the retry before releasing so no delayed runnable recreates a player on a
        // destroyed activity.
        handler.removeCallbacks(retryRun);
        releasePlayer(true);
        super.onDestroy();
    }
}
