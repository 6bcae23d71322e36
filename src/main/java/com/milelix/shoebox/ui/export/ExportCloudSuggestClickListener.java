/*
 * Hands each click to the static checkCellularAndExport with the activity given at construction.
 * ExportForceActionClickListener makes the same call, so both buttons lead into one path.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Starts the device export (after the cellular data check).
 */
public final class ExportCloudSuggestClickListener implements View.OnClickListener {
    private final ExportToDeviceInfoScreenActivity activity;

    public ExportCloudSuggestClickListener(ExportToDeviceInfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ExportToDeviceInfoScreenActivity.checkCellularAndExport(activity);
    }
}
