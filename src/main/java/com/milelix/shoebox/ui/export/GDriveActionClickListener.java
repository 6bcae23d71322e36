/*
 * Click handler for the Google Drive screen's export button that hands off to the activity's
 * triggerOAuthSetup; the loading updater shows this button only when an export token exists.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Opens the Google Drive export setup in the browser.
 */
public final class GDriveActionClickListener implements View.OnClickListener {
    private final ExportToGDriveScreenActivity activity;

    public GDriveActionClickListener(ExportToGDriveScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ExportToGDriveScreenActivity.triggerOAuthSetup(activity);
    }
}
