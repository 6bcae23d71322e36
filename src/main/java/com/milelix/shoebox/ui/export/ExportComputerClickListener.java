/*
 * Each click calls startComputerExport on the selection screen captured at construction; the
 * listener holds that activity for as long as a view keeps the listener.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Opens the computer export screen.
 */
public final class ExportComputerClickListener implements View.OnClickListener {
    private final ExportSelectionScreenActivity activity;

    public ExportComputerClickListener(ExportSelectionScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ExportSelectionScreenActivity.startComputerExport(activity);
    }
}
