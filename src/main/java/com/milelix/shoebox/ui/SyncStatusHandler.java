/*
 * Runs on the given looper and turns each status message into an UploadStatus, built from the int
 * array and the extra fields in its Bundle. It then asks UploadStatusStore for the title text and
 * the file progress percent. Messages are ignored once stopped is set, for any what other than 4,
 * or when the status array is absent.
 */
package com.milelix.shoebox.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.queue.UploadStatus;
import com.milelix.shoebox.sync.queue.UploadStatusStore;

/**
 * Shows the sync service's progress messages (what 4) in a text view, after an optional prefix,
 * and the current file's progress in an optional progress bar.
 */
public class SyncStatusHandler extends Handler {

    /** Set when the screen goes away; queued messages are then dropped. */
    public boolean stopped;

    private final TextView statusText;
    private final ProgressBar progressBar;
    private final String prefix;

    public SyncStatusHandler(Looper looper, TextView statusText) {
        this(looper, statusText, null, null);
    }

    public SyncStatusHandler(Looper looper, TextView statusText, ProgressBar progressBar, String prefix) {
        super(looper);
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.prefix = prefix;
    }

    @Override
    public void handleMessage(Message msg) {
        if (stopped || msg.what != 4) {
            return;
        }

        Bundle data = msg.getData();
        int[] statusData = AppUtils.getIntArraySafe(data, "com.milelix.shoebox.UploadStatusData");
        if (statusData == null) {
            return;
        }
        // The array must hold at least five values, which become the first five constructor
        // arguments; absent extras read as null or 0.
        UploadStatus status = new UploadStatus(statusData[0], statusData[1], statusData[2],
                statusData[3], statusData[4], data.getString("com.milelix.shoebox.CurrentPhotoPath"),
                data.getLong("com.milelix.shoebox.CurrentPhotoSentBytes"),
                data.getLong("com.milelix.shoebox.CurrentPhotoTotalBytes"),
                data.getInt("com.milelix.shoebox.FullSizePendingCount"));
        status.syncedPhotoCount = data.getInt("com.milelix.shoebox.SyncedPhotoCount");
        status.syncedVideoCount = data.getInt("com.milelix.shoebox.SyncedVideoCount");

        Context context = statusText.getContext();
        String title = UploadStatusStore.getStatusTitle(context, status);
        // With a prefix such as "Sync: " the view shows the prefix directly followed by the title,
        // with no separator added.
        statusText.setText(prefix != null ? prefix + title : title);

        if (progressBar != null) {
            // -1 marks states without a file in progress.
            int percent = UploadStatusStore.getProgressPercent(status);
            progressBar.setVisibility(percent >= 0 ? View.VISIBLE : View.GONE);
            // Math.max keeps the hidden bar at 0 rather than -1; for a percent of 42 the bar is
            // shown and reads 42.
            progressBar.setProgress(Math.max(percent, 0));
        }
    }
}
