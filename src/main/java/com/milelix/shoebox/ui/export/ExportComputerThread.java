/*
 * Reads the charging and connection states, then hands both to the screen's static
 * updateDetailsInfo together with the activity.
 */
package com.milelix.shoebox.ui.export;

import android.content.Context;

import com.milelix.shoebox.net.AppUtils;

/**
 * Reads the charging and Wi-Fi state off the UI thread for the computer export screen.
 */
public final class ExportComputerThread implements Runnable {
    private final Context context;
    private final ExportToComputerScreenActivity activity;

    public ExportComputerThread(Context context, ExportToComputerScreenActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean charging = AppUtils.isPluggedIn(context);
        boolean wifiConnected = AppUtils.hasActiveConnection(context);
        // The order is charging before Wi-Fi, unlike ExportComputerInfoRunnable's constructor,
        // which takes Wi-Fi first.
        ExportToComputerScreenActivity.updateDetailsInfo(activity, charging, wifiConnected);
    }
}
