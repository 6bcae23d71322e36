/*
 * Any button of the dialog finishes the device export screen, returning to the screen below it;
 * which is not checked.
 */
package com.milelix.shoebox.ui.export;

import android.content.DialogInterface;

/**
 * Goes back to the other export options.
 */
public final class ExportOtherOptionsListener implements DialogInterface.OnClickListener {
    private final ExportToDeviceInfoScreenActivity activity;

    public ExportOtherOptionsListener(ExportToDeviceInfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
