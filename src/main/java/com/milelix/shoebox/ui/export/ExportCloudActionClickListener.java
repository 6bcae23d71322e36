/*
 * A click finishes the device export screen. That returns to the selection screen only if that
 * screen started it and is still below it in the task.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Goes back to the export selection to pick a cloud export.
 */
public final class ExportCloudActionClickListener implements View.OnClickListener {
    private final ExportToDeviceInfoScreenActivity activity;

    public ExportCloudActionClickListener(ExportToDeviceInfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
