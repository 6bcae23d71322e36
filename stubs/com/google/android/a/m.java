/*
 * Stand-in for ExoPlayer v1's MediaCodecVideoTrackRenderer
 * (com.google.android.exoplayer.MediaCodecVideoTrackRenderer, named com.google.android.a.m) with its
 * EventListener (m.a_2), whose calls are made on the given handler's thread.
 */
package com.google.android.a;

import android.os.Handler;

public final class m extends s {

    /** a(int, int) is onVideoSizeChanged, b() is onDrawnToSurface. */
    public interface a_2 {
        void a(int width, int height);

        void b();
    }

    final Handler handler;
    final a_2 listener;

    public m(h source, Handler handler, a_2 listener) {
        super(source);
        this.handler = handler;
        this.listener = listener;
    }

    void videoSizeChanged(final int width, final int height) {
        // A null handler or listener throws here; ExoPlayer skips the event when either is null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(width, height);
            }
        });
    }

    void drawnToSurface() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.b();
            }
        });
    }
}
