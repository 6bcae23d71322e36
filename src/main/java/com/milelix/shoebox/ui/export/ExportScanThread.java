/*
 * Performs the export scan for the info screen and is meant to run off the UI thread, since every
 * view change is posted through runOnUiThread. It downloads the export list into the app cache,
 * records its path on the activity and loads it, then reads the photo and video counts, the total
 * size and the free space from the activity. The last step is posted to the UI thread: the loading
 * view hides and the screen shows either the device export details or the cloud suggestion. A
 * failed download or an IOException ends the scan with a connection message instead.
 */
package com.milelix.shoebox.ui.export;

import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.sync.upload.UploadManager;

import java.io.File;
import java.io.IOException;

/**
 * Fetches the account's export list, counts it and compares its size with the free space, then
 * offers the device export or, when it does not fit, a cloud export.
 */
public final class ExportScanThread implements Runnable {
    private static final String EXPORT_LIST_URL = "https://secure.backend.example/api/export_list";

    private final ExportToDeviceInfoScreenActivity activity;

    public ExportScanThread(ExportToDeviceInfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ExportToDeviceInfoScreenActivity.showScanningText(activity);

        // The list file has a fixed name in the cache, so each scan overwrites the previous list;
        // its path is stored on the activity before loading starts.
        File listFile = new File(activity.getCacheDir(), "export_list");
        try {
            if (!UploadManager.download(activity, EXPORT_LIST_URL, listFile)) {
                showError();
                return;
            }
            ExportToDeviceInfoScreenActivity.setFilePath(activity, listFile.getPath());

            ExportToDeviceInfoScreenActivity.showCountingText(activity);
            ExportToDeviceInfoScreenActivity.loadExportFile(activity, listFile.getPath());
        } catch (IOException e) {
            showError();
            return;
        }

        final int photoCount = ExportToDeviceInfoScreenActivity.getPhotoCount(activity);
        final int videoCount = ExportToDeviceInfoScreenActivity.getVideoCount(activity);
        ExportToDeviceInfoScreenActivity.showScanProgressCount(activity, photoCount + videoCount);

        ExportToDeviceInfoScreenActivity.showFinalizingText(activity);
        long totalSize = ExportToDeviceInfoScreenActivity.getTotalSize(activity);
        long freeSpace = ExportToDeviceInfoScreenActivity.getFreeSpace(activity);
        // Equal sizes count as fitting: a list of exactly 2 GB with 2 GB free still offers the
        // device export.
        final boolean fits = totalSize <= freeSpace;
        // Sizes are formatted here, off the UI thread, and captured as finals for the posted
        // runnable.
        final String size = Formatter.formatFileSize(activity, totalSize);
        final String free = Formatter.formatFileSize(activity, freeSpace);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.loadingView).setVisibility(View.INVISIBLE);
                if (fits) {
                    ExportToDeviceInfoScreenActivity.showDeviceExportInfo(activity, photoCount, videoCount, size, free);
                } else {
                    ExportToDeviceInfoScreenActivity.setupCloudSuggestUi(activity, photoCount, videoCount, size, free);
                }
            }
        });
    }

    /**
     * Hides the loading view and replaces the details text with the connection message, posted to
     * the UI thread because the scan runs elsewhere.
     */
    private void showError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.loadingView).setVisibility(View.INVISIBLE);
                ((TextView) activity.findViewById(R.id.exportDetailsInfo)).setText(
                        "Your export list could not be loaded. Please check your connection and try again.");
            }
        });
    }
}
