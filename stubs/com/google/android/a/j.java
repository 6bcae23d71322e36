/*
 * Stand-in for ExoPlayer v1's MediaCodecAudioTrackRenderer
 * (com.google.android.exoplayer.MediaCodecAudioTrackRenderer, named com.google.android.a.j).
 */
package com.google.android.a;

public final class j extends s {
    public j(h source) {
        super(source);
    }
}
