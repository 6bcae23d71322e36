/*
 * A VideoView that passes its media player's prepared, completion, error and seek-complete events
 * to a single VideoCallback, and sizes itself to the video's aspect ratio once setVideoSize is
 * called. One MediaPlayerListener is created with the view and registered in the constructor. It
 * holds the active player from prepare until completion or error. While it holds a player, the
 * view does not handle touch events, and getMediaPlayer returns that player.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

    public final class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

        public VideoCallback callback;
        public MediaPlayer player;

        @Override
        public final void onSeekComplete(MediaPlayer mp) {
            if (callback != null) {
                callback.onVideoSeekComplete();
            }
        }

        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            // The seek listener is removed and the player dropped, so getMediaPlayer returns null
            // and touches reach the view again. Returning true marks the error as handled.
            if (player != null) {
                player.setOnSeekCompleteListener(null);
                player = null;
            }
            if (callback != null) {
                callback.onVideoError();
            }
            return true;
        }

        @Override
        public final void onPrepared(MediaPlayer mp) {
            this.player = mp;
            // Seek events are registered only once a player exists, so seek callbacks arrive only
            // between prepare and completion or error.
            player.setOnSeekCompleteListener(playerListener);
            if (callback != null) {
                callback.onVideoPrepared(mp);
            }
        }

        @Override
        public final void onCompletion(MediaPlayer mp) {
            if (player != null) {
                player.setOnSeekCompleteListener(null);
                player = null;
            }
            if (callback != null) {
                callback.onVideoCompleted();
            }
        }

    }

    public MediaPlayerListener playerListener = new MediaPlayerListener();

    private int videoWidth = 0;
    private int videoHeight = 0;

    public CustomVideoView(Context context) {
        this(context, null);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnErrorListener(playerListener);
        setOnPreparedListener(playerListener);
        setOnCompletionListener(playerListener);
    }

    public void setListener(VideoCallback callback) {
        playerListener.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // While a player is prepared this returns false, so the touch is not handled by VideoView
        // itself.
        if (playerListener.player != null) {
            return false;
        }
        return super.onTouchEvent(e);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Each branch keeps one side from the spec and recomputes the other from the video's
            // ratio. Example: 1280x720 video in a 1000x600 landscape space keeps height 600 and
            // sets width to 1280*600/720 = 1066.
            if (videoWidth >= videoHeight && width >= height) {
                width = videoWidth * height / videoHeight;
            } else if (videoHeight >= videoWidth && height >= width) {
                height = videoHeight * width / videoWidth;
            } else if (videoWidth >= videoHeight && width < height) {
                height = videoHeight * width / videoWidth;
            } else {
                width = videoWidth * height / videoHeight;
            }

            setMeasuredDimension(width, height);
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        // The surface buffer is fixed to the video size, and a new layout is requested so
        // onMeasure applies the new ratio.
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }

    public MediaPlayer getMediaPlayer() {
        return playerListener.player;
    }

    public interface VideoCallback {
        void onVideoSeekComplete();

        void onVideoPrepared(MediaPlayer mediaPlayer);

        void onVideoCompleted();

        void onVideoError();
    }
}
