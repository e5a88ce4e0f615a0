/*
 * Classifies the device as tv, tablet or phone. Each probe is wrapped so that a thrown error falls
 * through to the next check, and finally to false. isTablet rejects TVs first, so kind and isPhone
 * never report a TV as a tablet.
 */
package com.dorledex.coneplay;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/** Detect Android TV / tablet / phone (best-effort, crash-safe). */
final class Device {
    private Device() {}

    /**
     * A TV is a device in television UI mode or one that reports the leanback feature.
     */
    static boolean isTv(Context c) {
        if (c == null) return false;
        try {
            UiModeManager um = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            PackageManager pm = c.getPackageManager();
            if (pm != null && pm.hasSystemFeature("android.software.leanback")) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    static boolean isTablet(Context c) {
        if (c == null || isTv(c)) return false;
        try {
            Configuration cfg = c.getResources().getConfiguration();
            // A tablet is a screen in the large size bucket or above, or one whose smallest width
            // is at least 600 dp.
            int layout = cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (layout >= Configuration.SCREENLAYOUT_SIZE_LARGE) return true;
            if (cfg.smallestScreenWidthDp >= 600) return true;
        } catch (Throwable ignored) {
        }
        // Reached when the checks above fail or throw. For example, a 1200×1920 px screen at
        // density 2 gives 600 dp on its short side, which counts as a tablet.
        try {
            android.util.DisplayMetrics dm = c.getResources().getDisplayMetrics();
            float wdp = dm.widthPixels / dm.density;
            float hdp = dm.heightPixels / dm.density;
            return Math.min(wdp, hdp) >= 600f;
        } catch (Throwable ignored) {
        }
        return false;
    }

    static boolean isPhone(Context c) {
        return !isTv(c) && !isTablet(c);
    }

    static String kind(Context c) {
        if (isTv(c)) return "tv";
        if (isTablet(c)) return "tablet";
        return "phone";
    }
}
