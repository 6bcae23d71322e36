/*
 * Runs and displays an export to the device. onCreate reads the counts and file path from the
 * extras, then builds the summary text and a radial progress wheel. It creates a SyncStatusHandler
 * on the main looper and binds to the export service through ShoeboxSyncService with a Messenger
 * around that handler. It then starts the export over the returned connection. The two listener
 * callbacks post runnables that update the views. finishOrCancelSync either closes the screen or
 * cancels the export, depending on finished. onDestroy unregisters and unbinds the connection and
 * stops the handler, nulling both so each cleanup happens once.
 */
package com.milelix.shoebox.ui.export;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.sync.upload.UploadManager;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.common.RadialProgressView;
import com.milelix.shoebox.net.AppUtils;

import com.milelix.shoebox.R;
import com.milelix.shoebox.sync.ShoeboxSyncService;

public class ExportToDeviceStatusScreenActivity extends ShoeboxBaseActivity implements SyncStatusHandler.Listener {
    /**
     * Set by both listener callbacks; once it is true, finishOrCancelSync closes the screen
     * instead of cancelling the export.
     */
    public boolean finished;

    public ServiceConnection serviceConnection;
    /**
     * Receives status messages through the Messenger given to the service; onDestroy uses its
     * stopped flag, progressContainer and progressRunnable.
     */
    public SyncStatusHandler syncHandler;

    public RadialProgressView progressWheel;

    public TextView summaryText;
    public TextView titleText;
    public TextView subtitleText;
    public TextView deleteInfoText;

