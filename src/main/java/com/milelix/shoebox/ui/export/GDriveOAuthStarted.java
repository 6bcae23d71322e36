/*
 * Replaces the details text on the Google Drive screen once the browser setup has been opened,
 * telling the user that the export continues on the server and that the screen may be closed.
 */
package com.milelix.shoebox.ui.export;

import android.widget.TextView;

import com.milelix.shoebox.R;

/**
 * Shown once the browser has opened the export setup.
 */
public final class GDriveOAuthStarted implements Runnable {
    private final ExportToGDriveScreenActivity activity;

    public GDriveOAuthStarted(ExportToGDriveScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ((TextView) activity.findViewById(R.id.exportDetailsInfo)).setText(
                "Finish connecting Google Drive in your browser. The export then runs on our servers, "
                        + "so you can close this screen.");
    }
}
