/*
 * runExport runs on one background thread per export and reads the list twice, first counting the
 * non-duplicate entries and then saving each one through download. It stops at the first check or
 * download that fails. Progress and the end state both pass through send to every Messenger in
 * clients, which the class lock guards together with exportThread.
 */
package com.milelix.shoebox.sync.upload;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.HttpRequests;
import com.milelix.shoebox.sync.ShoeboxSyncService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Runs the device export that ShoeboxSyncService starts: saves the original of each listed item
 * that is not a duplicate into the export directory, and sends progress and the end state to the
 * registered clients (what 102).
 */
public final class UploadManager {

    /**
     * The export status screen matches the export end states by ordinal (29 to 35), so the order
     * of these constants is fixed. The first 19 are the sync states of UploadStatusStore.UploadState.
     */
    public enum UPLOAD_STATE {
        LOADING_PHOTOS, LOADING_VIDEOS, TRANSCODING_VIDEOS, UPLOADING_PHOTOS, UPLOADING_PREVIEWS,
        UPLOADING_VIDEOS, DONE_NEW_PHOTOS, DONE_NEW_PREVIEWS, DONE_NEW_VIDEOS, DONE_NO_UPDATE,
        DONE_NO_MEDIA, STOPPED_PHOTOS, STOPPED_VIDEOS, STOPPED_WIFI, STOPPED_BATTERY, STOPPED_POWER,
        STOPPED_COVERAGE, STOPPED_VIDEO_TIME, STOPPED_STORAGE,
        EXPORT_IDLE, EXPORT_LOADING_LIST, EXPORT_COUNTING, EXPORT_CHECKING_SPACE, EXPORT_WAITING,
        EXPORT_STARTED, EXPORT_SAVING_PHOTOS, EXPORT_SAVING_VIDEOS, EXPORT_SKIPPED_EXISTING,
        EXPORT_COMPLETE,
        EXPORT_INTERRUPTED, EXPORT_STOPPED_WIFI, EXPORT_STOPPED_BATTERY, EXPORT_STOPPED_COVERAGE,
        EXPORT_DEVICE_FULL, EXPORT_FAILED, EXPORT_CANCELLED
    }

    public static final int MESSAGE_EXPORT_STATUS = 102;

    private static final OkHttpClient httpClient = HttpRequests.withDefaultTimeout(new OkHttpClient().newBuilder()).build();
    /**
     * Guarded by the class lock: startExport, removeClient and send are all synchronized, so no
     * client is added or removed while send is iterating.
     */
    private static final ArrayList<Messenger> clients = new ArrayList<>();
    private static Thread exportThread;
    /**
     * Written by cancelExport from any thread and read by the export thread before each item and
     * after an I/O failure, hence volatile.
     */
    private static volatile boolean cancelled;