    public View actionButton;
    public TextView actionButtonText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_exportstatus);

        // Read the export details
        Intent launcher = getIntent();
        // Expects the extras written by ExportToDeviceInfoScreenActivity.startExport. Missing int
        // keys read as 0 and a missing path as null.
        Bundle exportData = launcher.getExtras();

        final int exportPhotoCount = exportData.getInt("exportPhotoCount");
        final int exportVideoCount = exportData.getInt("exportVideoCount");
        final int exportDupeCount = exportData.getInt("exportDupeCount");
        final String exportFilePath = exportData.getString("exportFilePath");

        // These will all be needed by the sync status handler, and some
        // other methods.

        // Status summary
        this.summaryText = (TextView) findViewById(R.id.exportStatusSummary);

        // Status title
        this.titleText = (TextView) findViewById(R.id.exportStatusTitle);

        // Status subtitle
        this.subtitleText = (TextView) findViewById(R.id.exportStatusSubtitle);

        // Status delete subtitle
        this.deleteInfoText = (TextView) findViewById(R.id.exportStatusDeleteInfo);

        // Status / Warning button
        this.actionButton = findViewById(R.id.exportStatusActionButton);

        // Status / Warning button text
        this.actionButtonText = (TextView) findViewById(R.id.exportStatusActionButtonText);

        // Apply screen style
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.exportStatusView));

        // Apply button styles
        TouchFeedback.setFeedbackClickListener(this.actionButton,
                R.color.button_green_background,
                R.color.touch_feedback_selector,
                new ExportStatusActionClickListener(this));

        TouchFeedback.setFeedbackClickListener(findViewById(R.id.backButton),
                R.color.touch_feedback_dark,
                R.color.touch_feedback_selector,
                new ExportStatusBackClickListener(this));

        // Set up the progress wheel view
        int wheelWidth = AppUtils.getDimensionPx(this, R.dimen.exportstatusscreen_progress_wheel_height);
        // Width and height both come from the same height dimension, so the wheel is square.
        int wheelHeight = AppUtils.getDimensionPx(this, R.dimen.exportstatusscreen_progress_wheel_height);

        int wheelStartAngle = AppUtils.getInteger(this, R.integer.exportstatusscreen_progress_wheel_start_angle);
        int radius = AppUtils.getInteger(this, R.integer.exportstatusscreen_progress_wheel_radius);

        int gradientStart = AppUtils.getColor(this, R.color.exportstatusscreen_progress_wheel_gradient_start);
        int gradientEnd = AppUtils.getColor(this, R.color.exportstatusscreen_progress_wheel_gradient_end);
        int wheelTrack = AppUtils.getColor(this, R.color.exportstatusscreen_progress_wheel_track);
        int wheelBackground = AppUtils.getColor(this, R.color.exportstatusscreen_progress_wheel_background);

        // The sweep is centred on the wheel, so its colours run from gradientStart round to
        // gradientEnd about that centre.
        SweepGradient wheelShader = new SweepGradient(
                wheelWidth / 2,
                wheelHeight / 2,
                new int[] { gradientStart, gradientEnd }, null);

        Matrix shaderMatrix = new Matrix();
        wheelShader.getLocalMatrix(shaderMatrix);
        // Translating to the origin, rotating and translating back turns the gradient about the
        // wheel's centre by wheelStartAngle degrees. For example, with a 200-pixel wheel it shifts
        // by -100,-100, rotates, then shifts by +100,+100. Rotating alone would pivot about the
        // top-left corner.
        shaderMatrix.postTranslate(-wheelWidth / 2, -wheelHeight / 2);
        shaderMatrix.postRotate(wheelStartAngle);
        shaderMatrix.postTranslate(wheelWidth / 2, wheelHeight / 2);
        wheelShader.setLocalMatrix(shaderMatrix);

        this.progressWheel = new RadialProgressView(
                this,
                wheelShader,
                wheelWidth,
                wheelHeight,
                radius,
                wheelStartAngle,
                wheelBackground,
                wheelTrack);

        RelativeLayout wheelContainer = (RelativeLayout) findViewById(R.id.progressWheelContainer);
        wheelContainer.addView(this.progressWheel);

        // Configure the summary string
        String summary;
        // With duplicates the summary names three counts, otherwise two; for example, 10 photos, 2
        // videos and 0 duplicates use the shorter string.
        if (exportDupeCount > 0) {
            summary = getString(R.string.exportstatusscreen_summary_dupes,
                    exportPhotoCount, exportVideoCount, exportDupeCount);
        } else {
            summary = getString(R.string.exportstatusscreen_summary,
                    exportPhotoCount, exportVideoCount);
        }
        this.summaryText.setText(summary);

        // Set up our handler on the main looper
        this.syncHandler = new SyncStatusHandler(Looper.getMainLooper(),
                this,
                this.titleText,
                this.subtitleText,
                this.progressWheel);

        // The handler has to exist before binding because the Messenger wraps it. The connection
        // returned here is the one passed to startExport just below, to cancelExport and to
        // onDestroy's cleanup.
        this.serviceConnection = ShoeboxSyncService.bindExportService(this,
                new Messenger(this.syncHandler));

        // See if this is a force export or not
        boolean forceNetwork = exportData.getBoolean("forceNetworkExport", false);

        // Start the export
        ShoeboxSyncService.startExport(this.serviceConnection, exportFilePath, forceNetwork);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clean up the service connection
        if (null != this.serviceConnection) {
            // Unregistering comes before unbindService, while the connection is still bound.
            // Nulling the field keeps a second pass from unbinding twice.
            ShoeboxSyncService.unregisterExportClient(this, this.serviceConnection);
            unbindService(this.serviceConnection);

            this.serviceConnection = null;
        }

        // Clean up the sync handler
        if (null != this.syncHandler) {
            // Marks the handler stopped, then drops its pending progress runnable and any queued
            // messages with what 102.
            this.syncHandler.stopped = true;

            if (null != this.syncHandler.progressContainer) {
                this.syncHandler.progressContainer.removeCallbacks(this.syncHandler.progressRunnable);
            }
            this.syncHandler.removeMessages(102);

            this.syncHandler = null;
        }
    }

    @Override
    public void onSyncProgress(int lifetimeUploaded,
                               int targetUploadTotal,
                               int uploadedSoFar,
                               int currentIndex) {

        // runOnUiThread runs the runnable at once when called on the UI thread and queues it
        // otherwise.
        this.finished = true;

        // The runnable takes currentIndex before uploadedSoFar, the reverse of this method's
        // parameter order.
        runOnUiThread(new ExportStatusProgressRunnable(
                this,
                lifetimeUploaded,
                targetUploadTotal,
                currentIndex,
                uploadedSoFar));
    }

    @Override
    public void onUploadState(UploadManager.UPLOAD_STATE uploadState) {
        this.finished = true;

        runOnUiThread(new ExportStatusStateRunnable(this, uploadState));
    }

    /**
     * Closes the screen once any status has arrived; before that, it asks the service to cancel
     * the export over the bound connection.
     */
    public static void finishOrCancelSync(ExportToDeviceStatusScreenActivity activity) {

        if (activity.finished) {
            activity.finish();
        } else {
            ShoeboxSyncService.cancelExport(activity, activity.serviceConnection);
        }
    }

    /**
     * Picks the message by the constant's ordinal, so the cases depend on the declaration order of
     * UPLOAD_STATE. Adding or reordering constants ahead of them shifts which message each state
     * gets. Ordinals outside 29 to 35 get the generic failure text.
     */
    public final String getStateMessage(UploadManager.UPLOAD_STATE state) {
        switch (state.ordinal()) {
            case 29:
                return "Export Interrupted\n\nThe export process was interrupted before completion. Please try again.";
            case 30:
                return "Export Stopped - No Wi-Fi\n\nPlease ensure you have adequate Wi-Fi coverage and try again.";
            case 31:
                return "Export Stopped - Battery Low\n\nPlease charge your device and try again.";
            case 32:
                return "Export Stopped - No Coverage\n\nPlease ensure you have adequate Wi-Fi or Cellular coverage and try again.";
            case 33:
                return "Export Stopped - Device Full\n\nPlease clear some space on your device and try again.";
            case 34:
                return "Export Failed\n\nAn error occurred while completing the export, please try again.";
            case 35:
                return "Export Cancelled\n\nThe export process was cancelled before completion. Please try again later.";
            default:
                return "Export Failed\n\n Please try again later.";
        }
    }

    /**
     * The static getters give other classes the views cached in onCreate; each is null before
     * onCreate has run.
     */
    public static TextView getSubtitleText(ExportToDeviceStatusScreenActivity activity) {
        return activity.subtitleText;
    }

    public static String stateMessageFor(ExportToDeviceStatusScreenActivity activity,
                                         UploadManager.UPLOAD_STATE state) {

        return activity.getStateMessage(state);
    }

    public static TextView getDeleteInfoText(ExportToDeviceStatusScreenActivity activity) {
        return activity.deleteInfoText;
    }

    public static TextView getActionButtonText(ExportToDeviceStatusScreenActivity activity) {
        return activity.actionButtonText;
    }

    public static TextView getSummaryText(ExportToDeviceStatusScreenActivity activity) {
        return activity.summaryText;
    }

    public static RadialProgressView getProgressWheel(ExportToDeviceStatusScreenActivity activity) {
        return activity.progressWheel;
    }

    public static TextView getTitleText(ExportToDeviceStatusScreenActivity activity) {
        return activity.titleText;
    }

    public static View getActionButton(ExportToDeviceStatusScreenActivity activity) {
        return activity.actionButton;
    }
}
