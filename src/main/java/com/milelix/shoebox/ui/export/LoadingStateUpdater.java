/*
 * Applies one loading-state change to the Dropbox export screen, in the same way as the Google
 * Drive updater but with the Dropbox activity's token and button. While loading, the loading view
 * shows and the content is invisible; afterwards the content returns and the token chooses between
 * the Dropbox hint with the export button and the connection message with the button removed.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;
import android.widget.TextView;

/**
 * Switches between the loading view and the content; once loaded, the export button is offered
 * only with a token.
 */
public final class LoadingStateUpdater implements Runnable {
    private final ExportToDropboxScreenActivity activity;
    private final boolean isLoading;
    private final TextView infoView;
    private final View loadingView;
    private final View contentView;

    public LoadingStateUpdater(ExportToDropboxScreenActivity activity, boolean isLoading, TextView infoView, View loadingView,
                 View contentView) {
        this.activity = activity;
        this.isLoading = isLoading;
        this.infoView = infoView;
        this.loadingView = loadingView;
        this.contentView = contentView;
    }

    @Override
    public void run() {
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        contentView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        if (!isLoading) {
            boolean ready = ExportToDropboxScreenActivity.getExportToken(activity) != null;
            infoView.setText(ready
                    ? "Tap Export to connect your Dropbox account in the browser. Your photos and videos are then copied to it."
                    : "The export could not be prepared. Please check your connection and try again.");
            // GONE takes the button out of the layout, so without a token there is nothing to tap
            // and no empty gap.
            ExportToDropboxScreenActivity.getActionButton(activity).setVisibility(ready ? View.VISIBLE : View.GONE);
        }
    }
}
