/*
 * Sets the detail text of the device export screen to a fixed counting message. It only touches
 * the view, so it must run on the UI thread.
 */
package com.milelix.shoebox.ui.export;

import android.widget.TextView;

import com.milelix.shoebox.R;

public final class ExportCountingTextRunnable implements Runnable {
    private final ExportToDeviceInfoScreenActivity activity;

    public ExportCountingTextRunnable(ExportToDeviceInfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ((TextView) activity.findViewById(R.id.exportDetailsInfo)).setText("Counting your photos and videos...");
    }
}
