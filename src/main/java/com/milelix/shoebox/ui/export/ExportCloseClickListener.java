/*
 * Any click finishes the export selection screen it was given; the clicked view is not consulted.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

/**
 * Closes the export selection.
 */
public final class ExportCloseClickListener implements View.OnClickListener {
    private final ExportSelectionScreenActivity activity;

    public ExportCloseClickListener(ExportSelectionScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
