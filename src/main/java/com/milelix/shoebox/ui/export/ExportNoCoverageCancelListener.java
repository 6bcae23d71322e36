/*
 * On cancel the dialog is dismissed and nothing else happens. The activity passed to the
 * constructor is ignored.
 */
package com.milelix.shoebox.ui.export;

import android.content.DialogInterface;

/**
 * Cancelling the cellular data question leaves the screen as it is.
 */
public final class ExportNoCoverageCancelListener implements DialogInterface.OnCancelListener {
    public ExportNoCoverageCancelListener(ExportToDeviceInfoScreenActivity activity) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
