/*
 * Switches the info screen into its loading state: the loading view appears, the export action
 * button leaves the layout, and the given text view shows the loading message.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;

/**
 * Shows the loading state while the export list is fetched.
 */
public final class ExportScanTextRunnable implements Runnable {
    private final ExportToDeviceInfoScreenActivity activity;
    private final TextView loadingText;

    public ExportScanTextRunnable(ExportToDeviceInfoScreenActivity activity, TextView loadingText) {
        this.activity = activity;
        this.loadingText = loadingText;
    }

    @Override
    public void run() {
        activity.findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the button takes no space while the list loads.
        activity.findViewById(R.id.exportActionButton).setVisibility(View.GONE);
        loadingText.setText("Loading your export list...");
    }
}
