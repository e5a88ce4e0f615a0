// Stand-in for libVLC (its native renderer can't load on the JVM), for tests and runs on the host.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

/** The video output a player draws on. */
public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView view);

    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
