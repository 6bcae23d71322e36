/*
 * Applies one loading-state change to the Google Drive screen; the token request sets the loading
 * state to true before asking and to false after. The loading and content views always swap, one
 * visible and one invisible. After loading, the token decides what is shown: with a token, the
 * export hint and button appear; without one, a connection message appears and the button is
 * removed.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;
import android.widget.TextView;

/**
 * Switches between the loading view and the content; once loaded, the export button is offered
 * only with a token.
 */
public final class GDriveLoadingStateUpdater implements Runnable {
    private final ExportToGDriveScreenActivity activity;
    private final boolean isLoading;
    private final TextView infoView;
    private final View loadingView;
    private final View contentView;

    public GDriveLoadingStateUpdater(ExportToGDriveScreenActivity activity, boolean isLoading, TextView infoView, View loadingView,
                 View contentView) {
        this.activity = activity;
        this.isLoading = isLoading;
        this.infoView = infoView;
        this.loadingView = loadingView;
        this.contentView = contentView;
    }

    @Override
    public void run() {
        // INVISIBLE rather than GONE keeps both views' space reserved, so the layout does not jump
        // when they swap.
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        contentView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        if (!isLoading) {
            boolean ready = ExportToGDriveScreenActivity.getExportToken(activity) != null;
            infoView.setText(ready
                    ? "Tap Export to connect your Google Drive account in the browser. Your photos and videos are then copied to it."
                    : "The export could not be prepared. Please check your connection and try again.");
            ExportToGDriveScreenActivity.getActionButton(activity).setVisibility(ready ? View.VISIBLE : View.GONE);
        }
    }
}
