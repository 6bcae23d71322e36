/*
 * Runs on the info screen after storage access is denied: it puts the denial text in the details
 * view and may ask for access again with request code 185.
 */
package com.milelix.shoebox.ui.export;

import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.PermissionHelper;

/**
 * Storage access was denied: says so, and asks once more after the first denial.
 */
public final class ExportPermissionDeniedRunnable implements Runnable {
    private final ExportToDeviceInfoScreenActivity activity;

    public ExportPermissionDeniedRunnable(ExportToDeviceInfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ((TextView) activity.findViewById(R.id.exportDetailsInfo)).setText(
                "Storage access was denied, so nothing can be saved on this device.");
        // The request repeats only while the screen's retry count is 0 or 1; from 2 on, only the
        // text stays.
        if (ExportToDeviceInfoScreenActivity.getRetryCount(activity) < 2) {
            PermissionHelper.requestStoragePermissions(activity, 185);
        }
    }
}
