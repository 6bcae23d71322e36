/*
 * Handles missing storage access on the info screen: it hides the loading view and the action
 * button, explains that storage access is needed and asks for it with request code 185. Unlike the
 * denial path, it asks without checking the retry count.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.PermissionHelper;

/**
 * Without storage access: says so and asks for it (request code 185).
 */
public final class ExportStorageErrorRunnable implements Runnable {
    private final ExportToDeviceInfoScreenActivity activity;

    public ExportStorageErrorRunnable(ExportToDeviceInfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.findViewById(R.id.loadingView).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.exportActionButton).setVisibility(View.GONE);
        ((TextView) activity.findViewById(R.id.exportDetailsInfo)).setText(
                "Storage access is needed to save your photos and videos on this device.");
        PermissionHelper.requestStoragePermissions(activity, 185);
    }
}
