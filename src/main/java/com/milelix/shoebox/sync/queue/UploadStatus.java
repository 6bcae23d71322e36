/*
 * Plain mutable holder for one upload-progress snapshot, passed from UploadStatusStore to its
 * listeners and to the notification helpers. The shorter constructor delegates with wifi set to 0.
 * The synced counts are not constructor arguments; the store assigns them after construction.
 */
package com.milelix.shoebox.sync.queue;

/**
 * One snapshot of upload progress, as UploadStatusStore publishes and stores it.
 */
public class UploadStatus {

    /** An UploadStatusStore.UploadState code. */
    public int state;
    public int total;
    public int sent;
    public int pending;
    public int errors;
    /** The file being uploaded or transcoded, or null. */
    public String fileUrl;
    public long photoSent;
    public long photoTotal;
    /** Photos waiting for a full-size upload (see UploadStatusStore.getStatusMessage). */
    public int wifi;
    /**
     * The store sets these to -1 when no count has been set in this process.
     */
    public int syncedPhotoCount;
    public int syncedVideoCount;

    public UploadStatus(int state, int total, int sent, int pending, int errors, String fileUrl,
            long photoSent, long photoTotal) {
        this(state, total, sent, pending, errors, fileUrl, photoSent, photoTotal, 0);
    }

    public UploadStatus(int state, int total, int sent, int pending, int errors, String fileUrl,
            long photoSent, long photoTotal, int wifi) {
        this.state = state;
        this.total = total;
        this.sent = sent;
        this.pending = pending;
        this.errors = errors;
        this.fileUrl = fileUrl;
        this.photoSent = photoSent;
        this.photoTotal = photoTotal;
        this.wifi = wifi;
    }
}
