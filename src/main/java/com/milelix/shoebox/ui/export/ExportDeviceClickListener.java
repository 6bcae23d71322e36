/*
 * Each click forwards to startDeviceExport with the selection screen captured at construction; the
 * clicked view is ignored.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Opens the device export screen.
 */
public final class ExportDeviceClickListener implements View.OnClickListener {
    private final ExportSelectionScreenActivity activity;

    public ExportDeviceClickListener(ExportSelectionScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ExportSelectionScreenActivity.startDeviceExport(activity);
    }
}
