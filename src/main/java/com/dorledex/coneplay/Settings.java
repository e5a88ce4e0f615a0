/*
 * Holds app settings in a private SharedPreferences file reached through the application context:
 * the server address with its normalizer, and a buffer preset that bufferMs maps to pre-roll
 * milliseconds. It also manages the app cache directory by measuring it recursively, clearing it,
 * trimming the logos subfolder oldest-first and formatting sizes for display. hash turns text into
 * a hex string.
 */
package com.dorledex.coneplay;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class Settings {
    static final String VERSION = "1.2.0";
    // Application context for code that reads settings from statics.
    static volatile Context app;
    private Settings() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("satplay_settings",
                Context.MODE_PRIVATE);
    }

    /**
     * Any failure while reading preferences yields an empty string instead of an exception.
     */
    static String server(Context c) {
        try {
            String value = prefs(c).getString("server", "");
            return value != null ? value : "";
        } catch (Throwable t) {
            return "";
        }
    }

    static void setServer(Context c, String value) {
        // commit writes synchronously, so the value is on disk when this returns.
        prefs(c).edit().putString("server", value == null ? "" : value).commit();
    }

    static String normalizeServer(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        if (s.length() == 0) {
            return "";
        }
        if (s.contains("://") == false) {
            s = "https://" + s;
        }
        String lower = s.toLowerCase();
        if (lower.startsWith("http://") == false && lower.startsWith("https://") == false) {
            return null;
        }
        if (s.indexOf(' ') >= 0 || s.length() < 11) {
            return null;
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    // Buffer presets; bufferMs gives the pre-roll each one selects.
    static final String BUF_FAST = "fast";
    static final String BUF_NORMAL = "normal";
    static final String BUF_STABLE = "stable";

    /**
     * Any stored value other than fast or stable, including an unknown one, reads as normal.
     */
    static String bufferMode(Context c) {
        try {
            String s = prefs(c).getString("buffer", BUF_NORMAL);
            if (BUF_FAST.equals(s) || BUF_STABLE.equals(s)) return s;
            return BUF_NORMAL;
        } catch (Throwable t) {
            return BUF_NORMAL;
        }
    }

    static void setBufferMode(Context c, String value) {
        prefs(c).edit().putString("buffer", value).commit();
    }

    /** Milliseconds of pre-roll to buffer before playback starts. */
    static int bufferMs(Context c) {
        String m = bufferMode(c);
        if (BUF_FAST.equals(m)) return 1000;
        if (BUF_STABLE.equals(m)) return 4000;
        return 2000;
    }

    /** Subdirectory under the app cache, created if missing. */
    static File cacheDir(Context c, String sub) {
        File d = new File(c.getApplicationContext().getCacheDir(), sub);
        if (d.exists() == false) {
            d.mkdirs();
        }
        return d;
    }

    static String hash(String text) {
        try {
            // Yields 32 lowercase hex digits, two per digest byte; masking with 0xff keeps
            // negative bytes from printing sign-extended. If the digest or the encoding is
            // unavailable, the decimal String.hashCode is used instead.
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length; i++) {
                sb.append(String.format("%02x", d[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }

    // ── Cache management ───────────────────────
    // Size cap for the logos cache.
    private static final long MAX_CACHE = 80L * 1024 * 1024;

    static long cacheSize(Context c) {
        return size(c.getApplicationContext().getCacheDir());
    }

    /**
     * Sums file lengths depth-first; a null listing counts as zero.
     */
    private static long size(File f) {
        if (f == null || f.exists() == false) {
            return 0;
        }
        if (f.isFile()) {
            return f.length();
        }
        long total = 0;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (int i = 0; i < kids.length; i++) {
                total += size(kids[i]);
            }
        }
        return total;
    }

    /**
     * Empties the cache directory but leaves the directory itself in place.
     */
    static void clearCache(Context c) {
        File root = c.getApplicationContext().getCacheDir();
        File[] kids = root.listFiles();
        if (kids == null) {
            return;
        }
        for (int i = 0; i < kids.length; i++) {
            delete(kids[i]);
        }
    }

    private static void delete(File f) {
        // Children are deleted first because File.delete does not remove a non-empty directory.
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (int i = 0; i < kids.length; i++) {
                    delete(kids[i]);
                }
            }
        }
        f.delete();
    }

    /** Once the logos cache exceeds MAX_CACHE, deletes oldest files first down to 60 MB. */
    static void trimCache(Context c) {
        try {
            File root = new File(c.getApplicationContext().getCacheDir(), "logos");
            File[] files = root.listFiles();
            if (files == null) return;
            long total = 0;
            // Only entries directly under logos are summed.
            for (int i = 0; i < files.length; i++) total += files[i].length();
            // Trimming starts only above 80 MB but goes down to 60 MB, so the next few additions
            // do not trigger another pass.
            if (total <= MAX_CACHE) return;
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            // Example: 85 MB of logos whose oldest files are 10, 10 and 8 MB loses those three,
            // going to 75, 65 and then 57 MB, and stops there.
            for (int i = 0; i < files.length && total > 60L * 1024 * 1024; i++) {
                total -= files[i].length();
                files[i].delete();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Below 1 KB shows bytes, below 1 MB shows whole kilobytes rounded down (1536 gives "1 KB"),
     * and otherwise shows megabytes with one decimal and a dot whatever the device locale (1572864
     * gives "1.5 MB").
     */
    static String humanSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return (bytes / 1024) + " KB";
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
