/*
 * Each click calls the screen's static triggerOAuthSetup with the activity given at construction,
 * so a repeated tap starts the setup again.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Opens the Dropbox export setup in the browser.
 */
public final class DropboxActionClickListener implements View.OnClickListener {
    private final ExportToDropboxScreenActivity activity;

    public DropboxActionClickListener(ExportToDropboxScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ExportToDropboxScreenActivity.triggerOAuthSetup(activity);
    }
}
