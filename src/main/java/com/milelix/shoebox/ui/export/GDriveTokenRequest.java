/*
 * Fetches the Google Drive export token with the loading state set around the request. The token
 * is stored before loading is switched off, so the updater that checks for a token sees the new
 * value, and a null result leads to the error text.
 */
package com.milelix.shoebox.ui.export;

import android.net.Uri;

/**
 * Asks the server for an export token for Google Drive, showing the loading state meanwhile.
 */
public final class GDriveTokenRequest implements Runnable {
    private final ExportToGDriveScreenActivity activity;
    private final Uri tokenUrl;

    public GDriveTokenRequest(ExportToGDriveScreenActivity activity, Uri tokenUrl) {
        this.activity = activity;
        this.tokenUrl = tokenUrl;
    }

    @Override
    public void run() {
        ExportToGDriveScreenActivity.setLoadingState(activity, true);
        ExportToGDriveScreenActivity.setExportToken(activity, DropboxTokenRequest.requestToken(activity, tokenUrl));
        ExportToGDriveScreenActivity.setLoadingState(activity, false);
    }
}
