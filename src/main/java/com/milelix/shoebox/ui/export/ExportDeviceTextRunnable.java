/*
 * Rewrites the device button's label as the export label with a second line showing the free space
 * of the export directory.
 */
package com.milelix.shoebox.ui.export;

import android.text.format.Formatter;

import com.milelix.shoebox.R;
import com.milelix.shoebox.sync.upload.UploadManager;

/**
 * Shows the free space of the export directory under the device export button.
 */
public final class ExportDeviceTextRunnable implements Runnable {
    private final ExportSelectionScreenActivity activity;

    public ExportDeviceTextRunnable(ExportSelectionScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The free bytes are read on whatever thread runs this. Formatter turns them into a short
        // localized size with units, and " free" follows it on the second line.
        long freeSpace = UploadManager.getAvailableBytes(UploadManager.getExportDirectory());
        ExportSelectionScreenActivity.getDeviceButtonText(activity).setText(
                activity.getString(R.string.label_export_device) + "\n"
                        + Formatter.formatFileSize(activity, freeSpace) + " free");
    }
}
