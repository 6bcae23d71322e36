/*
 * Stand-in for ExoPlayer v1's TrackRenderer (com.google.android.exoplayer.TrackRenderer, named
 * com.google.android.a.s in the code): renders the media of one sample source.
 */
package com.google.android.a;

public abstract class s {
    final h source;

    s(h source) {
        this.source = source;
    }
}
