/*
 * Fills the computer export screen with fixed instructions plus the two states captured at
 * construction, hides the action button, then reveals the content. It touches views, so it must
 * run on the UI thread.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;

/**
 * Shows the computer export instructions with the device's Wi-Fi and charging state.
 */
public final class ExportComputerInfoRunnable implements Runnable {
    private final ExportToComputerScreenActivity activity;
    private final boolean wifiConnected;
    private final boolean charging;
    private final TextView info;

    public ExportComputerInfoRunnable(ExportToComputerScreenActivity activity, boolean wifiConnected,
                                      boolean charging, TextView info) {
        this.activity = activity;
        this.wifiConnected = wifiConnected;
        this.charging = charging;
        this.info = info;
    }

    @Override
    public void run() {
        // The states are the values passed in and are not read again. For example, (true, false)
        // gives "Wi-Fi: connected" and "Charging: no".
        info.setText("Open the desktop app on your computer, sign in and choose Export. Keep this device "
                + "on Wi-Fi and charging so that it finishes backing up first.\n\n"
                + "Wi-Fi: " + (wifiConnected ? "connected" : "not connected") + "\n"
                + "Charging: " + (charging ? "yes" : "no"));
        // The action button is removed from the layout, not merely made invisible, before
        // showContent reveals the screen.
        activity.findViewById(R.id.exportActionButton).setVisibility(View.GONE);
        ExportToComputerScreenActivity.showContent(activity);
    }
}
