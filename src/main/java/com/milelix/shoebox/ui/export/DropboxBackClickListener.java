/*
 * Any click finishes the Dropbox export screen this listener was built with, returning to the
 * activity below it in the task.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Back from the Dropbox export screen.
 */
public final class DropboxBackClickListener implements View.OnClickListener {
    private final ExportToDropboxScreenActivity activity;

    public DropboxBackClickListener(ExportToDropboxScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
