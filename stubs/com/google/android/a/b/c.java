/*
 * Stand-in for ExoPlayer v1's PlayerControl (com.google.android.exoplayer.util.PlayerControl, named
 * com.google.android.a.b.c): drives an ExoPlayer from a MediaController.
 */
package com.google.android.a.b;

import android.widget.MediaController;

import com.google.android.a.e;

public class c implements MediaController.MediaPlayerControl {
    private final e player;

    public c(e player) {
        this.player = player;
    }

    @Override
    public void start() {
        player.a(true);
    }

    @Override
    public void pause() {
        player.a(false);
    }

    @Override
    public int getDuration() {
        // The value is cast as it stands, so an unknown duration is passed straight on; ExoPlayer
        // v1's PlayerControl reports 0 for an unknown duration instead.
        return (int) player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) player.e();
    }

    @Override
    public void seekTo(int timeMillis) {
        player.a((long) timeMillis);
    }

    @Override
    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    @Override
    public int getBufferPercentage() {
        return player.getBufferedPercentage();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
