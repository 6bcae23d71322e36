package com.milelix.shoebox.chromecast.player;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.ShoeboxData;
import com.google.android.gms.cast.MediaStatus;

/**
 * Sends the current item's video to a connected Chromecast and shows its status. The screen closes
 * itself when playback cannot start or the receiver goes idle while disconnected.
 */
public class ChromecastVideoPlayerActivity extends ShoeboxBaseActivity implements com.milelix.cast.player.MediaPlayerController.MediaStatusListener {

    private TextView statusText;
    private boolean finished;

    @Override
    public boolean useCustomFinishTransition() {
        return false;
    }

    @Override
    public boolean useCustomFinishTransitionSlideTop() {
        return false;
    }

    @Override
    public boolean useEmptyFinishTransition() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both checks run before any layout is set, so the screen never appears for an item
        // without a stream URL.
        final MediaItem item = ShoeboxData.getCurrentAlbum();
        if (item == null || item.getVideoStreamUrl() == null) {
            finish();
            return;
        }

        // Without an active cast session there is nothing to control, so the activity closes at
        // once.
        if (!isChromecastSupported() || !isChromecastBroadcasting()) {
            finish();
            return;
        } else {
            setContentView(R.layout.view_chromecast_videoscreen);

            statusText = (TextView) findViewById(R.id.chromecastDescription);
            statusText.setText(R.string.activity_title_content_loading);

            findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            super.addChromecastMediaPlayerListener(this);
        }

        // Items without EXIF data first have their details fetched on a background thread. Back on
        // the UI thread, playback starts, or the screen closes if the fetch returned null.
        if (item.hasExif) {
            startVideo(item);
        } else {
            final ShoeboxApiClient apiClient = new ShoeboxApiClient(this);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final MediaItem detailedItem = apiClient.getMediaInfo(item.key, item);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (detailedItem != null) {
                                startVideo(detailedItem);
                            } else {
                                finish();
                            }
                        }
                    });
                }
            });
            thread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        super.removeChromecastMediaPlayerListener(this);
        super.stopChromecastVideo();

        // Set after teardown so that status callbacks and a late background fetch arriving
        // afterward do nothing.
        finished = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While casting, volume keys are consumed here and never reach the default handling.
        if (isChromecastSupported() && isChromecastBroadcasting()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStatusChanged(final MediaStatus status, final boolean connected) {
        // Callbacks can still arrive after onDestroy and are ignored.
        if (finished)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    statusText.setText("Playing on " + getConnectedChromecastName());
                }
                else
                {
                    // Only an idle player state while not connected closes the screen.
                    if (status.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE)
                    {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Skipped once destroyed, since the fetch thread may deliver its result after that.
     */
    final void startVideo(MediaItem item) {
        if (finished)
            return;

        super.playChromecastVideo(item.getVideoStreamUrl(), "Shoebox Video", item.getRotation());
    }

}
