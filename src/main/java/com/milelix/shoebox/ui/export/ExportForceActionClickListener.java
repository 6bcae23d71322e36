/*
 * Despite the space shortfall, the click only runs checkCellularAndExport, the same entry as
 * ExportCloudSuggestClickListener, so the cellular check still comes before the export.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Exports to the device although the export does not fit in its free space.
 */
public final class ExportForceActionClickListener implements View.OnClickListener {
    private final ExportToDeviceInfoScreenActivity activity;

    public ExportForceActionClickListener(ExportToDeviceInfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ExportToDeviceInfoScreenActivity.checkCellularAndExport(activity);
    }
}
