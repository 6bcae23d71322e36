/*
 * Shows one media item full screen and plays it through CustomVideoView, which reports back
 * through the VideoCallback methods. onResume calls loadVideo, either directly or after reloading
 * the item's details on a worker thread. The first load gives the view a local path or a server
 * URI; later resumes seek to the saved position and restart playback. onVideoPrepared sizes the
 * view from the item's display dimensions, starts playback and shows the controller, and
 * completion or an error closes the screen. A 5-second task on a single-thread scheduler, the
 * controlsHidden flag and hideControls together toggle the toolbar, overlay, controller and
 * low-profile mode.
 */
package com.milelix.shoebox.ui.video.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.HttpRequests;
import com.milelix.shoebox.ui.common.CustomVideoView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * System Video Player activity
 */
public class VideoViewerScreenSysPlayerActivity extends ShoeboxBaseActivity
        implements CustomVideoView.VideoCallback {

    /** Wake lock id */
    private static final String wakeLockTag = VideoViewerScreenSysPlayerActivity.class.getSimpleName();

    /** Executor for the controls auto-hide timer. */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    /** Wake lock for device sleep */
    private PowerManager.WakeLock wakeLock;

    /** Video player */
    CustomVideoView videoView;

    /** Flag indicating if video source was configured. */
    private boolean sourceLoaded;

    /** Media controller used to display playback controls. */
    MediaController mediaController;

    /** Current video item. */
    MediaItem videoItem;

    /** Repository provider. */
    ShoeboxApiClient itemRepository;

    /** Task hiding the controls and its scheduled run. */
    private Runnable autoHideTask;
    /**
     * Handle of the pending auto-hide run, shared by scheduleAutoHide, cancelAutoHide and the
     * task, which runs on the scheduler thread.
     */
    private ScheduledFuture<?> autoHideFuture;

    /** Time in milliseconds to resume video playback at. */
    private int resumePosition;

    /** UI controls. */
    private View progressBar;
    private TextView titleView;
    private View playerWrapper;
    /**
     * True while the controls are hidden; set only in hideControls, cleared only by the wrapper
     * click listener, and it stops scheduleAutoHide from arming the timer.
     */
    private boolean controlsHidden;

    /** Toolbar overlay to hide with the toolbar/actionbar */
    View toolbarOverlay;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemRepository = new ShoeboxApiClient(this);

        // UI layout
        setContentView(R.layout.view_videoviewerscreen);
        // The title starts empty; loadVideo sets it to the item's formatted timestamp or a
        // not-connected message.
        View toolbarLayout = AppUtils.createDefaultToolbar(this, AppUtils.getStringRes(this, R.string.empty));
        titleView = ((TextView) toolbarLayout.findViewById(R.id.actionbarTitle));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                AppUtils.getDimensionPx(this, R.dimen.actionbar_text_size_small));
        toolbarOverlay = findViewById(R.id.toolbarOverlay);

        // larger title on tablets
        if (AppUtils.isTablet(this)) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    AppUtils.getDimensionPx(this, R.dimen.actionbar_text_size_small_tablet));
        }

        // current video item
        videoItem = ShoeboxData.getCurrentAlbum();

        // layout
        playerWrapper = findViewById(R.id.videoPlayerWrapper);
        progressBar = findViewById(R.id.videoProgressBar);
        videoView = (CustomVideoView) findViewById(R.id.videoPlayerView);

        // setup fullscreen mode
        playerWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap toggles the controls: when hidden they come back and a new 5 s auto-hide
                // is armed, otherwise they are hidden at once.
                if (controlsHidden) {
                    if (controlsHidden) {
                        controlsHidden = false;
                        playerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                // show the controls back along with the action bar
                                getSupportActionBar().show();
                                toolbarOverlay.setVisibility(View.VISIBLE);
                                // A timeout of 0 keeps the controller visible until hide() is
                                // called by the auto-hide path.
                                mediaController.show(0);
                                videoView.getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            }
                        });
                    }

                    // schedule controls auto-hiding
                    cancelAutoHide();
                    // Cancelling first keeps at most one auto-hide run pending from this path.
                    scheduleAutoHide();
                }
                else {
                    hideControls();
                }
            }
        });

        // video player sub components
        mediaController = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(final KeyEvent event) {
                // Back is handled while the controller has key focus, so it closes the screen
                // instead of only going to the controller.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    finish();
                    return true;
                }

                return super.dispatchKeyEvent(event);
            }
        };
        // The view is given the controller and this activity as its callback, so the onVideo
        // methods below are driven by the view.
        videoView.setMediaController(mediaController);
        videoView.setListener(this);

        // Unlike a state-checking version, this hides the controls unconditionally once the 5 s
        // delay expires.
        autoHideTask = new Runnable() {
            @Override
            public void run() {
                if (autoHideFuture != null) {
                    autoHideFuture.cancel(true);
                }

                // hide both UI controls
                hideControls();
            }
        };

        // screen lock prevention
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired in onResume and released in onPause, so the screen stays bright only while the
        // activity is in the foreground.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, wakeLockTag);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before a MediaPlayer exists there is nothing to resize; onVideoPrepared applies the size
        // itself.
        if (videoView.getMediaPlayer() == null) {
            return;
        }

        // update surface view dimensions when screen rotates
        videoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reapplies the item's display dimensions 150 ms after the configuration change.
                // These are the same values onVideoPrepared uses.
                int displayW = videoItem.getDisplayWidth();
                int displayH = videoItem.getDisplayHeight();

                videoView.setVideoSize(displayW, displayH);
            }
        }, 150);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The saved position is what loadVideo seeks to on the next resume; stopPlayback is then
        // called on the view.
        resumePosition = videoView.getCurrentPosition();
        videoView.stopPlayback();

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the low-profile system UI when coming back with the controls hidden.
        if (controlsHidden) {
            enterLowProfileMode();
        }

        // Prepare video playback
        if (videoItem.hasExif) {
            // Items with hasExif load at once; others first get a blocking getMediaInfo call on a
            // worker thread, which keeps the current item on a null or identical result.
            loadVideo();
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // synchronously load requested media item
                    final MediaItem refreshedItem = itemRepository.getMediaInfo(videoItem.key, videoItem);
                    if (refreshedItem != null && refreshedItem != videoItem) {
                        videoItem = refreshedItem;
                    }

                    // refresh details
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // loadVideo touches views, so it is handed back to the UI thread.
                            loadVideo();
                        }
                    });
                }
            }).start();
        }

        // Acquiring only when not held keeps a single hold across repeated resumes.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending auto-hide run and stops the scheduler thread.
        scheduler.shutdownNow();

        if (videoView != null) {
            // Clearing the listeners and the callback stops the view from calling into this
            // finished activity.
            videoView.setOnErrorListener(null);
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.playerListener.callback = null;

            // media player should be disposed by now - just in case anything is still reffing it
            if (videoView.playerListener.player != null) {
                // The seek listener is removed before the player reference is dropped.
                videoView.playerListener.player.setOnSeekCompleteListener(null);
                videoView.playerListener.player = null;
            }
            videoView.playerListener.player = null;
            videoView = null;
        }
        mediaController = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean rv = super.onPrepareOptionsMenu(menu);

        // disable casting button if any
        MenuItem castButton = menu.findItem(R.id.action_chromecast);
        if (castButton != null) {
            castButton.setVisible(false);
        }
        return rv;
    }

    @Override
    public boolean useCustomFinishTransition() {
        return false;
    }

    @Override
    public boolean useEmptyFinishTransition() {
        return true;
    }

    @Override
    public boolean useCustomFinishTransitionSlideTop() {
        return false;
    }

    /**
     * Each completed seek restarts the 5 s auto-hide countdown.
     */
    @Override
    public final void onVideoSeekComplete() {
        // cancel any previously scheduled auto-hide task
        cancelAutoHide();

        // schedule controls auto-hiding
        scheduleAutoHide();
    }

    @Override
    public final void onVideoPrepared(final MediaPlayer mp) {
        // The item's display dimensions, not the decoder's, decide the view size;
        // onConfigurationChanged reapplies the same values after rotation.
        int displayW = videoItem.getDisplayWidth();
        int displayH = videoItem.getDisplayHeight();

        videoView.setVideoSize(displayW, displayH);

        // The MediaPlayer is pointed at the view's surface holder before playback starts.
        mp.setDisplay(videoView.getHolder());

        // Starting playback and the UI changes are posted to run after the size change above.
        videoView.post(new Runnable() {
            @Override
            public void run() {
                // hide the progress
                progressBar.setVisibility(View.GONE);

                // start the show
                videoView.start();

                // show the UI
                mediaController.show(0);

                // cancel any previously scheduled auto-hide task
                cancelAutoHide();

                // schedule controls auto-hiding
                scheduleAutoHide();
            }
        });
    }

    /**
     * Error callback from the view; both the Close button and cancelling the dialog finish the
     * activity.
     */
    @Override
    public final void onVideoError() {
        // report error
        AppUtils.showAlertDialog(this,
                AppUtils.getStringRes(this, R.string.error_title_general_fail),
                AppUtils.getStringRes(this, R.string.error_text_video_player_fail),
                "Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                },
                null,
                null,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }

    /**
     * Finishing when playback completes means the screen closes at the end of the video.
     */
    @Override
    public final void onVideoCompleted() {
        finish();
    }

    /**
     * Hide navigation and status bars.
     */
    private void enterLowProfileMode() {
        videoView.getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    final void loadVideo() {
        // onDestroy sets videoView to null, so a load that arrives after teardown does nothing.
        if (videoView == null) {
            return;
        }

        // The first call picks the source; later calls come after onPause and restart from
        // resumePosition when the view is not already playing.
        if (!sourceLoaded) {
            // setup video source and player
            String rawSourcePath = videoItem.sourceId;
            String i13Path = videoItem.getVideoStreamUrl();
            titleView.setText(MediaItem.formatDate((long) videoItem.timestamp * 1000L));

            // get best source path
            if (rawSourcePath == null) {
                rawSourcePath = AppUtils.getLocalPhotoPath(this, videoItem);
            }

            // Source order: a local path first, then the stream URL when online; a stream URL
            // while offline only shows not-connected.
            if (rawSourcePath != null) {
                videoView.setVideoPath(rawSourcePath);
            }
            else if (i13Path != null && AppUtils.isOnline(this)) {
                Uri parsedSource = Uri.parse(HttpRequests.serverUrl(i13Path));
                videoView.setVideoURI(parsedSource);
            }
            else if (i13Path != null) {
                titleView.setText(R.string.error_not_connected);
            }

            // Set after any branch above, so later calls always take the resume path.
            sourceLoaded = true;
        }
        else {
            if (!videoView.isPlaying()) {
                videoView.seekTo(resumePosition);
                videoView.start();
            }
        }
    }

    /**
     * Schedule controls auto-hiding after a delay.
     */
    private void scheduleAutoHide() {
        // No timer while hidden; the click listener clears the flag before it reschedules.
        if (controlsHidden) {
            return;
        }

        // The task runs on the scheduler thread, not the UI thread, which is why hideControls
        // posts its view changes.
        autoHideFuture = scheduler.schedule(autoHideTask, 5, TimeUnit.SECONDS);
    }

    /**
     * Cancel auto-hide scheduled task if any.
     */
    private void cancelAutoHide() {
        // Absent or finished futures are left alone, so autoHideFuture may still point at a
        // completed run.
        if (autoHideFuture == null || autoHideFuture.isDone()) {
            return;
        }

        autoHideFuture.cancel(true);
        autoHideFuture = null;
    }

    /**
     * Hide visible controls and enter full screen mode.
     */
    private void hideControls() {
        // The guard makes repeated calls from the timer and from taps harmless.
        if (controlsHidden) {
            return;
        }

        // The flag changes at once on the calling thread, while the views change later on the UI
        // thread through post.
        controlsHidden = true;
        playerWrapper.post(new Runnable() {
            @Override
            public void run() {
                // hide all action bars
                getSupportActionBar().hide();
                toolbarOverlay.setVisibility(View.INVISIBLE);

                // hide controls immediately if needed
                mediaController.hide();
                enterLowProfileMode();
            }
        });
    }
}
