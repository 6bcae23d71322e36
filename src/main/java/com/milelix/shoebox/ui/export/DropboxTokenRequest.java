/*
 * Fetches an export token and stores it on the screen, with the loading state switched on before
 * the request and off after it.
 */
package com.milelix.shoebox.ui.export;

import android.content.Context;
import android.net.Uri;

import com.milelix.shoebox.sync.upload.UploadManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Response;

/**
 * Asks the server for an export token for Dropbox, showing the loading state meanwhile.
 */
public final class DropboxTokenRequest implements Runnable {
    private final ExportToDropboxScreenActivity activity;
    private final Uri tokenUrl;

    public DropboxTokenRequest(ExportToDropboxScreenActivity activity, Uri tokenUrl) {
        this.activity = activity;
        this.tokenUrl = tokenUrl;
    }

    @Override
    public void run() {
        ExportToDropboxScreenActivity.setLoadingState(activity, true);
        // A null token, from a non-200 answer or a failed read or parse, is passed to
        // setExportToken as it is, and the loading state is still cleared.
        ExportToDropboxScreenActivity.setExportToken(activity, requestToken(activity, tokenUrl));
        ExportToDropboxScreenActivity.setLoadingState(activity, false);
    }

    /**
     * The "export_token" of the server's JSON answer, or null when there is none.
     */
    static String requestToken(Context context, Uri tokenUrl) {
        try {
            Response response = UploadManager.get(context, tokenUrl.toString());
            try {
                // Any status other than 200 gives null without reading the body. The finally block
                // closes the response on every path, including a parse failure.
                if (response.code() != 200) {
                    return null;
                }
                // With a null fallback, optString gives null when the key is absent from the
                // object.
                return new JSONObject(response.body().string()).optString("export_token", null);
            } finally {
                response.close();
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
