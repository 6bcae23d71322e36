/*
 * Loads the info screen's page into the web view, reading the URL from the activity when the
 * runnable runs rather than when it is built.
 */
package com.milelix.shoebox.ui.info;

import android.webkit.WebView;

public final class LoadUrlRunnable implements Runnable {
    private final InfoScreenActivity activity;
    private final WebView webView;

    public LoadUrlRunnable(InfoScreenActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.loadUrl(InfoScreenActivity.getViewUrl(activity));
    }
}
