/*
 * Any button of the dialog this listens to starts the device export through startExportFromDialog
 * with true; which is never checked.
 */
package com.milelix.shoebox.ui.export;

import android.content.DialogInterface;

/**
 * Exports over cellular data.
 */
public final class ExportCellularListener implements DialogInterface.OnClickListener {
    private final ExportToDeviceInfoScreenActivity activity;

    public ExportCellularListener(ExportToDeviceInfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ExportToDeviceInfoScreenActivity.startExportFromDialog(activity, true);
    }
}
