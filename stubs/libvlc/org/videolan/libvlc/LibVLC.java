// Stand-in for libVLC (its native renderer can't load on the JVM), for tests and runs on the host.
package org.videolan.libvlc;

import android.content.Context;

/** The process-wide library instance; it keeps the context players read local media through. */
public class LibVLC {
    final Context context;

    public LibVLC(Context context) {
        this.context = context;
    }
}
