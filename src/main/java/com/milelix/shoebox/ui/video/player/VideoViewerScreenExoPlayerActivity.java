/*
 * Shows one media item full screen and plays it through a player object of type e, created as f,
 * with a TextureView's Surface as the video output. onResume and onSurfaceTextureAvailable both
 * call refreshVideoItem, which runs prepareVideo on the UI thread, either directly or after
 * reloading the item's details on a worker thread. prepareVideo does nothing until a valid Surface
 * exists, builds the player and its two renderer objects once, and attachSurface then hands the
 * Surface over and calls a(true). The player calls back through a(int), a(), a(int, int) and b(),
 * which close the screen on state 5, show an error dialog, size the texture view and reveal the
 * controls. The controlsHidden flag, a 5-second task on a single-thread scheduler and hideControls
 * work together to toggle the toolbar, overlay, media controller and low-profile mode.
 */
package com.milelix.shoebox.ui.video.player;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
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
import com.milelix.shoebox.ui.common.CustomVideoTextureView;
import com.google.android.a.e;
import com.google.android.a.f;
import com.google.android.a.j;
import com.google.android.a.m;
import com.google.android.a.s;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Exo Video Player activity
 */
public class VideoViewerScreenExoPlayerActivity extends ShoeboxBaseActivity
        implements TextureView.SurfaceTextureListener, e.b_2, m.a_2 {

    /** Wake lock id */
    private static final String wakeLockTag = VideoViewerScreenExoPlayerActivity.class.getSimpleName();

    /** Executor for the controls auto-hide timer. */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    /** Wake lock for device sleep */
    private PowerManager.WakeLock wakeLock;

    /** Video player */
    e player;

    /** Video surface texture view. */
    private CustomVideoTextureView videoTextureView;

    /** Video surface. */
    private Surface videoSurface;

    /** Flag indicating if video source was configured. */
    private boolean sourceLoaded;

    /** Media controller used to display playback controls. */
    MediaController mediaController;

    /** Media renderers. */
    private m videoRenderer;
    /**
     * Created with videoRenderer in prepareVideo and passed to the player in a two-element array;
     * both are cleared in onDestroy.
     */
    private j audioRenderer;

    /** Main loop handler to run UI logic on. */
    private Handler mainHandler;

    /** Current video item. */
    private MediaItem videoItem;

    /** Repository provider. */
    private ShoeboxApiClient itemRepository;

    /** Task hiding the controls and its scheduled run. */
    private Runnable autoHideTask;
    /**
     * Handle of the pending auto-hide run; written by scheduleAutoHide, cleared by cancelAutoHide,
     * and touched from both the UI thread and the scheduler thread.
     */
    private ScheduledFuture<?> autoHideFuture;

    /** Time in milliseconds to resume video playback at. */
    private int resumePosition;

    /** UI controls. */
    private View progressBar;
    private TextView titleView;
    View playerWrapper;
    /**
     * True while the toolbar, overlay and controller are hidden; only hideControls sets it and
     * only the wrapper click listener clears it, and while it is true scheduleAutoHide does
     * nothing.
     */
    private boolean controlsHidden;

    /** Toolbar overlay to hide with the toolbar/actionbar */
    View toolbarOverlay;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemRepository = new ShoeboxApiClient(this);
        // Main-looper handler, later passed to the m constructor in prepareVideo.
        mainHandler = new Handler(getMainLooper());

        // UI layout
        setContentView(R.layout.view_videoviewerscreen_exoplayer);
        // The title starts empty; prepareVideo replaces it with the item's formatted timestamp or
        // a not-connected message.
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
        videoTextureView = (CustomVideoTextureView) findViewById(R.id.videoSurfaceView);
        // Registering here makes onSurfaceTextureAvailable the second entry point to
        // refreshVideoItem, because prepareVideo cannot proceed without a Surface.
        videoTextureView.setSurfaceTextureListener(this);

        // setup fullscreen mode
        playerWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap toggles the controls: when hidden they are shown again and a new 5 s
                // auto-hide is armed, otherwise they are hidden at once.
                if (controlsHidden) {
                    if (controlsHidden) {
                        controlsHidden = false;
                        playerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                // The posted runnable can run after onDestroy has cleared these
                                // fields, or before a player exists, so it stops early.
                                if (player == null || mediaController == null) {
                                    return;
                                }

                                // show the controls back along with the action bar
                                getSupportActionBar().show();
                                toolbarOverlay.setVisibility(View.VISIBLE);
                                // A timeout of 0 keeps the controller up until hide() is called,
                                // leaving hiding to the auto-hide timer.
                                mediaController.show(0);
                                playerWrapper.getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            }
                        });
                    }

                    // schedule controls auto-hiding
                    cancelAutoHide();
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
        // The controller positions itself relative to the player wrapper.
        mediaController.setAnchorView(playerWrapper);

        // Runs on the scheduler thread 5 s after scheduleAutoHide; hideControls keeps its view
        // changes for the UI thread via post.
        autoHideTask = new Runnable() {
            @Override
            public void run() {
                if (autoHideFuture != null) {
                    autoHideFuture.cancel(true);
                }

                // hide both UI controls once the player reports state 4, else try again later
                if (player != null && player.a() == 4) {
                    hideControls();
                }
                else {
                    cancelAutoHide();
                    scheduleAutoHide();
                }
            }
        };

        // screen lock prevention
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired in onResume and released in onPause, so the screen is kept bright only while
        // the activity is in the foreground.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, wakeLockTag);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            // Saves e() as the resume position that prepareVideo later passes back through a(int);
            // then a(false) is called on the player.
            resumePosition = (int) player.e();
            player.a(false);
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a current item there is nothing to play, so the screen closes before any
        // videoItem field is read.
        if (videoItem == null) {
            finish();
            return;
        }

        // Reapplies the low-profile system UI when coming back with the controls hidden.
        if (controlsHidden) {
            enterLowProfileMode();
        }

        // Prepare video playback
        refreshVideoItem();

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop the controls auto-hide timer
        scheduler.shutdownNow();

        // cleanup media controller
        if (mediaController != null) {
            mediaController.hide();
            mediaController = null;
        }

        // cleanup video player
        if (player != null) {
            // Same capture as onPause, then b(this) and c() on the player before the reference is
            // dropped; resetting sourceLoaded means a later prepareVideo would build a new player.
            resumePosition = (int) player.e();
            player.a(false);
            player.b(this); 
            player.c();
            player = null;
        }
        sourceLoaded = false;
        videoRenderer = null;
        audioRenderer = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean rv = super.onPrepareOptionsMenu(menu);

        // disable casting button if any
        MenuItem castButton = menu.findItem(R.id.action_chromecast);
        // The menu may or may not contain the cast item, so it is hidden only when found.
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

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface,
                                          final int width,
                                          final int height) {
        // Wraps the texture in a Surface; if onResume already ran, prepareVideo returned early and
        // this call starts the setup.
        videoSurface = new Surface(surface);
        refreshVideoItem();
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        // a(videoRenderer) is called on the player before the Surface is dropped; returning true
        // lets the TextureView release the SurfaceTexture itself.
        if (videoRenderer != null) {
            player.a(videoRenderer);
        }
        videoSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
        // nop - not being used
    }

    /**
     * Player state callback; every value other than 5 is ignored.
     */
    @Override
    public final void a(final int playbackState) {
        // leave the screen on player state 5
        if (playbackState == 5) {
             finish();
        }
    }

    /**
     * Player error callback; both the Close button and cancelling the dialog finish the activity.
     */
    @Override
    public final void a() {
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
     * Copies the reported size and the item's rotation onto the texture view, then requests layout
     * and redraw so the view works from rawWidth and rawHeight.
     */
    @Override
    public final void a(final int width, final int height) {
        // Example: 1920x1080 at rotation 90 gives rawWidth 1080 and rawHeight 1920.
        // Rotation 0 or 180 keeps 1920x1080.
        CustomVideoTextureView textureView = videoTextureView;
        textureView.rotation = videoItem.getRotation();
        textureView.videoWidth = width;
        textureView.videoHeight = height;

        // swap the displayed dimensions for portrait rotations
        if (textureView.rotation != 90 && textureView.rotation != 270) {
            textureView.rawWidth = textureView.videoWidth;
            textureView.rawHeight = textureView.videoHeight;
        }
        else {
            textureView.rawWidth = textureView.videoHeight;
            textureView.rawHeight = textureView.videoWidth;
        }
        textureView.requestLayout();
        textureView.invalidate();
    }

    /**
     * Player callback that replaces the loading spinner with the controller and restarts the 5 s
     * auto-hide.
     */
    @Override
    public final void b() {
        // hide the progress
        progressBar.setVisibility(View.GONE);

        // show the UI
        mediaController.show(0);

        // cancel any previously scheduled auto-hide task
        cancelAutoHide();

        // schedule controls auto-hiding
        scheduleAutoHide();
    }

    /**
     * Prepare video playback
     */
    private void prepareVideo() {
        // Reached from refreshVideoItem by either entry point; without a valid Surface it returns
        // and relies on the other entry point to call again.
        if (videoSurface == null || !videoSurface.isValid()) {
            return;
        }

        // The first successful call builds the player; later calls, such as after onPause, only
        // pass resumePosition through a(int) and reattach the Surface.
        if (!sourceLoaded) {
            // setup video source and player
            Uri sourceUri = null;
            String rawSourcePath = videoItem.sourceId;
            String i13Path = videoItem.getVideoStreamUrl();
            // Without a sourceId, the item's local path is tried instead.
            if (rawSourcePath == null) {
                rawSourcePath = AppUtils.getLocalPhotoPath(this, videoItem);
            }

            // The cast to long comes before multiplying by 1000, so a value like 1,600,000,000
            // becomes 1,600,000,000,000 instead of overflowing int.
            titleView.setText(MediaItem.formatDate((long) videoItem.timestamp * 1000L));

            // get best source path
            if (rawSourcePath != null) {
                // Source order: a local path first, then the stream URL when online; a stream URL
                // while offline shows not-connected and stops without building a player.
                sourceUri = Uri.parse(rawSourcePath);
            }
            else if (i13Path != null && AppUtils.isOnline(this)) {
                sourceUri = Uri.parse(HttpRequests.serverUrl(i13Path));
            }
            else if (i13Path != null) {
                titleView.setText(R.string.error_not_connected);
                return;
            }

            // Both values passed to f scale with duration, one fifth of it in ms but at least
            // 4000: 60 s gives max(4000, 12000) = 12000 and 24000, while 10 s gives 4000 and 8000.
            int minBufferMs = Math.max(4000, videoItem.getDurationSeconds() * 1000 / 5);
            int maxBufferMs = 2 * minBufferMs;
            player = new f(minBufferMs, maxBufferMs);
            player.a(this);
            // resumePosition is 0 on the first load and holds the value saved by onPause
            // afterwards.
            player.a(resumePosition);
            mediaController.setMediaPlayer(new com.google.android.a.b.c(player));
            mediaController.setEnabled(true);

            // setup renderers
            com.google.android.a.h videoDataSource = new com.google.android.a.h(this,
                    sourceUri, true);
            com.google.android.a.h audioDataSource = new com.google.android.a.h(this,
                    sourceUri, false);
            videoRenderer = new m(videoDataSource, mainHandler, this);
            audioRenderer = new j(audioDataSource);

            player.a(new s[] { videoRenderer, audioRenderer });

            // setup video
            attachSurface();

            // Set only after the player is built, so any early return above leaves setup to be
            // retried on the next call.
            sourceLoaded = true;
        }
        else {
            player.a(resumePosition);
            attachSurface();
        }
    }

    /**
     * Attach the surface to the media player once it's available. Also start playback.
     */
    private void attachSurface() {
        // Needs both the object made in prepareVideo and a valid Surface, so it does nothing until
        // both exist.
        if (videoRenderer == null || videoSurface == null || !videoSurface.isValid()) {
            return;
        }

        player.a(videoRenderer, videoSurface);
        player.a(true);
    }

    /**
     * Refresh video details.
     */
    private void refreshVideoItem() {
        // The spinner is shown for every load and hidden again in b().
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Items with hasExif go straight to prepareVideo; others are first refreshed from the API
        // on a worker thread.
        if (videoItem.hasExif) {
            prepareVideo();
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
                            prepareVideo();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Hide navigation and status bars.
     */
    private void enterLowProfileMode() {
        playerWrapper.getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Schedule controls auto-hiding after a delay.
     */
    private void scheduleAutoHide() {
        // No timer while hidden; the click listener clears the flag before it reschedules.
        if (controlsHidden) {
            return;
        }

        // The task runs on the scheduler thread, not the UI thread.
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
                // The posted work may run after onDestroy has cleared these fields, or before a
                // player exists, so it stops early.
                if (player == null || mediaController == null) {
                    return;
                }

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
