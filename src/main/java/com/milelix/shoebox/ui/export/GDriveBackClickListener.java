/*
 * Finishes the Google Drive export screen when its back button is tapped, returning to the screen
 * beneath it.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Back from the Google Drive export screen.
 */
public final class GDriveBackClickListener implements View.OnClickListener {
    private final ExportToGDriveScreenActivity activity;

    public GDriveBackClickListener(ExportToGDriveScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
