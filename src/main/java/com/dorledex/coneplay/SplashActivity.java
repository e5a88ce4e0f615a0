/*
 * Shows a timed startup splash and then hands off to the home screen. onCreate picks the
 * orientation and fullscreen mode, then layers a backing view, a glow, the logo and a credits
 * block in a FrameLayout, each fading in on its own delay. Navigation happens through goHome,
 * reached from a delayed handler post, a tap on the root, or Back. The done flag makes only the
 * first of these navigate. Pending handler callbacks are removed in goHome and in onDestroy, so
 * the timer cannot fire after the splash is gone.
 */
package com.dorledex.coneplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Branded startup splash. Landscape on TVs, sensor-driven orientation on
 * tablets and phones.
 *
 * The logo is shown large via an ImageView on a solid black background,
 * followed by the brand and credits; after a short intro (or on tap/back)
 * the home screen is opened.
 */
public class SplashActivity extends BaseActivity {

    /**
     * The longest intro animation ends at 1400 ms (credits: 700 delay + 700 duration), so all
     * animations finish well before the automatic hand-off.
     */
    private static final long INTRO_MS = 2800;
    /**
     * The no-argument constructor binds to the looper of the thread that constructs the activity,
     * so posted runnables run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set by the first goHome call; later timer, tap or Back calls return at once.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            // Only TVs are locked to landscape; tablets and phones both get SENSOR. Any failure
            // here is ignored and the default orientation remains.
            if (Device.isTv(this)) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (Device.isTablet(this)) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } catch (Throwable ignored) {}
        try { getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN); } catch (Throwable ignored) {}

        FrameLayout root = new FrameLayout(this);
        // SOLID black background — the splash must never show a see-through
        // "transparent" background.
        root.setBackgroundColor(Ui.BG);

        try {
            // Opaque black backing so even a transparent PNG draws on a solid bg.
            View back = new View(this);
            back.setBackgroundColor(Ui.BG);
            root.addView(back, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Soft accent glow behind the logo.
            View glow = new View(this);
            glow.setBackgroundColor(0x22E8913A);
            int glowSize = Ui.dp(this, 280);
            FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(glowSize, glowSize, Gravity.CENTER);
            root.addView(glow, gp);
            // The glow starts invisible at 60% scale and grows to 115% at full alpha over 900 ms.
            glow.setScaleX(0.6f); glow.setScaleY(0.6f); glow.setAlpha(0f);
            glow.animate().alpha(1f).scaleX(1.15f).scaleY(1.15f).setDuration(900).setInterpolator(new DecelerateInterpolator()).start();

            ImageView mark = new ImageView(this);
            mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mark.setAdjustViewBounds(true);

            // Inscribed square so the PNG is NEVER cropped — it scales to the
            // largest square that fits. Phones scale a bit LARGER (they have a
            // small screen).
            boolean phone = Device.isPhone(this);
            int squareSide;
            // The tablet branch is checked before the phone flag, so a device reporting both gets
            // tablet sizing. Integer division truncates; for example, a 1920x1200 tablet gives
            // min(921, 744) = 744, a 1080x2340 phone gives min(842, 1287) = 842, and a 1920x1080
            // TV gives min(1056, 756) = 756. Each branch then raises the side to its own dp floor
            // when smaller.
            if (Device.isTablet(this)) {
                squareSide = Math.min(
                        getResources().getDisplayMetrics().widthPixels * 48 / 100,
                        getResources().getDisplayMetrics().heightPixels * 62 / 100);
                int minSm = Ui.dp(this, 260);
                if (squareSide < minSm) squareSide = minSm;
            } else if (phone) {
                squareSide = Math.min(
                        getResources().getDisplayMetrics().widthPixels * 78 / 100,
                        getResources().getDisplayMetrics().heightPixels * 55 / 100);
                int minPh = Ui.dp(this, 200);
                if (squareSide < minPh) squareSide = minPh;
            } else {
                // TVs: use a larger percentage of the height.
                squareSide = Math.min(
                        getResources().getDisplayMetrics().widthPixels * 55 / 100,
                        getResources().getDisplayMetrics().heightPixels * 70 / 100);
                int minTv = Ui.dp(this, 180);
                if (squareSide < minTv) squareSide = minTv;
            }
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(squareSide, squareSide, Gravity.CENTER);
            try {
                android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                // Decoding at half width and half height uses a quarter of the pixels, and RGB_565
                // uses 2 bytes per pixel with no alpha channel, which keeps the bitmap small.
                opts.inSampleSize = 2;
                opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
                android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.satplay_bg, opts);
                // A null decode falls back to loading the resource directly; an exception does the
                // same, and a second failure leaves the ImageView empty.
                if (bm != null) mark.setImageBitmap(bm);
                else mark.setImageResource(R.drawable.satplay_bg);
            } catch (Throwable t) { try { mark.setImageResource(R.drawable.satplay_bg); } catch (Throwable ignored) {} }
            root.addView(mark, fp);
            // The logo starts invisible at 82% scale and reaches full size and alpha over 1000 ms,
            // after a 120 ms delay.
            mark.setAlpha(0f);
            mark.setScaleX(0.82f); mark.setScaleY(0.82f);
            mark.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(1000).setStartDelay(120)
                    .setInterpolator(new DecelerateInterpolator()).start();

            // Brand and credits at the bottom.
            android.widget.LinearLayout creditsBox = new android.widget.LinearLayout(this);
            creditsBox.setOrientation(android.widget.LinearLayout.VERTICAL);
            creditsBox.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView brand = new TextView(this);
            brand.setText("SatPlayTV");
            brand.setTextColor(Ui.ORANGE);
            brand.setTextSize(16);
            brand.setGravity(Gravity.CENTER);
            try { brand.setLetterSpacing(0.18f); } catch (Throwable ignored) {}
            TextView credits = new TextView(this);
            credits.setText(getString(R.string.credits));
            credits.setTextColor(0xFFB3B3B3);
            credits.setTextSize(12);
            credits.setGravity(Gravity.CENTER);
            credits.setPadding(0, Ui.dp(this, 8), 0, 0);
            creditsBox.addView(brand);
            creditsBox.addView(credits);
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            cp.setMargins(Ui.dp(this, 24), 0, Ui.dp(this, 24), Ui.dp(this, 36));
            root.addView(creditsBox, cp);
            creditsBox.setAlpha(0f);
            // The credits fade in over 700 ms starting at 700 ms, after the logo has mostly
            // appeared.
            creditsBox.animate().alpha(1f).setStartDelay(700).setDuration(700)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();

            // A tap anywhere skips the rest of the intro. Focusable and clickable let the root
            // itself receive focus and clicks.
            root.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goHome(); } });
            root.setFocusable(true);
            root.setClickable(true);
        } catch (Throwable t) {
            TextView brand = new TextView(this);
            brand.setText("SatPlayTV");
            brand.setTextColor(Ui.ORANGE);
            brand.setTextSize(28);
            brand.setGravity(Gravity.CENTER);
            root.addView(brand, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        setContentView(root);
        // Posted after setContentView; if a tap or Back reaches goHome first, this post is removed
        // and would be ignored anyway through done.
        handler.postDelayed(new Runnable() { public void run() { goHome(); } }, INTRO_MS);
    }

    /**
     * If the CLEAR_TOP start or the fade transition throws, a plain intent is tried instead. The
     * splash finishes in every case, so Back from home does not return to it.
     */
    private void goHome() {
        if (done) return;
        done = true;
        try { handler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        try {
            Intent i = new Intent(this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Throwable t) {
            try { startActivity(new Intent(this, HomeActivity.class)); } catch (Throwable ignored) {}
        }
        try { finish(); } catch (Throwable ignored) {}
    }

    /**
     * Back skips to the home screen instead of leaving the app from the splash.
     */
    @Override public void onBackPressed() { goHome(); }
    @Override protected void onDestroy() {
        // Drops the pending delayed goHome, so it cannot start the home screen after the splash is
        // destroyed.
        try { handler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
