/*
 * Stand-in for ExoPlayer v1's player (com.google.android.exoplayer.ExoPlayerImpl, named
 * com.google.android.a.f in the code). It plays the renderers' media with the framework's
 * MediaPlayer, which decodes and buffers on its own; the buffer sizes given are not used.
 * Listener calls are made on the thread that created the player, as in ExoPlayer.
 */
package com.google.android.a;

import android.media.MediaPlayer;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class f implements e {
    /**
     * Only these four states are ever reported; unlike ExoPlayer, the player never enters the
     * buffering state (3) while it waits for data, because MediaPlayer's buffering is not passed
     * on.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_READY = 4;
    private static final int STATE_ENDED = 5;

    private final List<b_2> listeners = new CopyOnWriteArrayList<b_2>();
    private MediaPlayer mediaPlayer;
    private m videoRenderer;
    private Surface surface;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean frameDrawn;
    private long seekPosition;
    private int bufferedPercentage;

    public f(int minBufferMs, int minRebufferMs) {
    }

    @Override
    public void a(b_2 listener) {
        listeners.add(listener);
    }

    @Override
    public void b(b_2 listener) {
        listeners.remove(listener);
    }

    @Override
    public int a() {
        return state;
    }

    @Override
    public long e() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : seekPosition;
    }

    @Override
    public long getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getBufferedPercentage() {
        return bufferedPercentage;
    }

    @Override
    public void a(boolean playWhenReady) {
        // Listeners are not told of this change, unlike ExoPlayer, which calls them with the new
        // flag and the current state when the flag changes.
        this.playWhenReady = playWhenReady;
        if (state == STATE_READY) {
            if (playWhenReady) {
                start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public void a(long positionMs) {
        seekPosition = positionMs;
        if (isPrepared()) {
            mediaPlayer.seekTo((int) positionMs);
            if (state == STATE_ENDED) {
                setState(STATE_READY);
                a(playWhenReady);
            }
        }
    }

    @Override
    public void a(s[] renderers) {
        h source = null;
        for (s renderer : renderers) {
            if (renderer instanceof m) {
                videoRenderer = (m) renderer;
            }
            // Only the first renderer's source is played, and MediaPlayer renders all of its
            // tracks; ExoPlayer instead drives each renderer from its own source.
            if (source == null) {
                source = renderer.source;
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (seekPosition > 0) {
                    mp.seekTo((int) seekPosition);
                }
                setState(STATE_READY);
                if (playWhenReady) {
                    start();
                }
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (videoRenderer != null) {
                    videoRenderer.videoSizeChanged(width, height);
                }
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferedPercentage = percent;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        setState(STATE_PREPARING);
        try {
            mediaPlayer.setDataSource(source.context, source.uri);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void a(m renderer, Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void a(m renderer) {
        a(renderer, null);
    }

    @Override
    public void c() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = STATE_IDLE;
    }

    private boolean isPrepared() {
        return mediaPlayer != null && (state == STATE_READY || state == STATE_ENDED);
    }

    private void start() {
        mediaPlayer.start();
        // The first-frame event fires when playback starts rather than when a frame reaches the
        // surface, and only once per player, whereas ExoPlayer re-arms it for each new surface.
        if (!frameDrawn && surface != null && videoRenderer != null) {
            frameDrawn = true;
            videoRenderer.drawnToSurface();
        }
    }

    private void fail() {
        setState(STATE_IDLE);
        for (b_2 listener : listeners) {
            listener.a();
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (b_2 listener : listeners) {
            listener.a(newState);
        }
    }
}
