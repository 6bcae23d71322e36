/*
 * Stand-in for ExoPlayer v1's ExoPlayer interface (com.google.android.exoplayer.ExoPlayer, named
 * com.google.android.a.e in the code), with its Listener (e.b_2). Playback states as in ExoPlayer:
 * 1 idle, 2 preparing, 4 ready, 5 ended.
 */
package com.google.android.a;

import android.view.Surface;

public interface e {

    /** ExoPlayer.Listener: a(int) is onPlayerStateChanged, a() is onPlayerError. */
    interface b_2 {
        void a(int playbackState);

        void a();
    }

    /** addListener */
    void a(b_2 listener);

    /** removeListener */
    void b(b_2 listener);

    /** getPlaybackState */
    int a();

    /** getCurrentPosition, in milliseconds */
    long e();

    /** setPlayWhenReady */
    void a(boolean playWhenReady);

    /** seekTo, in milliseconds */
    void a(long positionMs);

    /** prepare */
    void a(s[] renderers);

    /** sendMessage(renderer, MSG_SET_SURFACE, surface) */
    void a(m renderer, Surface surface);

    /** blockingSendMessage(renderer, MSG_SET_SURFACE, null) */
    void a(m renderer);

    /** release */
    void c();

    long getDuration();

    boolean getPlayWhenReady();

    int getBufferedPercentage();
}
