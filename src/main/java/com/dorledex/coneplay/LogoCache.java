/*
 * Loads remote images into ImageViews off the main thread, decoded to a size that fits each use. A
 * memory LRU keyed by URL and size is checked first, then a cache file per URL kept for 14 days,
 * then an HTTP download of at most 3 MB. The view's tag holds the key of its latest request, so
 * results that come back after the view is rebound are dropped. Loads run on four background
 * threads, and finished bitmaps are posted to the main thread.
 */
package com.dorledex.coneplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Caché de logos/pósters: resultado final decodificado + archivo (14 días). */
final class LogoCache {
    /**
     * 14 days in milliseconds, which is 1,209,600,000.
     */
    private static final long DISK_TTL_MS = 14L * 24L * 60L * 60L * 1000L;
    /**
     * The limit on a download, and the cap on the starting buffer when a cached file is read.
     */
    private static final int MAX_BYTES = 3 * 1024 * 1024;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> MEM = new LruCache<String, Bitmap>(memBudget()) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            if (value == null) return 1;
            return Math.max(1, value.getByteCount());
        }
    };
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "satplay-img");
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.setDaemon(true);
            return t;
        }
    });

    private static int memBudget() {
        // A tenth of the heap, kept between 4 and 32 MB. A 256 MB heap gives 25.6 MB, and a 512 MB
        // heap is capped at 32 MB.
        long budget = Runtime.getRuntime().maxMemory() / 10;
        if (budget < 4 * 1024 * 1024) budget = 4 * 1024 * 1024;
        if (budget > 32 * 1024 * 1024) budget = 32 * 1024 * 1024;
        return (int) budget;
    }

    static void bind(ImageView view, String url, Bitmap fallback) {
        bindSized(view, url, fallback, 96, 96);
    }

    static void bindPoster(ImageView view, String url, Bitmap fallback) {
        bindSized(view, url, fallback, 140, 200);
    }

    static void bindHero(ImageView view, String url, Bitmap fallback) {
        bindSized(view, url, fallback, 480, 270);
    }

    private static void bindSized(final ImageView view, final String url, final Bitmap fallback,
            final int maxW, final int maxH) {
        // A URL that isn't http(s) or is shorter than 8 characters gets the fallback. Clearing the
        // tag makes any pending load for an earlier URL skip this view.
        if (url == null || url.length() < 8 || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            view.setTag(null);
            view.setImageBitmap(fallback);
            return;
        }
        // The size is part of the key, so one URL at poster and hero sizes is cached twice.
        final String key = url + "|" + maxW + "x" + maxH;
        view.setTag(key);
        Bitmap mem = MEM.get(key);
        if (mem != null && !mem.isRecycled()) {
            view.setImageBitmap(mem);
            return;
        }
        view.setImageBitmap(fallback);
        // The application context is what load passes on to reach the cache directory.
        final Context app = view.getContext().getApplicationContext();
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the work if the view was rebound before this task started.
                if (!key.equals(view.getTag())) return;
                final Bitmap b = load(app, url, maxW, maxH);
                if (b == null) return;
                // Cached even when the view no longer wants it, so a later bind finds it in
                // memory.
                MEM.put(key, b);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The tag is checked again on the main thread because the view may
                            // have been rebound while decoding.
                            if (key.equals(view.getTag())) view.setImageBitmap(b);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }

    /** Devuelve el bitmap ya decodificado y dimensionado. */
    private static Bitmap load(Context c, String url, int maxW, int maxH) {
        // Reads the cache file, else downloads and writes it, then decodes and downsizes. Returns
        // null on any failure.
        File part = null;
        byte[] bytes = null;
        try {
            File dir = Settings.cacheDir(c, "logos");
            part = new File(dir, Settings.hash(url));
            // Age is measured from the file's last change; empty files are ignored.
            if (part.exists() && System.currentTimeMillis() - part.lastModified() < DISK_TTL_MS && part.length() > 0) {
                bytes = readFile(part);
            }
        } catch (Throwable ignored) {}
        if (bytes == null) {
            bytes = download(url);
            // part stays null when the cache directory could not be reached, and then nothing is
            // written.
            if (bytes != null && part != null) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(part);
                    out.write(bytes);
                    out.close();
                } catch (Throwable t) {
                    // A partial file is closed and removed, so the cache never serves it.
                    try { if (out != null) out.close(); } catch (Throwable ignored) {}
                    part.delete();
                }
            }
        }
        if (bytes == null) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int iw = Math.max(1, bounds.outWidth);
            int ih = Math.max(1, bounds.outHeight);
            int sample = 1;
            while (iw / sample > maxW * 2 || ih / sample > maxH * 2) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            // RGB_565 uses two bytes per pixel and has no alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (decoded == null) {
                // Bytes that won't decode are removed from disk so the next request downloads them
                // again.
                if (part != null) part.delete();
                return null;
            }
            int w = decoded.getWidth(), h = decoded.getHeight();
            if (w <= maxW && h <= maxH) return decoded;
            float scale = Math.min((float) maxW / w, (float) maxH / h);
            Bitmap scaled = Bitmap.createScaledBitmap(decoded,
                    Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
            // The original is recycled only when scaling made a new bitmap.
            if (scaled != decoded) decoded.recycle();
            return scaled;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static byte[] readFile(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            // The starting buffer takes the file length capped at MAX_BYTES; the loop still reads
            // the file to its end.
            ByteArrayOutputStream bout = new ByteArrayOutputStream((int) Math.min(f.length(), MAX_BYTES));
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) >= 0) bout.write(b, 0, n);
            return bout.toByteArray();
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Waits 4 s to connect and 6 s per read, and follows redirects. A body over MAX_BYTES, an
     * empty body or any error gives null, and the stream and connection are closed in finally.
     */
    private static byte[] download(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(6000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "ConePlay/1.0");
            in = conn.getInputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n, total = 0;
            while ((n = in.read(b)) >= 0) {
                total += n;
                if (total > MAX_BYTES) return null;
                bout.write(b, 0, n);
            }
            return total > 0 ? bout.toByteArray() : null;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }
}