    /**
     * Registers the client; starts the export unless one is running, whose progress the client
     * then receives.
     */
    public static synchronized void startExport(Context context, Messenger client, final String path,
                                                final boolean force) {
        if (client != null && !clients.contains(client)) {
            clients.add(client);
        }
        // A second call while an export runs only registers the client; its path and force are
        // ignored.
        if (exportThread != null && exportThread.isAlive()) {
            return;
        }

        // Cleared before the new thread starts, so a cancel meant for an earlier export does not
        // stop this one at its first item.
        cancelled = false;
        final Context appContext = context.getApplicationContext();
        exportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Every return from runExport sends one end state, after that run's progress
                // messages.
                sendState(runExport(appContext, path, force));
            }
        });
        exportThread.start();
    }

    public static void cancelExport() {
        // Not synchronized; the running export sees the flag at its next item check or when a
        // failed download returns, but a download in progress is not stopped.
        cancelled = true;
    }

    public static synchronized void removeClient(Messenger client) {
        clients.remove(client);
    }

    public static File getExportDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Shoebox Export");
    }

    /**
     * Usable bytes on the volume of dir, or of its nearest existing parent.
     */
    public static long getAvailableBytes(File dir) {
        File existing = dir;
        // For a missing export directory the walk stops at its first existing parent, such as
        // Pictures, whose volume the directory would be created on.
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        // With no existing ancestor 0 is returned, which runExport treats as a full device for any
        // item larger than 0 bytes.
        return existing != null ? existing.getUsableSpace() : 0L;
    }

    /**
     * GET with the account's credentials, as the API client sends them.
     */
    public static Response get(Context context, String url) throws IOException {
        Request.Builder builder = HttpRequests.newRequestBuilder(context);
        String email = ShoeboxSyncService.getAccountEmail(context);
        String token = ShoeboxSyncService.getAccountToken(context);
        // Unless both values are present, the request goes out with no Authorization header.
        if (email != null && token != null) {
            builder.addHeader("Authorization", Credentials.basic(email, token));
        }
        return HttpRequests.execute(context, httpClient, HttpRequests.buildGetRequest(builder, url));
    }

    /**
     * Saves the body of a 200 answer as target, through a ".part" file so that an interrupted
     * download never looks complete. Returns false for a missing URL or any other status.
     */
    public static boolean download(Context context, String url, File target) throws IOException {
        if (url == null) {
            return false;
        }

        Response response = get(context, url);
        try {
            if (response.code() != 200) {
                return false;
            }
            // For target IMG_1.jpg the body goes to IMG_1.jpg.part, which is renamed only after
            // the sink has closed; a failed rename returns false.
            File part = new File(target.getPath() + ".part");
            BufferedSink sink = Okio.buffer(Okio.sink(part));
            try {
                sink.writeAll(response.body().source());
            } finally {
                sink.close();
            }
            return part.renameTo(target);
        } finally {
            response.close();
        }
    }

    private static UPLOAD_STATE runExport(Context context, String path, boolean force) {
        File dir = getExportDirectory();
        // A missing list path, or an export directory that cannot be created, fails before any
        // list is read.
        if (path == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return UPLOAD_STATE.EXPORT_FAILED;
        }

        try {
            // First pass: counts only non-duplicate entries, so progress has a total before any
            // download; Scanner cannot rewind, hence the second reader.
            int total = 0;
            ExportFileReader reader = new ExportFileReader(path);
            while (reader.hasMoreElements()) {
                if (!((ExportFileReader.ExportFileEntry) reader.nextElement()).isDuplicate) {
                    total++;
                }
            }
            reader.scanner.close();

            int saved = 0;
            int savedNow = 0;
            int index = 0;
            reader = new ExportFileReader(path);
            try {
                while (reader.hasMoreElements()) {
                    ExportFileReader.ExportFileEntry entry = (ExportFileReader.ExportFileEntry) reader.nextElement();
                    if (entry.isDuplicate) {
                        continue;
                    }
                    // Counts non-duplicate entries only, and is raised before the checks so that
                    // it names the item being worked on.
                    index++;

                    // Checked in this order before each item; force skips only the connection
                    // check and cannot bypass cancel, coverage or battery.
                    if (cancelled) {
                        return UPLOAD_STATE.EXPORT_CANCELLED;
                    }
                    if (!AppUtils.isOnline(context)) {
                        return UPLOAD_STATE.EXPORT_STOPPED_COVERAGE;
                    }
                    if (!force && !AppUtils.hasActiveConnection(context)) {
                        return UPLOAD_STATE.EXPORT_STOPPED_WIFI;
                    }
                    if (AppUtils.isBatteryLow(context)) {
                        return UPLOAD_STATE.EXPORT_STOPPED_BATTERY;
                    }

                    // A file of the same name and size counts as saved by an earlier run; another
                    // item of the same name gets its key in front.
                    String name = entry.item.getFileName(true);
                    File target = new File(dir, name);
                    // If IMG_1.jpg exists with 1000 bytes and the entry's size is 2048, the target
                    // becomes key-IMG_1.jpg; an existing file whose size matches keeps the plain
                    // name.
                    if (target.exists() && target.length() != entry.size) {
                        target = new File(dir, entry.item.key + "-" + name);
                    }
                    // Only a missing file or one of the wrong size is downloaded, after the listed
                    // size has been checked against the usable bytes.
                    if (!target.exists() || target.length() != entry.size) {
                        if (getAvailableBytes(dir) < entry.size) {
                            return UPLOAD_STATE.EXPORT_DEVICE_FULL;
                        }
                        if (!download(context, entry.item.getUrl(context, PhotoSize.ORIGINAL), target)) {
                            return UPLOAD_STATE.EXPORT_FAILED;
                        }
                        savedNow++;
                    }
                    // saved also counts items that were already present, while savedNow counts
                    // only this run's downloads; with 3 items of which 1 existed, the last
                    // progress is {3, 3, 2, 3}.
                    saved++;

                    sendProgress(saved, total, savedNow, index);
                }
            } finally {
                reader.scanner.close();
            }
            return UPLOAD_STATE.EXPORT_COMPLETE;
        } catch (FileNotFoundException e) {
            return UPLOAD_STATE.EXPORT_FAILED;
        } catch (IOException e) {
            // Any other I/O error, such as a dropped download, is reported as a cancel if the flag
            // was set in the meantime.
            return cancelled ? UPLOAD_STATE.EXPORT_CANCELLED : UPLOAD_STATE.EXPORT_INTERRUPTED;
        }
    }

    /**
     * Sends {saved in all, to save, saved by this run, current item}, the order of
     * SyncStatusHandler.Listener.onSyncProgress.
     */
    private static void sendProgress(int saved, int total, int savedNow, int index) {
        Bundle data = new Bundle();
        data.putIntArray("exportProgress", new int[] { saved, total, savedNow, index });
        send(data);
    }

    private static void sendState(UPLOAD_STATE state) {
        Bundle data = new Bundle();
        data.putInt("exportState", state.ordinal());
        send(data);
    }

    private static synchronized void send(Bundle data) {
        for (Messenger client : clients) {
            // Each client gets its own Message and its own copy of the Bundle rather than one
            // shared instance.
            Message msg = Message.obtain(null, MESSAGE_EXPORT_STATUS);
            msg.setData(new Bundle(data));
            try {
                client.send(msg);
            } catch (RemoteException e) {
                // the client is gone
            }
        }
    }
}
