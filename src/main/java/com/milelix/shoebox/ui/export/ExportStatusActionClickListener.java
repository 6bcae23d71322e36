/*
 * Finishes the status screen when its action button is tapped; the button is hidden while progress
 * is shown and labelled Close once an end state is shown.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Closes the status screen once the export has ended.
 */
public final class ExportStatusActionClickListener implements View.OnClickListener {
    private final ExportToDeviceStatusScreenActivity activity;

    public ExportStatusActionClickListener(ExportToDeviceStatusScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
