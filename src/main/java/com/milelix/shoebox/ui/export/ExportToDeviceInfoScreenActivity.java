/*
 * Prepares an export to the device. It checks storage permission, scans an export file on a
 * background thread, shows the counts, and then hands off to ExportToDeviceStatusScreenActivity.
 * The first onResume calls ensureStoragePermission, which either posts a storage error runnable or
 * starts an ExportScanThread; a granted request with code 185 re-enters the same check.
 * scanExportFile fills the photo, video, duplicate and size fields. startExport later copies them
 * into the next screen's extras, together with filePath, which only setFilePath sets. The static
 * helpers let other classes read this state and post UI updates to the views.
 */
package com.milelix.shoebox.ui.export;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.sync.upload.ExportFileReader;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.upload.UploadManager;
import com.milelix.shoebox.net.PermissionHelper;

import com.milelix.shoebox.R;

import java.io.FileNotFoundException;
import java.util.Scanner;

public class ExportToDeviceInfoScreenActivity extends ShoeboxBaseActivity {
    /**
     * Guards onResume, so the permission check and scan run once per instance.
     */
    public boolean started;

    /**
     * Counts denied results for request 185; other classes read it through getRetryCount.
     */
    public int retryCount;

    public int photoCount;
    public int videoCount;
    public int dupeCount;
    /**
     * Sum in bytes of the sizes of the non-duplicate entries only. It is compared with the
     * cellular threshold and shown in the coverage dialog.
     */
    public long totalSize;
    /**
     * Bytes available in the export directory, read at the end of each scanExportFile.
     */
    public long freeSpace;
    /**
     * Set only through setFilePath, never by scanExportFile, and passed on as the exportFilePath
     * extra.
     */
    public String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_exportdetails);

        // Apply screen style
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.exportDetailsView));

        // Hide title
        TextView title = (TextView) findViewById(R.id.exportDetailsTitle);
        title.setVisibility(View.INVISIBLE);

        // Apply button style
        TouchFeedback.setFeedbackClickListener(findViewById(R.id.backButton),
                R.color.touch_feedback_dark,
                R.color.touch_feedback_selector,
                new ExportDeviceBackClickListener(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 185: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = true;
                // One denied entry fails the whole request. Empty arrays leave granted true, so a
                // cancelled request re-runs the permission check instead of counting a denial.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    // Rechecks through PermissionHelper instead of relying on the grant results,
                    // and starts the scan if that check passes.
                    ensureStoragePermission();
                } else {
                    this.retryCount++;

                    // runOnUiThread runs the runnable at once when already on the UI thread and
                    // queues it otherwise.
                    runOnUiThread(new ExportPermissionDeniedRunnable(this));
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!this.started) {
            this.started = true;

            ensureStoragePermission();
        }
    }

    public final void ensureStoragePermission() {
        // Check for necessary permissions - if missing, request them
        boolean hasPerms = PermissionHelper.hasStoragePermissions(this);
        // Neither branch blocks the caller: the error runnable goes to the UI thread and the scan
        // gets its own thread.
        if (!hasPerms) {
            runOnUiThread(new ExportStorageErrorRunnable(this));
        } else {
            Thread thread = new Thread(new ExportScanThread(this));
            thread.start();
        }
    }

    public final void startExportWithDataCheck() {
        // If we're on WiFi, or the total transfer is <= 100Mb, export right away,
        // otherwise show a warning first
        boolean cellularTransfer =
                !AppUtils.hasActiveConnection(this) &&
                this.totalSize <= 104857600L;

        // The flag is true only when there is no active connection and the total is at most
        // 104857600 bytes (100 x 1024 x 1024). With a connection, startExport proceeds anyway. For
        // example, no connection and 50 MB starts a forced export, while no connection and 200 MB
        // shows the coverage dialog.
        startExport(cellularTransfer);
    }

    public final void startExport(boolean forceNetworkStart) {
        // forceNetworkStart skips the connection check and is also passed on as
        // forceNetworkExport.
        if (forceNetworkStart || AppUtils.hasActiveConnection(this)) {
            Bundle exportData = new Bundle();

            exportData.putInt("exportPhotoCount", this.photoCount);
            exportData.putInt("exportVideoCount", this.videoCount);
            exportData.putInt("exportDupeCount", this.dupeCount);
            exportData.putString("exportFilePath", this.filePath);
            exportData.putBoolean("forceNetworkExport", forceNetworkStart);

            Intent exportToDeviceStatusActivity = new Intent(this, ExportToDeviceStatusScreenActivity.class);
            exportToDeviceStatusActivity.putExtras(exportData);

            startActivityWithSlideLeftAnimation(exportToDeviceStatusActivity);
            // Finishing here removes this screen from the back stack, so backing out of the status
            // screen does not return to it.
            finish();
        } else {
            // Not on Wi-Fi: ask whether to use cellular data or pick another option
            ExportNoCoverageCancelListener cancelListener = new ExportNoCoverageCancelListener(this);

            ExportOtherOptionsListener otherAction = new ExportOtherOptionsListener(this);
            ExportCellularListener forceAction = new ExportCellularListener(this);

            // The message includes totalSize as formatted by Formatter.formatFileSize, and
            // choosing Use Cellular Data goes to ExportCellularListener.
            AppUtils.showAlertDialog(
                    this,
                    getString(R.string.exportdetailsscreen_device_info_coverage_error_title),
                    getString(R.string.exportdetailsscreen_device_info_coverage_error_msg,
                        Formatter.formatFileSize(this, this.totalSize)),
                    "Other Export Options",
                    otherAction,
                    "Use Cellular Data",
                    forceAction,
                    cancelListener
            ).show();
        }
    }

    /**
     * Replaces the info text with the cloud suggestion and shows two buttons: a green one handled
     * by ExportCloudActionClickListener and a grey one handled by ExportForceActionClickListener.
     * fileSize and freeSpace arrive already formatted as strings. It touches views directly, so it
     * has to run on the UI thread.
     */
    public static void setupCloudSuggestUi(final ExportToDeviceInfoScreenActivity activity,
                                           final int photoCount,
                                           final int videoCount,
                                           final String fileSize,
                                           final String freeSpace) {

        // Set text
        TextView countNotice = (TextView) activity.findViewById(R.id.exportDetailsInfo);
        countNotice.setText(
                activity.getString(
                        R.string.exportdetailsscreen_device_info_suggest_cloud,
                        photoCount,
                        videoCount,
                        fileSize,
                        freeSpace));

        // Cloud action button
        TextView cloudText = (TextView) activity.findViewById(R.id.exportActionButtonText);
        cloudText.setText(R.string.exportdetailsscreen_device_export_cloud_btn);

        View cloudButton = activity.findViewById(R.id.exportActionButton);
        cloudButton.setVisibility(View.VISIBLE);

        TouchFeedback.setFeedbackClickListener(cloudButton,
                R.color.button_green_background,
                R.color.touch_feedback_selector,
                new ExportCloudActionClickListener(activity));

        // Local action button
        TextView deviceText = (TextView) activity.findViewById(R.id.exportSecondaryActionButtonText);
        deviceText.setText(R.string.exportdetailsscreen_device_force_export_btn);

        View deviceButton = activity.findViewById(R.id.exportSecondaryActionButton);
        deviceButton.setVisibility(View.VISIBLE);

        TouchFeedback.setFeedbackClickListener(deviceButton,
                R.color.button_grey_background,
                R.color.touch_feedback_selector,
                new ExportForceActionClickListener(activity));
    }

    /**
     * Static entry into startExport; flagged becomes forceNetworkStart.
     */
    public static void startExportFromDialog(ExportToDeviceInfoScreenActivity activity,
                                             boolean flagged) {

        activity.startExport(flagged);
    }

    /**
     * Reads every entry of the export file and tallies them. A duplicate only raises dupeCount and
     * adds nothing to totalSize. Every other entry adds its size and counts as a photo if isPhoto
     * is set, otherwise as a video. For example, a 2 MB photo, a duplicate and a 5 MB video give
     * one photo, one video, one duplicate and 7 MB.
     */
    public final void scanExportFile(String exportFilePath) throws FileNotFoundException {
        ExportFileReader fileReader = new ExportFileReader(exportFilePath);

        int photoCount = 0;
        int videoCount = 0;
        int dupeCount = 0;
        long totalSize = 0L;

        // Read entries until the reader's scanner runs out of lines
        while (true) {
            Scanner scanner = fileReader.scanner;
            // A null scanner ends the loop the same way as end of input, so a reader without a
            // scanner yields all-zero counts.
            if (scanner == null || !scanner.hasNextLine()) {
                break;
            }

            ExportFileReader.ExportFileEntry exportEntry;
            // The cast expects each element to be an ExportFileEntry; any other type throws
            // ClassCastException.
            exportEntry = (ExportFileReader.ExportFileEntry) fileReader.nextElement();

            // If this is a duplicate, note that fact
            if (exportEntry.isDuplicate) {
                dupeCount++;
                continue;
            }

            // Export file not a dupe, so note its contents
            totalSize += exportEntry.size;

            if (exportEntry.isPhoto) {
                photoCount++;
            } else {
                videoCount++;
            }
        }

        // The fields are written only after the loop, so a scan that throws partway leaves the
        // previous values in place.
        this.photoCount = photoCount;
        this.videoCount = videoCount;
        this.dupeCount = dupeCount;
        this.totalSize   = totalSize;

        this.freeSpace = UploadManager.getAvailableBytes(UploadManager.getExportDirectory());
    }

    public static long getFreeSpace(ExportToDeviceInfoScreenActivity activity) {
        return activity.freeSpace;
    }

    public static int getPhotoCount(ExportToDeviceInfoScreenActivity activity) {
        return activity.photoCount;
    }

    public static int getRetryCount(ExportToDeviceInfoScreenActivity activity) {
        return activity.retryCount;
    }

    public static String getFilePath(ExportToDeviceInfoScreenActivity activity) {
        return activity.filePath;
    }

    /**
     * Returns the path just assigned, as the assignment expression evaluates to it.
     */
    public static String setFilePath(ExportToDeviceInfoScreenActivity activity, String filePath) {
        return activity.filePath = filePath;
    }

    public static int getVideoCount(ExportToDeviceInfoScreenActivity activity) {
        return activity.videoCount;
    }

    public static long getTotalSize(ExportToDeviceInfoScreenActivity activity) {
        return activity.totalSize;
    }

    public static void loadExportFile(ExportToDeviceInfoScreenActivity activity,
                                      String exportFilePath)
            throws
            FileNotFoundException {

        activity.scanExportFile(exportFilePath);
    }

    /**
     * Each show method here posts its runnable to a view, so the text changes on the UI thread and
     * these methods can be called from the scan thread.
     */
    public static void showCountingText(ExportToDeviceInfoScreenActivity activity) {
        TextView scanProgress = (TextView) activity.findViewById(R.id.exportDetailsInfo);
        scanProgress.post(new ExportCountingTextRunnable(activity));
    }

    public static void showScanProgressCount(ExportToDeviceInfoScreenActivity activity,
                                             int currentCount) {

        TextView scanProgress = (TextView) activity.findViewById(R.id.exportDetailsInfo);
        scanProgress.post(new ExportProgressCountRunnable(activity, scanProgress, currentCount));
    }

    public static void showScanningText(ExportToDeviceInfoScreenActivity activity) {
        TextView loadingText = (TextView) activity.findViewById(R.id.loadingViewText);
        loadingText.post(new ExportScanTextRunnable(activity, loadingText));
    }

    public static void showFinalizingText(ExportToDeviceInfoScreenActivity activity) {
        TextView loadingText = (TextView) activity.findViewById(R.id.loadingViewText);
        loadingText.post(new ExportFinalizeTextRunnable(activity, loadingText));
    }

    public static void checkCellularAndExport(ExportToDeviceInfoScreenActivity activity) {
        activity.startExportWithDataCheck();
    }

    /**
     * Shows the scan result and the green export button, whose click goes to
     * ExportCloudSuggestClickListener. totalSize and freeSpace come in already formatted. It
     * touches views directly, so it has to run on the UI thread.
     */
    public static void showDeviceExportInfo(ExportToDeviceInfoScreenActivity activity,
                                            int photoCount,
                                            int videoCount,
                                            String totalSize,
                                            String freeSpace) {

        /*
         * Strings (id, arguments):
         * exportdetailsscreen_device_info    [photoCount, videoCount, totalSize, freeSpace]
         */
        TextView countNotice = (TextView) activity.findViewById(R.id.exportDetailsInfo);
        countNotice.setText(
                activity.getString(
                        R.string.exportdetailsscreen_device_info,
                            photoCount,
                            videoCount,
                            totalSize,
                            freeSpace));

        View exportButton = activity.findViewById(R.id.exportActionButton);
        exportButton.setVisibility(View.VISIBLE);

        TouchFeedback.setFeedbackClickListener(
                exportButton,
                R.color.button_green_background,
                R.color.touch_feedback_selector,
                new ExportCloudSuggestClickListener(activity));
    }
}
