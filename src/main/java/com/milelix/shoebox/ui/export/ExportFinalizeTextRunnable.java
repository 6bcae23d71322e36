/*
 * Swaps the given loading text for a free-space message. The activity passed to the constructor is
 * not kept.
 */
package com.milelix.shoebox.ui.export;

import android.widget.TextView;

public final class ExportFinalizeTextRunnable implements Runnable {
    private final TextView loadingText;

    public ExportFinalizeTextRunnable(ExportToDeviceInfoScreenActivity activity, TextView loadingText) {
        this.loadingText = loadingText;
    }

    @Override
    public void run() {
        loadingText.setText("Checking the free space...");
    }
}
