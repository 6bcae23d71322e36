/*
 * Each click forwards to startDropboxExport with the selection screen captured at construction;
 * nothing about the clicked view is used.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Opens the Dropbox export screen.
 */
public final class ExportDropboxClickListener implements View.OnClickListener {
    private final ExportSelectionScreenActivity activity;

    public ExportDropboxClickListener(ExportSelectionScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ExportSelectionScreenActivity.startDropboxExport(activity);
    }
}
