/*
 * Any click finishes the computer export screen passed in at construction. The view argument is
 * ignored, so one listener can serve several buttons.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Back from the computer export screen.
 */
public final class ExportBackClickListener implements View.OnClickListener {
    private final ExportToComputerScreenActivity activity;

    public ExportBackClickListener(ExportToComputerScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
