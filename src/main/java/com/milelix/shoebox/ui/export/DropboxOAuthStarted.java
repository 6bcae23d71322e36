/*
 * Replaces the screen's detail text with a fixed message. Because it touches a view, it must run
 * on the UI thread after the layout containing exportDetailsInfo is set.
 */
package com.milelix.shoebox.ui.export;

import android.widget.TextView;

import com.milelix.shoebox.R;

/**
 * Shown once the browser has opened the export setup.
 */
public final class DropboxOAuthStarted implements Runnable {
    private final ExportToDropboxScreenActivity activity;

    public DropboxOAuthStarted(ExportToDropboxScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ((TextView) activity.findViewById(R.id.exportDetailsInfo)).setText(
                "Finish connecting Dropbox in your browser. The export then runs on our servers, "
                        + "so you can close this screen.");
    }
}
