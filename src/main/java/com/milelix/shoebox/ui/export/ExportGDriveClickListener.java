/*
 * Each click forwards to startGDriveExport with the selection screen captured at construction; the
 * listener holds no other state.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Opens the Google Drive export screen.
 */
public final class ExportGDriveClickListener implements View.OnClickListener {
    private final ExportSelectionScreenActivity activity;

    public ExportGDriveClickListener(ExportSelectionScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ExportSelectionScreenActivity.startGDriveExport(activity);
    }
}
