/*
 * Runs the last setup screen: a three-row checklist whose first row holds a radial progress wheel
 * and status text, plus an explore button that unlocks once enough photos are synced. onCreate
 * builds the list adapter and a ProgressHandler on the main looper, binds to the sync service with
 * that handler as the reply target, and asks for status after 3 s. The adapter builds the wheel
 * views inside the first row and hands them to the handler 950 ms later; until then handleMessage
 * drops every status message. Each status message updates counts, text, wheel and buttons, account
 * callbacks redraw the checkmarks, and onDestroy stops the handler's timers and unbinds the
 * service.
 */
package com.milelix.shoebox.ui.setup;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.SocialConnections;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.sync.queue.UploadStatus;
import com.milelix.shoebox.sync.queue.UploadStatusStore;
import com.milelix.shoebox.ui.common.CustomTextView;
import com.milelix.shoebox.ui.common.RadialProgressView;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.video.transcoder.CodecSet;

/**
 * The click listeners here and in the adapter read the handler's photoCount, uploadedCount,
 * errorCount and syncFinished to decide whether leaving is allowed and which message to show.
 */
public class CongratsScreenSetupActivity extends ShoeboxBaseActivity {
    private DataManager accountManager;
    private TaskListAdapter taskAdapter;
    ListView taskListView;
    /**
     * Set to null in onDestroy; the adapter's delayed view handover checks for that before
     * assigning views.
     */
    ProgressHandler progressHandler;
    /**
     * Returned by bindWithReplyTo and used for the delayed status request and, in onDestroy, for
     * requestStop and unbinding.
     */
    private ServiceConnection syncConnection;
    /**
     * False only until the first onResume, which directly follows onCreate, so that first pass
     * skips the list refresh.
     */
    private boolean resumed;
    /**
     * Set by both the on-screen back button and system back; it makes finish() open the
     * get-started screen before closing.
     */
    private boolean backPressed;
    /**
     * Tags set on the wheel and status text built in getView, so the handover runnable can find
     * them again with findViewWithTag.
     */
    String progressWheelTag = "ProgressWheelView";
    String statusTextTag = "StatusTextView";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_setupscreen_congrats);
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.congratsSetupView));
        this.accountManager = DataManager.getInstance(this);
        // Registers this activity for the account callbacks handled below; onDestroy removes it
        // again.
        this.accountManager.addListener(this);
        // The active container is what the handler reveals when exploring is allowed, and the
        // inactive one is hidden at the same moment by showProgressView.
        View progressContainer = findViewById(R.id.exploreBtnActive);
        View statusContainer = findViewById(R.id.exploreBtnInactive);
        this.taskAdapter = new TaskListAdapter(this);
        this.taskListView = (ListView) findViewById(R.id.taskListView);
        this.taskListView.setDividerHeight(0);
        this.taskListView.setAdapter(this.taskAdapter);
        // The adapter also handles row taps, so it is both data source and click listener.
        this.taskListView.setOnItemClickListener(this.taskAdapter);
        // The handler gets the list and both button containers now, but its wheel and text fields
        // stay null until getView's delayed handover fills them.
        this.progressHandler = new ProgressHandler(this, Looper.getMainLooper(), this.taskListView, progressContainer, statusContainer);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CongratsScreenSetupActivity.this.backPressed = true;
                CongratsScreenSetupActivity.this.finish();
            }
        });
        // Checks again before leaving: it passes when syncFinished is set or when photoCount has
        // reached the configured minimum. With a minimum of 100, photoCount 80 and sync still
        // running, the tap does nothing.
        TouchFeedback.setOnClickWithFeedback(progressContainer, R.color.button_green_background, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int minPhotos = AppUtils.getInteger(CongratsScreenSetupActivity.this, R.integer.setupscreen_congratulations_min_photos_to_sync);
                int totalCount = CongratsScreenSetupActivity.this.progressHandler.photoCount;
                int uploadedCount = CongratsScreenSetupActivity.this.progressHandler.uploadedCount;
                if (CongratsScreenSetupActivity.this.progressHandler.syncFinished || totalCount >= minPhotos) {
                    CongratsScreenSetupActivity.this.sendAnalyticsEvent("Lifecycle", "Leave Upload View", "Leave Upload View", totalCount);
                    // Leaving is allowed on count alone, so initial sync is marked complete here
                    // as well as in the handler's done paths.
                    ShoeboxSyncService.completeInitialSync(CongratsScreenSetupActivity.this);
                    // Seeds the page limit from uploadedCount only when none is set: a limit of 0
                    // with uploadedCount 20 stores 20, while an existing limit of 50 is kept.
                    // handleMessage adds this same limit into photoCount.
                    if (ShoeboxData.getPageLimit() <= 0 && uploadedCount > 0) {
                        ShoeboxData.setPageLimit(uploadedCount, false);
                    }
                    // Video beta is switched on only when an AVC encoder exists, the flag is not
                    // already set and the codec set is not the Samsung one.
                    if (VideoUtils.isAvcEncoderAvailable() && !AppUtils.isVideoBeta(CongratsScreenSetupActivity.this) && !CodecSet.isSamsung()) {
                        AppUtils.setVideoBeta(CongratsScreenSetupActivity.this, true);
                    }
                    Intent intent = new Intent(CongratsScreenSetupActivity.this, HomeScreenActivity.class);
                    intent.putExtra("hideSplashLogo", true);
                    CongratsScreenSetupActivity.this.startActivityWithSlideLeftAnimation(intent);
                    CongratsScreenSetupActivity.this.finish();
                }
            }
        });
        // Explains why exploring is still locked. After sync finishes it only points at the
        // explore button; otherwise the shown minimum is capped by uploadedCount, so a configured
        // 100 with 20 pending gives 20.
        TouchFeedback.setOnClickWithFeedback(statusContainer, R.color.button_disabled, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (CongratsScreenSetupActivity.this.progressHandler.syncFinished) {
                    AppUtils.showAlertDialog(CongratsScreenSetupActivity.this, "Start Exploring", "Tap 'Explore Your Collection' to start exploring!").show();
                    return;
                }
                int minPhotos = Math.min(AppUtils.getInteger(CongratsScreenSetupActivity.this, R.integer.setupscreen_congratulations_min_photos_to_sync), CongratsScreenSetupActivity.this.progressHandler.uploadedCount);
                int errorCount = CongratsScreenSetupActivity.this.progressHandler.errorCount;
                int totalCount = CongratsScreenSetupActivity.this.progressHandler.photoCount;
                // The chosen suffix becomes the format argument of the dialog message string
                // below.
                String errorMessage = false && errorCount > 0 ? "\n\nDon't worry - all photos with sync errors will be automatically retried the next time you open Shoebox." : !CongratsScreenSetupActivity.isUserVerified() ? "\n\nBackup photos from your computer to start exploring sooner!" : totalCount >= minPhotos ? "\n\nTap 'Explore Your Collection' to start exploring!" : "\n\nYou may start exploring after " + minPhotos + " photos are backed up.";
                AppUtils.showAlertDialog(CongratsScreenSetupActivity.this, AppUtils.getStringRes(CongratsScreenSetupActivity.this, R.string.setupscreen_congratulations_progress_explore_dialog_title), CongratsScreenSetupActivity.this.getResources().getString(R.string.setupscreen_congrats_progress_explore_dialog_message, errorMessage)).show();
            }
        });
        // The Messenger wraps progressHandler, so the service's replies arrive as handleMessage
        // calls on the main thread.
        this.syncConnection = ShoeboxSyncService.bindWithReplyTo(this, new Messenger(this.progressHandler));
        // handleMessage ignores messages until the wheel and text are handed over, 950 ms after
        // the first row is built; this request is sent 3 s after creation, later than that
        // handover.
        this.taskListView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ShoeboxSyncService.requestStatus(CongratsScreenSetupActivity.this.syncConnection);
            }
        }, 3000L);
        // Loads subscription info only when none is cached, so isUserVerified has data;
        // onUserInfoUpdate redraws the list once it reports a verified user.
        if (ShoeboxData.getSubscriptionInfo() == null) {
            this.accountManager.refreshUserInfo(false);
        }
        if (ShoeboxData.getPlatforms() == null) {
            this.accountManager.refreshConnectedServices();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes, such as returning from a screen opened by a task row, redraw the
        // checkmarks that may have changed there.
        if (!this.resumed) {
            this.resumed = true;
        } else {
            refreshTaskList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order for the handler: destroyed keeps the pending done step from touching the
        // buttons, the ticker and queued code-4 messages are removed, and clearing the field makes
        // the adapter's handover skip.
        if (this.accountManager != null) {
            this.accountManager.removeListener(this);
        }
        if (this.progressHandler != null) {
            this.progressHandler.destroyed = true;
            if (this.progressHandler.progressWheel != null) {
                this.progressHandler.progressWheel.removeCallbacks(this.progressHandler.progressTicker);
            }
            this.progressHandler.removeMessages(4);
            this.progressHandler = null;
        }
        if (this.syncConnection != null) {
            // Asks the service to stop over the connection before unbinding, then clears the field
            // so nothing uses it afterwards.
            ShoeboxSyncService.requestStop(this.syncConnection);
            unbindService(this.syncConnection);
            this.syncConnection = null;
        }
    }

    @Override
    public void onUserInfoUpdate(UserQuota userQuota) {
        super.onUserInfoUpdate(userQuota);
        if (isUserVerified()) {
            refreshTaskList();
        }
    }

    @Override
    public void onServiceConnected(SocialConnections.SocialProvider provider, boolean syncing) {
        super.onServiceConnected(provider, syncing);
        if (provider == SocialConnections.SocialProvider.FACEBOOK) {
            SocialConnections platforms = ShoeboxData.getPlatforms();
            boolean connected = platforms != null && platforms.isConnected(SocialConnections.SocialProvider.FACEBOOK);
            if (connected) {
                refreshTaskList();
            }
        }
    }

    @Override
    public void onBackPressed() {
        this.backPressed = true;
        super.onBackPressed();
    }

    @Override
    public void finish() {
        if (!this.backPressed) {
            super.finish();
            return;
        }
        try {
            startActivityWithSlideRightAnimation(new Intent(this, GetStartedScreenSetupActivity.class));
        } finally {
            super.finish();
        }
    }

    /**
     * With no cached subscription info the user counts as unverified, so row 1 stays unchecked
     * until the info arrives.
     */
    private static boolean isUserVerified() {
        UserQuota quota = ShoeboxData.getSubscriptionInfo();
        return quota != null && quota.syncEnabled;
    }

    /**
     * Posting to the list's queue runs notifyDataSetChanged on the UI thread, whichever thread the
     * account callback arrives on.
     */
    private void refreshTaskList() {
        this.taskListView.post(new Runnable() {
            @Override
            public final void run() {
                CongratsScreenSetupActivity.this.taskAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Turns sync-service status messages into wheel, text and button changes on the main thread.
     * Three runnables move the wheel: progressTicker creeps it forward while idle between reports,
     * progressAnimator eases it to the reported byte count, and a one-off done step finishes
     * setup. The activity sets progressWheel and statusText through the adapter and destroyed
     * through onDestroy.
     */
    static final class ProgressHandler extends Handler {
        /**
         * Becomes true once GCM registration is reported; until then each wheel restart with a
         * nonzero photoCount checks again.
         */
        boolean syncPermitted;
        TextView statusText;
        int errorCount;
        private boolean statusShown;
        boolean syncFinished;
        Context context;
        /**
         * Read once here; the explore button is revealed when photoCount reaches it.
         */
        int minPhotosToSync;
        /**
         * Set by animateProgress when a photo's sent bytes equal its total; while set,
         * animateProgress does nothing until a wheel restart clears it.
         */
        boolean progressComplete;
        /**
         * The page limit (0 if negative) plus the current photo count computed in handleMessage.
         */
        int photoCount;
        View progressContainer;
        /**
         * Holds the progressCount seen at the last wheel restart, compared on later messages to
         * detect a different photo.
         */
        int lastShownErrorCount;
        private ListView listView;
        /**
         * Guards the 750 ms done step so it is scheduled once.
         */
        private boolean doneAnimationStarted;
        RadialProgressView progressWheel;
        /**
         * Copied from status.pending on every status message.
         */
        int uploadedCount;
        private View statusContainer;
        boolean destroyed;
        private int warningTextColor;
        private int normalTextColor;
        /**
         * True while the ticker is not posted; the start and stop methods use it so the
         * self-reposting ticker never runs as two copies.
         */
        private boolean progressIdle;
        private Runnable progressTicker;
        Runnable progressAnimator;

        public ProgressHandler(Context context, Looper looper, ListView listView, View progressContainer, View statusContainer) {
            super(looper);
            this.context = context;
            this.listView = listView;
            this.progressContainer = progressContainer;
            this.statusContainer = statusContainer;
            this.minPhotosToSync = AppUtils.getInteger(this.context, R.integer.setupscreen_congratulations_min_photos_to_sync);
            this.normalTextColor = AppUtils.getColor(this.context, R.color.setupscreen_congrats_progress_text);
            this.warningTextColor = AppUtils.getColor(this.context, R.color.setupscreen_congrats_progress_text_warning);
            this.progressIdle = true;
            // Keeps the wheel creeping forward while an upload is running
            this.progressTicker = new Runnable() {
                @Override
                public void run() {
                    long currentProgress = ProgressHandler.this.progressWheel.getCurrentValue();
                    long progressMax = ProgressHandler.this.progressWheel.getMaximumValue();
                    // A zero maximum would divide by zero below, so the ticker just stops without
                    // reposting.
                    if (progressMax <= 0) {
                        return;
                    }
                    // Adds 512 per 16 ms frame while below 95 percent. With a maximum of 10000,
                    // 9000 is 90 percent and becomes 9512; 9512 is 95 percent after integer
                    // division, so the next run takes the branch below.
                    if ((currentProgress * 100) / progressMax < 95) {
                        ProgressHandler.this.progressWheel.setCurrentValue(currentProgress + 512);
                        ProgressHandler.this.progressWheel.postDelayed(this, 16L);
                        return;
                    }
                    // From 95 percent it adds 16 once and stops reposting, leaving the wheel just
                    // short of full until the next report.
                    ProgressHandler.this.progressWheel.setCurrentValue(currentProgress + 16);
                }
            };
        }

        @Override
        public final void handleMessage(Message msg) {
            // Messages are dropped while the views are not yet handed over and after the done step
            // clears context.
            if (this.context != null && this.progressWheel != null && this.statusText != null) {
                // Upload status update sent by the sync service
                if (msg.what == 4) {
                    try {
                        Bundle data = msg.getData();
                        String photoPath = data.getString("com.milelix.shoebox.CurrentPhotoPath");
                        long sentBytes = data.getLong("com.milelix.shoebox.CurrentPhotoSentBytes");
                        long totalBytes = data.getLong("com.milelix.shoebox.CurrentPhotoTotalBytes");
                        // A null array skips the message entirely; the counters keep their
                        // previous values.
                        int[] statusData = AppUtils.getIntArraySafe(data, "com.milelix.shoebox.UploadStatusData");
                        if (statusData != null) {
                            // The five ints go to UploadStatus in array order; its state, sent,
                            // total, pending and errors fields are read below.
                            UploadStatus status = new UploadStatus(statusData[0], statusData[1], statusData[2], statusData[3], statusData[4], photoPath, sentBytes, totalBytes);
                            UploadStatusStore.UploadState state = UploadStatusStore.UploadState.fromCode(status.state);
                            String title = UploadStatusStore.getStatusTitle(this.context, status);
                            // Example: total 50, pending 20, sent 5 gives currentCount 35 and
                            // remainingCount 15, so the uploading title gets 35 and 50.
                            int currentCount = status.sent + (status.total - status.pending);
                            int remainingCount = status.pending - status.sent;
                            this.uploadedCount = status.pending;
                            // With a page limit of 10 and currentCount 35, photoCount is 45; a
                            // limit of -1 counts as 0, giving 35.
                            this.photoCount = Math.max(ShoeboxData.getPageLimit(), 0) + currentCount;
                            this.errorCount = status.errors;
                            Resources resources = this.context.getResources();
                            boolean warning;
                            boolean done;
                            switch (state) {
                                case LOADING_PHOTOS:
                                    stopProgressTicker();
                                    // Both counts at zero means nothing to upload, so sync is
                                    // finished at once and the explore button is shown, though
                                    // done stays false.
                                    if (currentCount == 0 && remainingCount == 0) {
                                        showProgressView();
                                        title = resources.getString(R.string.upload_status_title_done_no_update);
                                        ShoeboxSyncService.completeInitialSync(this.context);
                                        this.syncFinished = true;
                                    }
                                    warning = false;
                                    done = false;
                                    break;
                                case DONE_NEW_PHOTOS:
                                case DONE_NEW_PREVIEWS:
                                case DONE_NO_MEDIA:
                                case DONE_NO_UPDATE:
                                    stopProgressTicker();
                                    // Done states show the full total as the count and use the
                                    // done title.
                                    currentCount = status.total;
                                    title = resources.getString(R.string.upload_status_title_done_no_update);
                                    warning = false;
                                    done = true;
                                    break;
                                case STOPPED_PHOTOS:
                                // Stopped states use the warning colour and count as done, which
                                // still schedules the done step, but showComplete stays false, so
                                // the wheel is not set to 99.
                                case STOPPED_BATTERY:
                                case STOPPED_COVERAGE:
                                case STOPPED_WIFI:
                                    stopProgressTicker();
                                    warning = true;
                                    done = true;
                                    break;
                                case UPLOADING_PHOTOS:
                                case UPLOADING_PREVIEWS:
                                    // Starts the ticker so the wheel moves between byte reports.
                                    startProgressTicker();
                                    title = resources.getString(R.string.setupscreen_congrats_sync_progress_text,
                                            Integer.valueOf(currentCount), Integer.valueOf(remainingCount + currentCount));
                                    if (this.errorCount > 0) {
                                        // The suffix reads " (1 error)" for one error and " (3
                                        // errors)" for three.
                                        String errorLabel = this.errorCount == 1 ? "error" : "errors";
                                        title = title + " (" + this.errorCount + " " + errorLabel + ")";
                                    }
                                    warning = false;
                                    done = false;
                                    break;
                                default:
                                    stopProgressTicker();
                                    warning = false;
                                    done = false;
                                    break;
                            }
                            // Values are copied to finals because the runnable posted to the wheel
                            // runs later and must see this message's figures.
                            final String statusTitle = title;
                            final int textColor = warning ? this.warningTextColor : this.normalTextColor;
                            final boolean showComplete = done && !warning;
                            final int progressCount = currentCount;
                            final long currentSentBytes = sentBytes;
                            final long currentTotalBytes = totalBytes;
                            final int syncedCount = this.photoCount;
                            this.progressWheel.post(new Runnable() {
                                @Override
                                public final void run() {
                                    ProgressHandler.this.statusText.setText(statusTitle);
                                    ProgressHandler.this.statusText.setTextColor(textColor);
                                    if (showComplete) {
                                        // A completed sync shows 99 of 100 on the wheel.
                                        ProgressHandler.this.progressWheel.setMaxValue(100L);
                                        ProgressHandler.this.progressWheel.setCurrentValue(99L);
                                    } else if (ProgressHandler.this.progressComplete && (ProgressHandler.this.lastShownErrorCount != progressCount || currentSentBytes == 0L)) {
                                        // A new photo started uploading, restart the wheel
                                        ProgressHandler.this.progressComplete = false;
                                        // A later restart needs progressComplete set again and
                                        // either a count different from this one or zero sent
                                        // bytes.
                                        ProgressHandler.this.lastShownErrorCount = progressCount;
                                        ProgressHandler.this.progressWheel.setCurrentValue(0L);
                                        // Checks GCM registration once photos exist, registering
                                        // if needed; a failure is logged and retried on the next
                                        // restart.
                                        if (!ProgressHandler.this.syncPermitted && ProgressHandler.this.photoCount != 0) {
                                            try {
                                                ProgressHandler.this.syncPermitted = AppUtils.isGcmRegistered(ProgressHandler.this.context);
                                                if (!ProgressHandler.this.syncPermitted) {
                                                    AppUtils.registerGcmIfNeeded(ProgressHandler.this.context);
                                                }
                                            } catch (Exception e) {
                                                AppUtils.logException(e);
                                            }
                                        }
                                        // A zero total keeps the previous maximum.
                                        if (currentTotalBytes > 0L) {
                                            ProgressHandler.this.progressWheel.setMaxValue(currentTotalBytes);
                                        }
                                    } else {
                                        // Any other report eases the wheel toward the sent byte
                                        // count.
                                        ProgressHandler.this.animateProgress(currentSentBytes, currentTotalBytes);
                                    }
                                    // The explore button unlocks by count alone once photoCount
                                    // reaches the minimum, even before sync is done.
                                    if (syncedCount >= ProgressHandler.this.minPhotosToSync && ProgressHandler.this.progressContainer.getVisibility() != View.VISIBLE) {
                                        ProgressHandler.this.showProgressView();
                                    }
                                }
                            });
                            // Runs once, 750 ms after the first done or stopped status.
                            if (!this.doneAnimationStarted && done) {
                                this.doneAnimationStarted = done;
                                this.listView.postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Marks initial sync complete and sets syncFinished, which
                                        // the click listeners read.
                                        ShoeboxSyncService.completeInitialSync(ProgressHandler.this.context);
                                        ProgressHandler.this.syncFinished = true;
                                        if (VideoUtils.hasPendingVideos(ProgressHandler.this.context)) {
                                            AppUtils.setSyncNotificationState(ProgressHandler.this.context, 1);
                                        }
                                        // After onDestroy the buttons are left alone.
                                        if (!ProgressHandler.this.destroyed) {
                                            ProgressHandler.this.showProgressView();
                                        }
                                        // With context null, the guard at the top of handleMessage
                                        // drops every later message.
                                        ProgressHandler.this.context = null;
                                    }
                                }, 750L);
                            }
                            this.statusShown = true;
                        }
                    } catch (IllegalArgumentException e) {
                        // An IllegalArgumentException anywhere in parsing or updating is logged
                        // and that message is skipped.
                        AppUtils.logException(e);
                    }
                }
            }
        }

        public final void showProgressView() {
            // The inactive container becomes INVISIBLE rather than GONE, so it keeps its layout
            // space; the checks skip redundant visibility changes.
            if (this.progressContainer.getVisibility() != View.VISIBLE) {
                this.progressContainer.setVisibility(View.VISIBLE);
            }
            if (this.statusContainer.getVisibility() != View.INVISIBLE) {
                this.statusContainer.setVisibility(View.INVISIBLE);
            }
        }

        final void stopProgressTicker() {
            // Removing the callback cancels a queued ticker run; the flag lets startProgressTicker
            // post it again.
            if (!this.progressIdle) {
                this.progressWheel.removeCallbacks(this.progressTicker);
                this.progressIdle = true;
            }
        }

        final void startProgressTicker() {
            // Posts only when idle, so repeated uploading messages do not start extra ticker
            // copies.
            if (this.progressIdle) {
                this.progressWheel.post(this.progressTicker);
                this.progressIdle = false;
            }
        }

        // Animates the wheel up to the sent byte count in 16 ms steps
        private void animateProgress(final long sentBytes, long totalBytes) {
            // Inert once the photo is complete; a restart in handleMessage clears
            // progressComplete.
            if (!this.progressComplete) {
                // A photo counts as complete only when some bytes were sent and they equal the
                // total.
                if (sentBytes > 0L && sentBytes == totalBytes) {
                    this.progressComplete = true;
                }
                if (this.progressWheel.getMaximumValue() != totalBytes) {
                    this.progressWheel.setMaxValue(totalBytes);
                }
                long currentValue = this.progressWheel.getCurrentValue();
                // If the ticker already moved past the sent count, nothing changes and the ticker
                // keeps running.
                if (sentBytes > currentValue) {
                    stopProgressTicker();
                    // Integer division gives 156 frames normally and 18 once the photo is
                    // complete.
                    long frameCount = (this.progressComplete ? 300L : 2500L) / 16L;
                    long remaining = sentBytes - currentValue;
                    // Rounds the step up: 1000 bytes over 156 frames is 6 remainder 64, so the
                    // step is 7; over 18 frames it is 55 remainder 10, so 56.
                    final long step = remaining / frameCount + (remaining % frameCount <= 0L ? 0 : 1);
                    // A previous animator is cancelled so two animators do not both add steps.
                    if (this.progressAnimator != null) {
                        this.progressWheel.removeCallbacks(this.progressAnimator);
                    }
                    this.progressAnimator = new Runnable() {
                        @Override
                        public final void run() {
                            // Clamped so the last step lands exactly on the sent count.
                            long value = Math.min(sentBytes, ProgressHandler.this.progressWheel.getCurrentValue() + step);
                            ProgressHandler.this.progressWheel.setCurrentValue(value);
                            if (value < sentBytes) {
                                ProgressHandler.this.progressWheel.postDelayed(this, 16L);
                                return;
                            }
                            // Once the target is reached, the ticker resumes unless the photo is
                            // complete.
                            if (!ProgressHandler.this.progressComplete) {
                                ProgressHandler.this.startProgressTicker();
                            }
                        }
                    };
                    this.progressWheel.post(this.progressAnimator);
                }
            }
        }
    }

    /**
     * Three fixed rows, each with its own view type, so a recycled view for a row always comes
     * from that same row.
     */
    final class TaskListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private final int viewTypeCount = 3;
        private final int firstTaskType = 0;
        private final int secondTaskType = 1;
        private final int thirdTaskType = 2;
        private LayoutInflater inflater;

        public TaskListAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        @Override
        public final int getCount() {
            return 3;
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getViewTypeCount() {
            return 3;
        }

        /**
         * With the type equal to the position, row 0's recycled view always already holds its
         * wheel.
         */
        @Override
        public final int getItemViewType(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View statusView;
            if (convertView == null) {
                statusView = this.inflater.inflate(R.layout.item_setup_congrats_task_list_entry, null);
            } else {
                statusView = convertView;
            }
            LinearLayout container = (LinearLayout) statusView.findViewById(R.id.taskEntryContainer);
            ImageView icon = (ImageView) statusView.findViewById(R.id.taskEntryIcon);
            TextView title = (TextView) statusView.findViewById(R.id.taskEntryTitle);
            boolean checked = false;
            // Row 0 is always checked, row 1 follows isUserVerified and row 2 the invite-sent
            // flag.
            switch (position) {
                case 0:
                    checked = true;
                    break;
                case 1:
                    checked = CongratsScreenSetupActivity.isUserVerified();
                    break;
                case 2:
                    checked = ShoeboxData.isInviteSent();
                    break;
            }
            int iconRes = checked ? R.drawable.ic_setup_checkmark : R.drawable.ic_setup_checkmark_empty;
            String titleText = null;
            switch (position) {
                case 0:
                    titleText = "Backing up camera photos";
                    break;
                case 1:
                    titleText = "Backup photos from your computer";
                    break;
                case 2:
                    titleText = "Tell friends about Shoebox";
                    break;
            }
            icon.setImageDrawable(CongratsScreenSetupActivity.this.getResources().getDrawable(iconRes));
            title.setText(titleText);
            // Only a freshly inflated row 0 gets the wheel, so a recycled row 0 never gets a
            // second one.
            if (convertView == null && position == 0) {
                Context context = container.getContext();
                int progressWheelSize = AppUtils.getDimensionPx(context, R.dimen.setupscreen_congrats_progress_wheel_size);
                int progressWheelStartAngle = AppUtils.getInteger(context, R.integer.setupscreen_congratulations_progress_wheel_start_angle);
                int progressWheelRadius = AppUtils.getInteger(context, R.integer.setupscreen_congratulations_progress_wheel_radius);
                int progressMarginTop = AppUtils.getDimensionPx(context, R.dimen.setupscreen_congrats_progress_margin_top);
                int progressTextMarginLeft = AppUtils.getDimensionPx(context, R.dimen.setupscreen_congrats_progress_text_margin_left);
                int progressTextSize = AppUtils.getDimensionPx(context, R.dimen.setupscreen_congrats_progress_text_size);
                int progressWheelGradientStartColor = AppUtils.getColor(context, R.color.setupscreen_congratulations_progress_wheel_gradient_start);
                int progressWheelGradientEndColor = AppUtils.getColor(context, R.color.setupscreen_congratulations_progress_wheel_gradient_end);
                int progressWheelTrackColor = AppUtils.getColor(context, R.color.setupscreen_congratulations_progress_wheel_track);
                int progressWheelBackgroundColor = AppUtils.getColor(context, R.color.setupscreen_congratulations_progress_wheel_background);
                // The half size uses integer division before the float conversion, so a size of
                // 101 gives 50.
                float centerX = progressWheelSize / 2;
                float centerY = progressWheelSize / 2;
                SweepGradient gradient = new SweepGradient(centerX, centerY, new int[]{progressWheelGradientStartColor, progressWheelGradientEndColor}, null);
                Matrix matrix = new Matrix();
                gradient.getLocalMatrix(matrix);
                // Moves the gradient centre to the origin, rotates by the start angle and moves it
                // back, so the colour sweep begins at the wheel's start angle.
                matrix.postTranslate(-(progressWheelSize / 2), -(progressWheelSize / 2));
                matrix.postRotate(progressWheelStartAngle);
                matrix.postTranslate(centerX, centerY);
                gradient.setLocalMatrix(matrix);
                RadialProgressView progressWheel = new RadialProgressView(context, gradient, progressWheelSize, progressWheelSize, progressWheelRadius, progressWheelStartAngle, progressWheelBackgroundColor, progressWheelTrackColor);
                progressWheel.setTag(CongratsScreenSetupActivity.this.progressWheelTag);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout layoutContainer = new LinearLayout(context);
                layoutContainer.setOrientation(LinearLayout.HORIZONTAL);
                layout.setMargins(0, progressMarginTop, 0, 0);
                layoutContainer.setLayoutParams(layout);
                CustomTextView statusText = new CustomTextView(CongratsScreenSetupActivity.this);
                statusText.setTag(CongratsScreenSetupActivity.this.statusTextTag);
                statusText.setGravity(Gravity.CENTER_VERTICAL);
                statusText.setPadding(progressTextMarginLeft, 0, 0, 0);
                statusText.setText(AppUtils.getStringRes(context, R.string.setupscreen_congrats_progress_loading_text));
                statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, progressTextSize);
                layoutContainer.addView(progressWheel);
                layoutContainer.addView(statusText);
                container.addView(layoutContainer);
                // Hand the created views to the progress handler once the list is laid out
                CongratsScreenSetupActivity.this.taskListView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (CongratsScreenSetupActivity.this.taskListView.getCount() == 0) {
                            return;
                        }
                        // Takes the list's first child as row 0 and finds the views by tag; an
                        // empty list or missing child skips the handover.
                        ViewGroup taskEntry = (ViewGroup) CongratsScreenSetupActivity.this.taskListView.getChildAt(0);
                        if (taskEntry == null) {
                            return;
                        }
                        RadialProgressView progressWheelView = (RadialProgressView) taskEntry.findViewWithTag(CongratsScreenSetupActivity.this.progressWheelTag);
                        TextView statusTextView = (TextView) taskEntry.findViewWithTag(CongratsScreenSetupActivity.this.statusTextTag);
                        // After onDestroy the field is null and the views are not assigned.
                        if (CongratsScreenSetupActivity.this.progressHandler != null) {
                            ProgressHandler progressHandler = CongratsScreenSetupActivity.this.progressHandler;
                            progressHandler.progressWheel = progressWheelView;
                            progressHandler.statusText = statusTextView;
                        }
                    }
                }, 950L);
            }
            return statusView;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent setupScreenIntent = null;
            // Row 0 shows the same explanation dialog as the inactive explore container.
            if (position == 0) {
                if (CongratsScreenSetupActivity.this.progressHandler.syncFinished) {
                    AppUtils.showAlertDialog(CongratsScreenSetupActivity.this, "Start Exploring", "Tap 'Explore Your Collection' to start exploring!").show();
                    return;
                }
                int minPhotosToSync = Math.min(AppUtils.getInteger(CongratsScreenSetupActivity.this, R.integer.setupscreen_congratulations_min_photos_to_sync), CongratsScreenSetupActivity.this.progressHandler.uploadedCount);
                int errorCount = CongratsScreenSetupActivity.this.progressHandler.errorCount;
                int syncedCount = CongratsScreenSetupActivity.this.progressHandler.photoCount;
                boolean hasErrors = true && errorCount > 0;
                // Pending errors take precedence in the message, then an unverified user, then
                // whether photoCount has reached the capped minimum.
                String errorMessage = hasErrors ? "\n\nDon't worry - all photos with sync errors will be automatically retried the next time you open Shoebox." : !CongratsScreenSetupActivity.isUserVerified() ? "\n\nBackup photos from your computer to start exploring sooner!" : syncedCount >= minPhotosToSync ? "\n\nTap 'Explore Your Collection' to start exploring!" : "\n\nYou may start exploring after " + minPhotosToSync + " photos are backed up.";
                AppUtils.showAlertDialog(CongratsScreenSetupActivity.this, AppUtils.getStringRes(CongratsScreenSetupActivity.this, R.string.setupscreen_congratulations_progress_explore_dialog_title), CongratsScreenSetupActivity.this.getResources().getString(R.string.setupscreen_congrats_progress_explore_dialog_message, errorMessage)).show();
                return;
            }
            switch (position) {
                case 1:
                    setupScreenIntent = new Intent(CongratsScreenSetupActivity.this, DownloadDesktopScreenSetupActivity.class);
                    break;
                case 2:
                    setupScreenIntent = new Intent(CongratsScreenSetupActivity.this, TellFriendsScreenSetupActivity.class);
                    break;
            }
            if (setupScreenIntent != null) {
                CongratsScreenSetupActivity.this.startActivityWithSlideLeftAnimation(setupScreenIntent);
                // The story id logged for the screen just opened goes both to the account
                // manager's tracking and to analytics.
                String storyId = null;
                switch (position) {
                    case 1:
                        storyId = "onboarding:desktop:shown:android";
                        break;
                    case 2:
                        storyId = "onboarding:referral:shown:android";
                        break;
                }
                CongratsScreenSetupActivity.this.accountManager.trackEvent(storyId);
                CongratsScreenSetupActivity.this.sendAnalyticsEvent("Onboarding", storyId, null);
            }
        }
    }
}
