/*
 * Writes the running number of found photos and videos into the scan progress view; the count is
 * fixed when the runnable is built, so each update needs a new instance.
 */
package com.milelix.shoebox.ui.export;

import android.widget.TextView;

public final class ExportProgressCountRunnable implements Runnable {
    private final TextView scanProgress;
    private final int currentCount;

    public ExportProgressCountRunnable(ExportToDeviceInfoScreenActivity activity, TextView scanProgress,
                                       int currentCount) {
        this.scanProgress = scanProgress;
        this.currentCount = currentCount;
    }

    @Override
    public void run() {
        scanProgress.setText(currentCount + " photos and videos found");
    }
}
