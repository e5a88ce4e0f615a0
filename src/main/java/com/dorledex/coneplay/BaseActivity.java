package com.dorledex.coneplay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** Shared Activity base: applies the app language and trims the cache once per process. */
public class BaseActivity extends Activity {

    /**
     * Process-wide flag, set before the thread starts, so only the first activity created in the
     * process starts a trim.
     */
    private static boolean trimmed;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle b) {
        // Runs before super.onCreate, and any failure is swallowed so the activity still opens.
        try {
            Lang.applyToActivity(this);
        } catch (Throwable ignored) {
            // never block startup
        }
        try {
            Settings.app = getApplicationContext();
            if (!trimmed) {
                trimmed = true;
                // Trim the cache off the main thread.
                final Context app = getApplicationContext();
                new Thread(new Runnable() {
                    @Override public void run() {
                        Settings.trimCache(app);
                    }
                }).start();
            }
        } catch (Throwable ignored) {
        }
        super.onCreate(b);
    }
}
