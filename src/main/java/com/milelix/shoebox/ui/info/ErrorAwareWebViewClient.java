/*
 * Web view client for the info screen: a load error shows the error dialog while the activity's
 * errorShown flag is false, and links whose host differs from the info page's host are opened
 * outside the web view.
 */
package com.milelix.shoebox.ui.info;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the error dialog once when the page fails to load, and opens links to other hosts in the
 * browser.
 */
public final class ErrorAwareWebViewClient extends WebViewClient {
    private final InfoScreenActivity activity;

    public ErrorAwareWebViewClient(InfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (!activity.errorShown) {
            InfoScreenActivity.showErrorDialog(activity);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String pageHost = Uri.parse(InfoScreenActivity.getViewUrl(activity)).getHost();
        // Returning false lets the web view load same-host links itself; a link without a host,
        // such as mailto, goes to openUrl.
        if (uri.getHost() != null && uri.getHost().equals(pageHost)) {
            return false;
        }
        InfoScreenActivity.openUrl(activity, uri);
        return true;
    }
}
