/*
 * Any click finishes the device export screen given at construction; nothing else is done first.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Back from the device export screen.
 */
public final class ExportDeviceBackClickListener implements View.OnClickListener {
    private final ExportToDeviceInfoScreenActivity activity;

    public ExportDeviceBackClickListener(ExportToDeviceInfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
