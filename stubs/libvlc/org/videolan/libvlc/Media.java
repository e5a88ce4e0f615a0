// Stand-in for libVLC (its native renderer can't load on the JVM), for tests and runs on the host.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** A uri to play and the options added to it, such as ":network-caching=2000". */
public class Media {
    final Uri uri;
    private final ArrayList<String> options = new ArrayList<String>();

    public Media(LibVLC lib, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public List<String> getOptions() {
        return options;
    }

    /** Nothing native to free; a player that holds this media keeps using it. */
    public void release() {
    }
}
