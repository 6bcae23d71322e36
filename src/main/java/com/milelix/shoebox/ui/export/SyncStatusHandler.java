/*
 * Filters the sync service's messages on a given looper and forwards export status to a listener.
 * Each progress message replaces the stored progress array and reposts one runnable on the wheel
 * view, so only the latest values reach onSyncProgress; an end state cancels that runnable and
 * goes straight to onUploadState. Setting stopped drops later messages and any pending progress.
 */
package com.milelix.shoebox.ui.export;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.sync.upload.UploadManager;
import com.milelix.shoebox.ui.common.RadialProgressView;

/**
 * Receives the export status messages of the sync service (what 102). Progress is delivered
 * through progressRunnable posted on the wheel, so a burst of updates draws once; an end state
 * drops the pending progress and is delivered at once.
 */
public class SyncStatusHandler extends Handler {

    public interface Listener {
        void onSyncProgress(int lifetimeUploaded, int targetUploadTotal, int uploadedSoFar, int currentIndex);

        void onUploadState(UploadManager.UPLOAD_STATE uploadState);
    }

    public boolean stopped;
    public View progressContainer;
    public Runnable progressRunnable;

    private final Listener listener;
    /**
     * Latest progress values in the listener's order: lifetime uploaded, target total, uploaded so
     * far and current index.
     */
    private int[] progress;

    public SyncStatusHandler(Looper looper, Listener listener, TextView title, TextView subtitle,
                             RadialProgressView wheel) {
        super(looper);
        this.listener = listener;
        this.progressContainer = wheel;
        this.progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked again at run time, since the runnable may have been posted before
                // stopped was set.
                if (!stopped) {
                    SyncStatusHandler.this.listener.onSyncProgress(progress[0], progress[1], progress[2], progress[3]);
                }
            }
        };
    }

    @Override
    public void handleMessage(Message msg) {
        if (stopped || msg.what != UploadManager.MESSAGE_EXPORT_STATUS) {
            return;
        }

        Bundle data = msg.getData();
        if (data.containsKey("exportState")) {
            progressContainer.removeCallbacks(progressRunnable);
            // The int is read as an ordinal of UPLOAD_STATE, so sender and receiver must keep the
            // enum order in step.
            listener.onUploadState(UploadManager.UPLOAD_STATE.values()[data.getInt("exportState")]);
        } else {
            int[] values = data.getIntArray("exportProgress");
            if (values != null) {
                progress = values;
                progressContainer.removeCallbacks(progressRunnable);
                progressContainer.post(progressRunnable);
            }
        }
    }
}
