/*
 * Button handler for the load-error dialog that finishes the info screen, since there is no page
 * left to show.
 */
package com.milelix.shoebox.ui.info;

import android.content.DialogInterface;

/**
 * The page could not be loaded: OK closes the screen.
 */
public final class ErrorDialogOkListener implements DialogInterface.OnClickListener {
    private final InfoScreenActivity activity;

    public ErrorDialogOkListener(InfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
