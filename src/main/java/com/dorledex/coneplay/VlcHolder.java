package com.dorledex.coneplay;

import android.content.Context;
import android.net.Uri;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/** One LibVLC for the process; a new player and a new media for every item PlayerActivity opens. */
final class VlcHolder {
    private static LibVLC lib;

    static synchronized MediaPlayer player(Context c) {
        return new MediaPlayer(lib(c));
    }

    /** The buffer setting becomes the media's network caching, e.g. ":network-caching=2000". */
    static synchronized Media mediaFor(Context c, Uri uri) {
        Media m = new Media(lib(c), uri);
        m.addOption(":network-caching=" + Settings.bufferMs(c));
        return m;
    }

    private static synchronized LibVLC lib(Context c) {
        if (lib == null) lib = new LibVLC(c.getApplicationContext());
        return lib;
    }
}
