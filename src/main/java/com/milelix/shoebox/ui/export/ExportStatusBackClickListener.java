/*
 * Handles the status screen's back button by handing off to the activity's finishOrCancelSync,
 * which chooses between cancelling the running export and closing the screen.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Back on the status screen: cancels the export or closes the screen.
 */
public final class ExportStatusBackClickListener implements View.OnClickListener {
    private final ExportToDeviceStatusScreenActivity activity;

    public ExportStatusBackClickListener(ExportToDeviceStatusScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ExportToDeviceStatusScreenActivity.finishOrCancelSync(activity);
    }
}
