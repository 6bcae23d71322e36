package com.milelix.shoebox.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.FileSources;
import com.milelix.shoebox.net.HttpRequests;
import com.milelix.shoebox.net.ProgressRequestBody;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.queue.PhotoEnumeration;
import com.milelix.shoebox.sync.queue.UploadStatus;
import com.milelix.shoebox.sync.queue.UploadStatusStore;
import com.milelix.shoebox.sync.queue.VideoEnumeration;
import com.milelix.shoebox.sync.queue.media.MediaFile;
import com.milelix.shoebox.sync.queue.media.VideoFile;
import com.milelix.shoebox.ui.video.transcoder.CodecSet;
import com.milelix.shoebox.ui.video.transcoder.Transcoder;
import com.google.android.gms.analytics.Tracker;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * A FutureTask whose result comes from one UploadWorker sync pass: photos first, then videos. The
 * constructor registers the worker as a broadcast receiver, and done() unregisters it, so every
 * created task must reach done().
 */
final class PhotoSyncTask extends FutureTask<Boolean> {
    private SyncDoneListener listener;
    Context context;
    boolean storageMounted;
    UploadWorker worker;

    static SharedPreferences getSyncFoldersPrefs(Context context) {
        return context.getSharedPreferences("syncFolders", AppUtils.getPreferencesMode());
    }

    /**
     * A null preferences object falls back to the default folder list; nothing is saved in that
     * case.
     */
    static String[] getSyncFolders(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("syncFolders", AppUtils.getPreferencesMode());

        if (prefs != null) {
            return AppUtils.getSyncFolders(prefs);
        }

        return AppUtils.getDefaultFolders();
    }

    static boolean isImportComplete(Context context, String accountName) {
        SharedPreferences prefs = context.getSharedPreferences("importComplete", AppUtils.getPreferencesMode());

        // The key is the MD5 hex of the account name, so each account has its own flag. A null
        // accountName throws here.
        return prefs.getBoolean(AppUtils.md5Hex(accountName.getBytes()), false);
    }

    static void clearImportComplete(Context context, String accountName) {
        SharedPreferences.Editor editor = context.getSharedPreferences("importComplete", AppUtils.getPreferencesMode())
            .edit();

        editor.putBoolean(AppUtils.md5Hex(accountName.getBytes()), false);
        editor.apply();
    }

    static void markImportComplete(Context context, String accountName) {
        SharedPreferences.Editor editor = context.getSharedPreferences("importComplete", AppUtils.getPreferencesMode())
            .edit();

        editor.putBoolean(AppUtils.md5Hex(accountName.getBytes()), true);
        editor.apply();
    }

    /**
     * Clears the whole "photoUploadStatus" file, which is not per account. It also clears this
     * account's sent map, which holds both the full-send and ".screen" preview keys for photos and
     * videos.
     */
    static void resetPhotoUploadStatus(Context context, String accountName) {
        SharedPreferences.Editor editor = context.getSharedPreferences("photoUploadStatus", AppUtils.getPreferencesMode())
            .edit();

        editor.clear();
        editor.apply();

        SharedPreferences.Editor photoEditor = context.getSharedPreferences("sentFilenames" +
                AppUtils.md5Hex(accountName.getBytes()), AppUtils.getPreferencesMode())
            .edit();

        photoEditor.clear();
        photoEditor.apply();
    }

    static void clearSentFilename(Context context, String accountName, String filename) {
        SharedPreferences.Editor editor = context.getSharedPreferences("sentFilenames" +
                AppUtils.md5Hex(accountName.getBytes()), AppUtils.getPreferencesMode())
            .edit();

        editor.putBoolean(filename, false);
        editor.apply();
    }

    static boolean isFilenameSent(Context context, String accountName, String filename) {
        SharedPreferences preferences = context.getSharedPreferences("sentFilenames" +
                AppUtils.md5Hex(accountName.getBytes()), AppUtils.getPreferencesMode());

        return preferences.getBoolean(filename, false);
    }

    static boolean isTranscodeFailed(Context context, String filename) {
        SharedPreferences preferences = context.getSharedPreferences("transcodeFailuresNew",
                AppUtils.getPreferencesMode());

        return preferences.getBoolean(filename, false);
    }

    static void clearTranscodeFailure(Context context, String filename) {
        SharedPreferences.Editor editor = context.getSharedPreferences("transcodeFailuresNew",
            AppUtils.getPreferencesMode())
            .edit();

        editor.putBoolean(filename, false);
        // commit writes synchronously, unlike the apply calls elsewhere, so the cleared flag is on
        // disk when this returns.
        editor.commit();
    }

    static void clearTranscodeFailures(Context context) {
        // Both the "transcodeFailures" and "transcodeFailuresNew" files are cleared, but only
        // "transcodeFailuresNew" is read by this class.
        SharedPreferences.Editor editor = context.getSharedPreferences("transcodeFailures", AppUtils.getPreferencesMode())
            .edit();

        editor.clear();
        editor.apply();

        editor = context.getSharedPreferences("transcodeFailuresNew", AppUtils.getPreferencesMode())
            .edit();

        editor.clear();
        editor.apply();
    }

    static void markFilenameSent(Context context, String accountName, String filename) {
        SharedPreferences.Editor editor = context.getSharedPreferences("sentFilenames" +
                AppUtils.md5Hex(accountName.getBytes()), AppUtils.getPreferencesMode())
            .edit();

        editor.putBoolean(filename, true);
        editor.apply();
    }

    static void markFilenameScreenSent(Context context, String accountName, String filename) {
        SharedPreferences.Editor editor = context.getSharedPreferences("sentFilenames" +
                AppUtils.md5Hex(accountName.getBytes()), AppUtils.getPreferencesMode())
            .edit();

        // The ".screen" suffix keeps a preview send separate from the full send of the same
        // filename. Setting one never sets the other.
        editor.putBoolean(filename + ".screen", true);
        editor.apply();
    }

    /**
     * Reads the stored status and publishes the same values back without changing any of them.
     */
    public static void resetUploadStatus(Context context) {
        SharedPreferences status = context.getSharedPreferences("photoUploadStatus",
                AppUtils.getPreferencesMode());

        UploadStatus uploadStatus = UploadStatusStore.getProgress(status);

        UploadStatusStore.publishProgress(status, uploadStatus.state, uploadStatus.total,
            uploadStatus.sent, uploadStatus.pending, uploadStatus.errors, uploadStatus.fileUrl,
            uploadStatus.photoSent, uploadStatus.photoTotal, uploadStatus.wifi);
    }

    public static PhotoSyncTask create(
        Context context, SyncDoneListener listener, String accountName,
        String accountSecret) {
        return new PhotoSyncTask(new UploadWorker(), listener, context, accountName, accountSecret);
    }

    private PhotoSyncTask(
        UploadWorker worker, SyncDoneListener listener, Context context,
        String accountName, String accountSecret) {
        super(worker);
        this.context = context;
        this.listener = listener;
        this.worker = worker;
        storageMounted = AppUtils.isVideoBeta(this.context);

        boolean batteryPresent = true;
        int status = -1;
        int level = 0;
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // registerReceiver returns the current sticky battery intent when one matches. The same
        // call keeps the worker receiving later battery and connectivity broadcasts.
        Intent batteryStatus = context.registerReceiver(worker, filter);

        if (batteryStatus == null) {
            // A null receiver registers nothing and only fetches the sticky intent.
            batteryStatus = context.registerReceiver(null, filter);
        }

        if (batteryStatus != null) {
            batteryPresent = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, status);

            int level2 = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Battery percentage, for example level 90 and scale 200 give 45. When both extras are
            // missing, -1 * 100 / -1 gives 100, which counts as charging below.
            level = level2 * 100 / scale;
        }

        boolean batteryOverride;
        boolean charging;
        boolean isBatteryLow;

        // A device without a battery behaves as if the user had overridden the battery checks.
        batteryOverride = AppUtils.isBatteryOverride(context) || !batteryPresent;

        // A full charge level counts as charging even when the status reports something else.
        charging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
            (status == BatteryManager.BATTERY_STATUS_FULL) || (level == 100) || !batteryPresent;
        // Low means below 15 percent, and only when a battery is present.
        isBatteryLow = batteryPresent && (level < 15);

        UploadWorker worker2 = this.worker;

        worker2.storageMounted = AppUtils.isVideoBeta(context);
        worker2.photosEnabled = worker2.storageMounted && VideoUtils.hasPendingVideos(context);
        worker2.videosEnabled = VideoUtils.isRotateFixReady(context);

        worker.transcodeConfig = CodecSet.getCodecPreferences(context);
        // Videos whose scanned duration exceeds this value are neither counted nor uploaded in the
        // video phase.
        worker.maxVideoSeconds = CodecSet.getMaxVideoLength(worker.transcodeConfig);
        worker.analyticsTracker = AppUtils.getAnalyticsTracker(context);

        SharedPreferences syncFolders = context.getSharedPreferences("syncFolders", AppUtils.getPreferencesMode());
        // A stored list without the movies folder gets the default folders added. With no stored
        // list, the defaults are used and saved.
        String[] folders = (syncFolders != null) ? AppUtils.getSyncFolders(syncFolders) : null;

        if (folders != null) {
            if (!AppUtils.containsMoviesDir(folders)) {
                folders = AppUtils.addDefaultSyncFolders(syncFolders, folders);
            }
        } else {
            folders = AppUtils.getDefaultFolders();

            if (syncFolders != null) {
                AppUtils.saveSyncFolders(syncFolders, folders);
            }
        }

        worker.photoQueue = new PhotoEnumeration(context, folders);
        worker.videoQueue = new VideoEnumeration(context, folders);
        worker.userId = AppUtils.getUserAgent(context);

        worker.accountName = accountName;
        worker.accountSecret = accountSecret;
        // The per-account file names use the MD5 hex of the account name, so the sent, key-to-path
        // and blacklist maps are kept apart for each account.
        worker.sentFilenamesPrefs = context.getSharedPreferences("sentFilenames" +
                AppUtils.md5Hex(accountName.getBytes()), AppUtils.getPreferencesMode());
        worker.sentFilenamesEditor = worker.sentFilenamesPrefs.edit();
        worker.userToken = AppUtils.getAppVersionName(context);
        worker.uploadStatusPrefs = context.getSharedPreferences("photoUploadStatus",
                AppUtils.getPreferencesMode());
        worker.keyToPathPrefs = context.getSharedPreferences(
                "com.milelix.shoeboxvideoKeyToFilePath" + AppUtils.md5Hex(accountName.getBytes()),
                AppUtils.getPreferencesMode());
        worker.keyToPathEditor = worker.keyToPathPrefs.edit();
        worker.blacklistPrefs = context.getSharedPreferences("com.milelix.shoeboxvideoBlacklist" +
                AppUtils.md5Hex(accountName.getBytes()), AppUtils.getPreferencesMode());
        worker.blacklistEditor = worker.blacklistPrefs.edit();
        worker.transcodeFailuresPrefs = context.getSharedPreferences("transcodeFailuresNew",
                AppUtils.getPreferencesMode());
        worker.transcodeFailuresEditor = worker.transcodeFailuresPrefs.edit();
        worker.storageDir = AppUtils.getVideoTempDir();
        worker.batteryOverride = batteryOverride;
        worker.powerConnected = charging;
        worker.batteryLow = isBatteryLow;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored device name and id win over the computed defaults. They are sent as
        // source_name and source_unique_id.
        worker.deviceName = prefs.getString("pref_key_device_name", AppUtils.getDeviceModel());
        worker.deviceId = prefs.getString("pref_key_device_id", AppUtils.getDeviceId(context));

        SharedPreferences preferences = AppUtils.getAppPreferences(context);

        // With no saved settings, the worker syncs over wifi only.
        worker.syncOverWifiOnly = preferences.getBoolean("pref_key_sync_wifi", true);
        worker.syncOverNetwork = preferences.getBoolean("pref_key_sync_network", false);
        worker.syncMostlyWifi = preferences.getBoolean("pref_key_sync_mostly_wifi", false);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // This sets the starting network state. After this, only CONNECTIVITY_ACTION broadcasts
        // update it.
        worker.updateNetworkState(connectivity);

        // The battery override applies to a single pass. It is cleared once it has been used on a
        // device with a battery.
        if (batteryOverride && batteryPresent) {
            AppUtils.setBatteryOverride(context, false);
        }
    }

    @Override
    protected final void done() {
        // The listener is notified at most once, because it is cleared right after the call.
        if (listener != null) {
            listener.onSyncDone(context);
            listener = null;
        }

        if ((context != null) && (worker != null)) {
            // On an auth or upgrade failure, notification 1 is cancelled.
            if (worker.authFailed || worker.upgradeRequired) {
                AppUtils.cancelNotification(context, 1);
            }

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That exception is ignored so that done() always finishes.
            try {
                context.unregisterReceiver(worker);
            } catch (IllegalArgumentException exception) {
            }

            // Nulling these fields makes a second call skip this block.
            worker = null;
            context = null;
        }
    }

    @Override
    public final boolean isCancelled() {
        // A cancel flag set on the worker also counts as cancelled. After done() only the
        // FutureTask state is left.
        return super.isCancelled() || ((worker != null) && worker.cancelled);
    }

    public final void reloadStatus() {
        if (worker != null) {
            worker.reloadUploadStatus();
        }
    }

    public interface SyncDoneListener {
        void onSyncDone(Context context);
    }

    static final class ShouldSendResponse {
        String body;
        int statusCode;

        /**
         * The status and body are read once. If reading the body fails, body becomes null, which
         * matches none of the strings the callers compare against.
         */
        ShouldSendResponse(Response response) {
            statusCode = response.code();

            try {
                body = response.body().string();
            } catch (Exception exception) {
                body = null;
            }
        }
    }

    static final class UploadResponse {
        String body;
        int statusCode;

        UploadResponse(Response response) {
            statusCode = response.code();

            try {
                body = response.body().string();
            } catch (Exception exception) {
                body = null;
            }
        }

        /**
         * Only status 200 counts as OK. The body is checked separately by callers.
         */
        public final boolean isOk() {
            return (statusCode == 200);
        }
    }

    /**
     * Does the actual sync. onReceive changes the network, battery and power flags while a pass
     * runs, and every upload check reads their current values.
     */
    static final class UploadWorker extends BroadcastReceiver implements HttpRequests.ProgressListener, Callable {
        Tracker analyticsTracker;
        boolean authFailed;
        boolean cancelled;
        private long bytesSent;
        private long bytesTotal;
        String deviceId;
        String deviceName;
        boolean syncOverWifiOnly;
        boolean syncOverNetwork;
        boolean syncMostlyWifi;
        boolean powerConnected;
        boolean batteryOverride;
        boolean batteryLow;
        private boolean wifiAvailable;
        private boolean cellAvailable;
        private NetworkInfo activeNetwork;
        boolean photosEnabled;
        boolean videosEnabled;
        private String currentPath;
        PhotoEnumeration photoQueue;
        VideoEnumeration videoQueue;

        // --- BEGIN UI status progress fields ---
        private int photosScanned;
        private int photosUploaded;
        private int alreadySentCount;
        private int photosPending;
        private int photosFailed;
        // --- END UI status progress fields ---

        // --- BEGIN video status progress fields ---
        private int videosSkipped;
        // --- END video status progress fields ---

        SharedPreferences.Editor transcodeFailuresEditor;
        SharedPreferences.Editor blacklistEditor;
        SharedPreferences.Editor sentFilenamesEditor;
        SharedPreferences blacklistPrefs;
        SharedPreferences sentFilenamesPrefs;
        SharedPreferences keyToPathPrefs;
        SharedPreferences.Editor keyToPathEditor;
        SharedPreferences uploadStatusPrefs;
        SharedPreferences transcodeConfig;
        SharedPreferences transcodeFailuresPrefs;
        String accountName;
        String accountSecret;
        String storageDir;
        String userId;
        String userToken;
        private boolean uploadingVideos;
        boolean storageMounted;
        private boolean videoTimeExhausted;
        boolean upgradeRequired;
        int maxVideoSeconds;

        private UploadWorker() {
        }

        /**
         * The value returned here becomes the result of the PhotoSyncTask.
         */
        @Override
        public final Object call() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            return runSyncPass();
        }

        // --- BEGIN BroadcastReceiver implementation ---
        @Override
        public final void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED is in the filter but matches no branch, so level changes
            // after start only arrive through BATTERY_LOW and BATTERY_OKAY.
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                updateNetworkState(connectivity);

                return;
            }

            if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                batteryLow = true;

                return;
            }

            if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
                batteryLow = false;

                return;
            }

            if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                powerConnected = true;

                return;
            }

            if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                powerConnected = false;
            }
        }

        // --- END BroadcastReceiver implementation ---

        public final void reloadUploadStatus() {
            // Republishes the stored status unchanged; no counter of this worker is used.
            UploadStatus status = UploadStatusStore.getProgress(uploadStatusPrefs);

            UploadStatusStore.publishProgress(uploadStatusPrefs, status.state, status.total, status.sent,
                status.pending, status.errors, status.fileUrl, status.photoSent, status.photoTotal,
                status.wifi);
        }

        /**
         * Returns FALSE when the photo phase ended in any state other than DONE_NEW_PHOTOS, or
         * when the video phase throws. Returns TRUE when video storage is off or no video is
         * pending. Otherwise the result depends on the final video state.
         */
        private Boolean runSyncPass() {
            // When this is false, the last photo of the pass carries import_complete.
            boolean complete = photosEnabled;

            // The counters are shared: they count photos here and are reset to count videos in the
            // second phase.
            resetCounters();
            UploadStatusStore.publishProgress(uploadStatusPrefs,
                UploadStatusStore.UploadState.LOADING_PHOTOS.code, photosScanned, photosUploaded,
                photosPending, photosFailed, null, 0L, 0L, 0);

            // --- BEGIN scanning photo files ---
            boolean fullUpdate = isPhotoSyncAllowed() || syncOverNetwork;
            // fullUpdate (declared above) means full-size uploads; otherwise only downscaled
            // previews go out. uploadVideos stays true when no photo is pending at all.
            boolean uploadVideos = true;
            // Counts unsent photos in preview mode. The value is published in the alreadySent slot
            // and passed to uploadPhoto as alreadySent.
            int preview = 0;

            // The first pass only counts entries; uploading happens in the second pass after
            // rewind. Null entries are skipped and not counted.
            while (photoQueue.hasMoreElements() && !authFailed) {
                MediaFile entry = photoQueue.nextItem();

                if (entry == null) {
                    continue;
                }

                ++photosScanned;

                String path = entry.getPath();
                boolean sent = isPhotoUploaded(path);
                boolean screenSent = isPhotoScreenSent(path);

                // In full mode, every photo not fully sent is pending. In preview mode, only
                // photos with neither a full nor a preview send are pending.
                if ((fullUpdate && !sent) || (!fullUpdate && !sent && !screenSent)) {
                    ++photosPending;
                }

                if (!fullUpdate && !sent) {
                    ++preview;
                }

                if (sent) {
                    ++alreadySentCount;
                }
            }

            // At this point the stored count is a count of fully sent photos seen by the scan.
            UploadStatusStore.setSyncedPhotoCount(uploadStatusPrefs, alreadySentCount);

            // Nothing scanned and nothing pending both end the photo phase without building a
            // client. Video upload still follows in both cases.
            if (photosScanned == 0) {
                int state = UploadStatusStore.UploadState.DONE_NO_MEDIA.code;

                UploadStatusStore.publishProgress(uploadStatusPrefs, state, photosScanned, photosUploaded,
                    photosPending, photosFailed, null, 0L, 0L, preview);
            } else if (photosPending == 0) {
                int state = UploadStatusStore.UploadState.DONE_NO_UPDATE.code;

                UploadStatusStore.publishProgress(uploadStatusPrefs, state, photosScanned, photosUploaded,
                    photosPending, photosFailed, null, 0L, 0L, preview);
            } else {
                int state;

                if (fullUpdate) {
                    state = UploadStatusStore.UploadState.UPLOADING_PHOTOS.code;
                } else {
                    state = UploadStatusStore.UploadState.UPLOADING_PREVIEWS.code;
                }

                UploadStatusStore.publishProgress(uploadStatusPrefs, state, photosScanned, photosUploaded,
                    photosPending, photosFailed, null, 0L, 0L, preview);

                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

                HttpRequests.withAuthorization(builder, Credentials.basic(accountName, accountSecret));
                // Photo timeouts are 360000. The video client below uses 1800000, five times as
                // long.
                HttpRequests.withConnectTimeout(builder, 360000);
                HttpRequests.withReadTimeout(builder, 360000);

                OkHttpClient client = builder.build();

                // The second pass walks the same queue again, so its entries line up with the
                // counts from the first pass.
                photoQueue.rewind();

                // full-update mode as re-evaluated for each photo
                boolean currentFullUpdate = fullUpdate;
                // These flags record why the loop stopped. They stay false when it runs to the
                // end.
                boolean lowBatteryStatus = false;
                boolean wifiMissing = false;
                boolean noCoverage = false;

                while (photoQueue.hasMoreElements() && !authFailed) {
                    // The mode is re-evaluated for every photo, so a pass can switch between full
                    // and preview uploads as wifi, power or battery change.
                    currentFullUpdate = isPhotoSyncAllowed() || syncOverNetwork;

                    MediaFile entry = photoQueue.nextItem();

                    if (entry == null) {
                        continue;
                    }

                    String path = entry.getPath();
                    boolean sent = isPhotoUploaded(path);
                    boolean screenSent = isPhotoScreenSent(path);

                    // This is the same rule as the pending count, applied with the current mode.
                    if (!sent && (currentFullUpdate || !screenSent)) {
                        if (isPhotoUploadAllowed() && !cancelled) {
                            // import_complete goes only with the last queue entry, and only when
                            // that entry is actually uploaded.
                            boolean finalFile = !complete && !photoQueue.hasMoreElements();

                            boolean readyToUpload = uploadPhoto(
                                    entry, client, deviceName, deviceId, currentFullUpdate, preview,
                                    finalFile);

                            if (readyToUpload) {
                                ++photosUploaded;
                            } else {
                                ++photosFailed;
                            }
                        } else if (!cancelled) {
                            // Stop reasons are checked in this order: battery, then wifi, then
                            // coverage. If none holds, state keeps the uploading state set before
                            // the loop.
                            boolean syncNetwork = cellAvailable && (syncOverNetwork || syncMostlyWifi);
                            boolean syncWifi = wifiAvailable && syncOverWifiOnly;

                            lowBatteryStatus = (batteryLow && !powerConnected);
                            wifiMissing = (syncOverWifiOnly && !wifiAvailable);
                            noCoverage = (!syncNetwork && !syncWifi);

                            if (lowBatteryStatus) {
                                state = UploadStatusStore.UploadState.STOPPED_BATTERY.code;
                            } else if (wifiMissing) {
                                state = UploadStatusStore.UploadState.STOPPED_WIFI.code;
                            } else if (noCoverage) {
                                state = UploadStatusStore.UploadState.STOPPED_COVERAGE.code;
                            }

                            UploadStatusStore.publishProgress(uploadStatusPrefs, state, photosScanned,
                                photosUploaded, photosPending, photosFailed, currentPath, bytesSent,
                                bytesTotal, preview);

                            // The first refused upload ends the pass. When cancelled, the
                            // remaining entries are passed over without being counted, so the
                            // final state becomes STOPPED_PHOTOS.
                            break;
                        }
                    } else {
                        assert "photo-upload: already uploaded: ".concat(String.valueOf(path)) != null;

                        // A photo counted as pending in full mode, but skipped after the mode
                        // dropped to preview because it already has a preview, counts as uploaded
                        // so the totals still reach photosPending.
                        if (fullUpdate && !currentFullUpdate && !sent) {
                            ++photosUploaded;
                        }
                    }
                }

                int finalState;

                // A recorded stop reason takes precedence over the counts.
                if (lowBatteryStatus) {
                    finalState = UploadStatusStore.UploadState.STOPPED_BATTERY.code;
                } else if (wifiMissing) {
                    finalState = UploadStatusStore.UploadState.STOPPED_WIFI.code;
                } else if (noCoverage) {
                    finalState = UploadStatusStore.UploadState.STOPPED_COVERAGE.code;
                } else {
                    int uploadCount = photosUploaded + photosFailed;

                    // Done means every pending photo was either uploaded or failed.
                    if (uploadCount >= photosPending) {
                        if (currentFullUpdate) {
                            finalState = UploadStatusStore.UploadState.DONE_NEW_PHOTOS.code;
                        } else {
                            finalState = UploadStatusStore.UploadState.DONE_NEW_PREVIEWS.code;
                        }
                    } else {
                        finalState = UploadStatusStore.UploadState.STOPPED_PHOTOS.code;
                    }
                }

                // Never below zero. For example, 10 scanned, 4 pending, 2 uploaded and 1 failed
                // leave 1 remaining, and the sent count becomes 10 - 1 - 1 = 8.
                int total = Math.max(0, photosPending - (photosUploaded + photosFailed));

                alreadySentCount = photosScanned - photosFailed - total;

                UploadStatusStore.setSyncedPhotoCount(uploadStatusPrefs, alreadySentCount);
                UploadStatusStore.publishProgress(uploadStatusPrefs, finalState, photosScanned,
                    photosUploaded, photosPending, photosFailed, null, 0L, 0L, preview);

                // Each mark already calls apply; this applies any edits still pending on the
                // shared editor.
                sentFilenamesEditor.apply();

                // Videos follow only a photo phase that finished with new full-size photos, or one
                // that had nothing pending.
                uploadVideos = (finalState == UploadStatusStore.UploadState.DONE_NEW_PHOTOS.code);
            }

            // --- END scanning and uploading photo files ---

            if (!uploadVideos) {
                return Boolean.FALSE;
            }

            // With video storage off, the pass counts as successful and videos are skipped.
            if (!storageMounted) {
                return Boolean.TRUE;
            }

            // --- BEGIN upload videos ---
            uploadingVideos = true;

            try {
                Tracker tracker = analyticsTracker;

                // alreadySentCount and videosSkipped are not touched by resetCounters.
                resetCounters();

                int state = UploadStatusStore.UploadState.LOADING_VIDEOS.code;

                UploadStatusStore.publishProgress(uploadStatusPrefs, state, photosScanned,
                    photosUploaded, photosPending, photosFailed, null, 0L, 0L, 0);

                // --- BEGIN scanning video files ---
                while (videoQueue.hasMoreElements() && !authFailed) {
                    VideoFile entry = videoQueue.nextFile();

                    if (entry == null) {
                        continue;
                    }

                    String path = entry.getPath();

                    // Blacklisted and transcode-failed paths are left out of the counts, and the
                    // upload loop skips them the same way.
                    if (isVideoBlacklisted(path)) {
                        continue;
                    }

                    if (isVideoTranscodeFailed(path)) {
                        continue;
                    }

                    // The scan id is the path's hashCode as a string. A null result leaves the
                    // file uncounted.
                    MediaItem item = VideoUtils.scanVideo(entry, String.valueOf(path.hashCode()));

                    if (item != null) {
                        // Videos over maxVideoSeconds are not counted, which matches the skip in
                        // the upload loop.
                        if (item.getDurationSeconds() > maxVideoSeconds) {
                            continue;
                        }
                        ++photosScanned;

                        // An uploaded video is pending again when rotate fixes are enabled and
                        // this path still needs one.
                        if (!isVideoUploaded(path) ||
                                (videosEnabled && VideoUtils.needsRotateFix(path))) {
                            ++photosPending;
                        } else {
                            ++videosSkipped;
                        }
                    }
                }

                UploadStatusStore.setSyncedVideoCount(uploadStatusPrefs, videosSkipped);

                // With no video scanned or none pending, the pass ends as TRUE with DONE_NO_UPDATE
                // and no client is built.
                if (photosScanned == 0) {
                    int doneState = UploadStatusStore.UploadState.DONE_NO_UPDATE.code;

                    UploadStatusStore.publishProgress(uploadStatusPrefs, doneState, photosScanned,
                        photosUploaded, photosPending, photosFailed, null, 0L, 0L, 0);

                    return true;
                }

                if (photosPending == 0) {
                    int doneState = UploadStatusStore.UploadState.DONE_NO_UPDATE.code;

                    UploadStatusStore.publishProgress(uploadStatusPrefs, doneState, photosScanned,
                        photosUploaded, photosPending, photosFailed, null, 0L, 0L, 0);

                    return true;
                }

                // --- END scanning video files ---

                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

                HttpRequests.withAuthorization(builder, Credentials.basic(accountName, accountSecret));
                HttpRequests.withConnectTimeout(builder, 1800000);
                HttpRequests.withReadTimeout(builder, 1800000);

                OkHttpClient client = builder.build();

                videoQueue.rewind();

                // These start as a snapshot and are refreshed only when an upload is refused. The
                // final state is derived from them.
                boolean lowBattery = batteryLow;
                boolean unplugged = !powerConnected;
                boolean noWifi = !wifiAvailable;
                boolean lowStorage = !VideoUtils.hasEnoughFreeSpace(storageDir);
                boolean noVideoTime = videoTimeExhausted;

                // --- BEGIN uploading video files ---
                while (!lowStorage && !noVideoTime && videoQueue.hasMoreElements() && !authFailed) {
                    // Running out of storage or video time stops the loop before the next entry.
                    VideoFile entry = videoQueue.nextFile();

                    if (entry == null) {
                        continue;
                    }

                    String path = entry.getPath();

                    // These skip checks repeat the scan filters, in the same order apart from the
                    // duration check, so skipped entries were never counted as pending.
                    if (isVideoUploaded(path) &&
                            (!videosEnabled || !VideoUtils.needsRotateFix(path))) {
                        assert "video-upload: already uploaded: ".concat(String.valueOf(path)) != null;

                        continue;
                    }

                    if (isVideoBlacklisted(path)) {
                        assert "video-upload: blacklisted: ".concat(String.valueOf(path)) != null;

                        continue;
                    }

                    if (isVideoTranscodeFailed(path)) {
                        assert "video-upload: failed transcoding: ".concat(String.valueOf(path)) != null;

                        continue;
                    }

                    MediaItem item = VideoUtils.scanVideo(entry, String.valueOf(path.hashCode()));

                    if (item == null) {
                        continue;
                    }

                    if (item.getDurationSeconds() > maxVideoSeconds) {
                        assert "video-upload: video duration too long: ".concat(String.valueOf(path)) != null;

                        continue;
                    }

                    if (isVideoUploadAllowed() && !cancelled) {
                        // The content MD5 identifies the video to the server in both the check and
                        // the upload.
                        String source = AppUtils.md5OfFile(entry);

                        boolean canUpload = shouldSendVideo(
                                entry, item, source, client, deviceName, deviceId);

                        // For a rotate-fix candidate the server is asked a second time under the
                        // rotate-fix key when the plain key was declined. The local rotate-fix
                        // mark is removed after the check, whatever the answer.
                        if (videosEnabled && VideoUtils.needsRotateFix(path)) {
                            if (!canUpload) {
                                source = VideoUtils.getRotateFixKey(source);
                                canUpload = shouldSendVideo(
                                        entry, item, source, client, deviceName, deviceId);
                            }

                            VideoUtils.removeRotateFix(path);
                        }

                        boolean uploaded;
                        VideoFile transcoded;

                        // Every refusal from shouldSendVideo, including errors and blacklisting,
                        // ends with uploaded true, and the video is counted as uploaded.
                        if (canUpload) {
                            transcoded = transcodeVideo(transcodeConfig, tracker, item, entry);

                            // The failed path is recorded so later scans skip it.
                            if (transcoded == null) {
                                markTranscodeFailed(path);
                            }

                            uploaded = (transcoded != null);
                        } else {
                            // server already has this video
                            transcoded = null;
                            uploaded = true;
                        }

                        // Permission is checked again because transcoding can take long enough for
                        // wifi or power to change. When upload is not allowed at this point,
                        // uploaded stays true.
                        if (uploaded && canUpload && isVideoUploadAllowed()) {
                            uploaded = uploadVideo(entry, item, transcoded, source, client,
                                    deviceName, deviceId, !videoQueue.hasMoreElements());
                        }

                        if (uploaded) {
                            ++photosUploaded;
                        } else {
                            ++photosFailed;
                        }

                        // Only outputs under storageDir are deleted, so a source file outside it
                        // is never removed here.
                        if ((transcoded != null) && transcoded.exists() &&
                                transcoded.getPath().startsWith(storageDir)) {
                            AppUtils.deleteFile(transcoded.getPath());
                        }
                    } else if (!cancelled) {
                        // The stop reasons are refreshed here. Any lowStorage or noVideoTime set
                        // now would end the loop even without the break.
                        lowBattery = batteryLow;
                        unplugged = !powerConnected;
                        noWifi = !wifiAvailable;
                        lowStorage = !VideoUtils.hasEnoughFreeSpace(storageDir);
                        noVideoTime = videoTimeExhausted;

                        if (!storageMounted) {
                            state = UploadStatusStore.UploadState.STOPPED_VIDEOS.code;
                        } else if (noVideoTime) {
                            state = UploadStatusStore.UploadState.STOPPED_VIDEO_TIME.code;
                        } else if (noWifi) {
                            state = UploadStatusStore.UploadState.STOPPED_WIFI.code;
                        } else if (lowBattery) {
                            state = UploadStatusStore.UploadState.STOPPED_BATTERY.code;
                        } else if (unplugged) {
                            state = UploadStatusStore.UploadState.STOPPED_POWER.code;
                        } else if (lowStorage) {
                            state = UploadStatusStore.UploadState.STOPPED_STORAGE.code;
                        }

                        // If no reason matches, state keeps the value from LOADING_VIDEOS.
                        UploadStatusStore.publishProgress(uploadStatusPrefs, state, photosScanned,
                            photosUploaded, photosPending, photosFailed, currentPath, bytesSent,
                            bytesTotal, 0);

                        break;
                    }
                }

                // --- END uploading video files ---

                int finalState;

                // This order differs from the one inside the loop, where video time comes first;
                // here wifi comes first and video time last.
                if (storageMounted) {
                    if (noWifi) {
                        finalState = UploadStatusStore.UploadState.STOPPED_WIFI.code;
                    } else if (lowBattery) {
                        finalState = UploadStatusStore.UploadState.STOPPED_BATTERY.code;
                    } else if (unplugged) {
                        finalState = UploadStatusStore.UploadState.STOPPED_POWER.code;
                    } else if (lowStorage) {
                        finalState = UploadStatusStore.UploadState.STOPPED_STORAGE.code;
                    } else if (noVideoTime) {
                        finalState = UploadStatusStore.UploadState.STOPPED_VIDEO_TIME.code;
                    } else {
                        int total = photosUploaded + photosFailed;

                        if (total >= photosPending) {
                            // A pass where every pending video failed ends as DONE_NO_UPDATE, not
                            // DONE_NEW_VIDEOS.
                            if (photosUploaded > 0) {
                                finalState = UploadStatusStore.UploadState.DONE_NEW_VIDEOS.code;
                            } else {
                                finalState = UploadStatusStore.UploadState.DONE_NO_UPDATE.code;
                            }
                        } else {
                            finalState = UploadStatusStore.UploadState.STOPPED_VIDEOS.code;
                        }
                    }
                } else {
                    finalState = UploadStatusStore.UploadState.STOPPED_VIDEOS.code;
                }

                // Never below zero, as in the photo phase. For example, 6 scanned, 3 pending, 1
                // uploaded and 1 failed give 1 remaining and 6 - 1 - 1 = 4 synced.
                int total = Math.max(0, photosPending - (photosUploaded + photosFailed));

                videosSkipped = photosScanned - photosFailed - total;

                UploadStatusStore.setSyncedVideoCount(uploadStatusPrefs, videosSkipped);
                UploadStatusStore.publishProgress(uploadStatusPrefs, finalState, photosScanned,
                    photosUploaded, photosPending, photosFailed, null, 0L, 0L, 0);

                sentFilenamesEditor.apply();

                // TRUE only when at least one video was uploaded and every pending video was
                // handled.
                return (finalState == UploadStatusStore.UploadState.DONE_NEW_VIDEOS.code);
            } catch (Exception exception) {
                // Any exception ends the pass as false without publishing a final state.
                AppUtils.logException(exception);

                return false;
            }
        }

        /**
         * Returns true when the photo is now marked as sent, including when the server already had
         * it. Returns false on failure or an unknown reply. alreadySent is only published.
         */
        private boolean uploadPhoto(
            MediaFile entry, OkHttpClient client, String sourceName, String sourceUniqueId,
            boolean fullUpdate, int alreadySent, boolean done) {
            final String path = entry.getPath();

            assert "photo-upload: selected photo: ".concat(String.valueOf(path)) != null;

            // The check is repeated here, so an already-sent photo returns true without any
            // request.
            if (!isPhotoUploaded(path) && (fullUpdate || !isPhotoScreenSent(path))) {
                try {
                    currentPath = path;
                    bytesSent = 0L;
                    bytesTotal = 0L;

                    int state = fullUpdate
                            ? UploadStatusStore.UploadState.UPLOADING_PHOTOS.code
                            : UploadStatusStore.UploadState.UPLOADING_PREVIEWS.code;

                    UploadStatusStore.publishProgress(uploadStatusPrefs, state, photosScanned, photosUploaded,
                        photosPending, photosFailed, currentPath, bytesSent, bytesTotal, alreadySent);

                    // The whole file is read into memory, and its MD5 is the hash the server
                    // checks.
                    byte[] payload = AppUtils.readBytes(entry);
                    String checksum = AppUtils.md5Hex(payload);

                    List<BasicNameValuePair> params = new LinkedList<>();

                    params.add(new BasicNameValuePair("hash", checksum));

                    String request = "https://secure.photo-backup.example/api/shouldSend?"
                            .concat(String.valueOf(URLEncodedUtils.format(params, "utf-8")));

                    Request filterRequest = HttpRequests.buildGetRequest(userId, userToken, request,
                            Credentials.basic(accountName, accountSecret));

                    // authFailed and upgradeRequired are assigned from this response's status, so
                    // they reflect the last unknown reply.
                    Response response = HttpRequests.executeIfConnected(isPhotoUploadAllowed(), client, filterRequest);

                    String body = response.body().string();

                    boolean shouldSend;

                    // Only the exact bodies "false" and "true" are accepted.
                    if ("false".equals(body)) {
                        shouldSend = false;
                    } else {
                        if (!"true".equals(body)) {
                            int status = response.code();

                            authFailed = status == 401;
                            upgradeRequired = status == 426;

                            assert "photo-upload: unknown shouldSend response...skipping file. (" + body +
                                ")" != null;

                            return false;
                        }

                        shouldSend = true;
                    }

                    if (!fullUpdate) {
                        if (shouldSend) {
                            // Only previews that will actually be sent are downscaled; full
                            // uploads send the original bytes.
                            payload = AppUtils.downscaleJpeg(payload);
                        }
                    }

                    if (shouldSend) {
                        try {
                            long date = entry.getLastModified();
                            // The timestamp is converted from milliseconds to seconds, for example
                            // 1500000000123 becomes "1500000000".
                            String dateString = Long.toString(date / 1000L);
                            boolean uploadOk;
                            // The server receives the stored totals as they were before this
                            // photo.
                            UploadStatus status = UploadStatusStore.getProgress(uploadStatusPrefs);
                            RequestBody body2 = RequestBody.create(HttpRequests.OCTET_STREAM, payload);

                            MultipartBody.Builder body3 = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("client_id", "YOUR_CLIENT_ID").addFormDataPart("source_name", sourceName).addFormDataPart("source_unique_id", sourceUniqueId).addFormDataPart("source_path", path).addFormDataPart("created_at", dateString).addFormDataPart("updated_at", dateString).addFormDataPart("total", String.valueOf(status.total)).addFormDataPart("pending", String.valueOf(status.pending)).addFormDataPart("errors", String.valueOf(status.errors)).addFormDataPart("sent", String.valueOf(status.sent)).addFormDataPart("image", path, body2);

                            // A preview carries the checksum of the full-size bytes.
                            if (!fullUpdate) {
                                body3.addFormDataPart("preview_of_fingerprint", checksum);
                            }

                            if (done) {
                                body3.addFormDataPart("import_complete", "true");
                            }

                            ProgressRequestBody body4 = new ProgressRequestBody(body3.build(), this);
                            Request uploadRequest = HttpRequests.buildPostRequest(
                                    userId, userToken, "https://secure.photo-backup.example/api/upload", body4,
                                    Credentials.basic(accountName, accountSecret));
                            Response uploadResponse = HttpRequests.executeIfConnected(isPhotoUploadAllowed(), client,
                                    uploadRequest);
                            body = uploadResponse.body().string();

                            // Only an exact "true" body marks the photo as sent. Any other body
                            // leaves it unmarked, so it is retried on a later pass.
                            uploadOk = "true".equals(body);

                            if (uploadOk) {
                                if (fullUpdate) {
                                    markPhotoUploaded(path);
                                } else {
                                    markPhotoScreenSent(path);
                                }
                                assert "photo-upload: photo successfully sent [" + (payload.length / 1024) +
                                    " KB]" != null;

                                return true;
                            }

                            assert "photo-upload: photo upload failed. " + body + "[path=" + path + "]" !=
                                null;

                            return false;
                        } catch (Exception exception) {
                            AppUtils.logException(exception);

                            assert "photo-upload: error: ".concat(String.valueOf(exception.getMessage()))
                                != null;

                            return false;
                        }
                    }

                    // The server already has this hash, so the photo is marked locally in the
                    // current mode without being uploaded.
                    if (fullUpdate) {
                        markPhotoUploaded(path);
                    } else {
                        markPhotoScreenSent(path);
                    }

                    return true;
                } catch (Exception exception) {
                    AppUtils.logException(exception);

                    assert "photo-upload: failed ".concat(String.valueOf(exception.getMessage())) !=
                        null;

                    return false;
                }
            }

            assert "photo-upload: already uploaded: ".concat(String.valueOf(path)) != null;

            return true;
        }

        /**
         * Transcodes into storageDir and rewrites the timestamps. Returns the ready file, or null
         * when any step fails. Intermediate files are always deleted.
         */
        private VideoFile transcodeVideo(
            SharedPreferences transcodeConfig, Tracker analyticsTracker,
            MediaItem item, VideoFile entry) {
            String path = entry.getPath();

            assert "video-upload: transcode video: ".concat(String.valueOf(path)) != null;

            RandomAccessFile out = null;
            StringBuilder targetName = new StringBuilder();
            int slash = path.lastIndexOf(File.separatorChar);
            int dot = path.lastIndexOf(".");
            boolean uploadReady = false;
            boolean staySelected;

            // The base name is the text between the last separator and the last dot. For example,
            // "/DCIM/clip.mp4" gives "clip_enc.mp4" for the scratch file and "clip_encstr.mp4" for
            // the ready file.
            if ((slash != -1) && (dot != -1)) {
                targetName.append(path.substring(slash + 1, dot));
            } else {
                targetName.append(Integer.toString(Math.abs(path.hashCode())));
            }

            String scratchFile = storageDir + File.separatorChar +
                targetName.toString() + "_enc" + ".mp4";
            String readyFile = storageDir + File.separatorChar +
                targetName.toString() + "_encstr" + ".mp4";

            currentPath = path;
            bytesSent = 0L;
            bytesTotal = 0L;

            UploadStatusStore.publishProgress(uploadStatusPrefs,
                UploadStatusStore.UploadState.TRANSCODING_VIDEOS.code, photosScanned,
                photosUploaded, photosPending, photosFailed, currentPath, bytesSent,
                bytesTotal, 0);

            // The progress callback publishes transcoding bytes through the same status fields
            // that uploads use.
            Transcoder.TranscodeListener listener = new Transcoder.TranscodeListener() {
                @Override
                public final void onTranscodeStart(String vid) {
                    assert "video-transcode: transcode start; vid=".concat(String.valueOf(vid)) !=
                        null;
                }

                @Override
                public final void onTranscodeDone(String vid, String path) {
                    assert "video-transcode: transcode done; vid=" + vid + "; path=" + path !=
                        null;
                }

                @Override
                public final void onVerifyStart(String vid) {
                    assert "video-transcode: transcode verification start; vid=".concat(
                        String.valueOf(vid)) != null;
                }

                @Override
                public final void onVerifyDone(String vid) {
                    assert "video-transcode: transcode verification done; vid=".concat(
                        String.valueOf(vid)) != null;
                }

                @Override
                public final void onTranscodeError(
                    String vid, int errorCode, boolean terminal) {
                    assert "video-transcode: transcode error; vid=" + vid + "; ec=" +
                        errorCode + "; terminal=" + terminal != null;
                }

                @Override
                public final void onTranscodeProgress(int sent, int total) {
                    bytesSent = sent;
                    bytesTotal = total;
                    UploadStatusStore.publishProgress(uploadStatusPrefs,
                        UploadStatusStore.UploadState.TRANSCODING_VIDEOS.code, photosScanned,
                        photosUploaded, photosPending, photosFailed, currentPath, bytesSent,
                        bytesTotal, 0);
                }
            };

            assert "video-transcode: transcode request=" + item.sourceId != null;

            // The listener is removed in finally, so it never outlives this call.
            Transcoder.addListener(listener);

            try {
                uploadReady = Transcoder.transcode(entry, item, scratchFile,
                        transcodeConfig, analyticsTracker);
            } catch (Exception exception) {
                AppUtils.logException(exception);
                assert "video-transcode: transcoding error=".concat(
                    String.valueOf(exception.getMessage())) != null;
            } finally {
                Transcoder.removeListener(listener);
            }

            File scratchHandle = new File(scratchFile);

            // A missing or zero-length output counts as a failure even when transcode reports
            // success.
            if (!uploadReady || !scratchHandle.exists() || (scratchHandle.length() == 0L)) {
                AppUtils.deleteFile(scratchHandle.getAbsolutePath());

                return null;
            }

            // item.timestamp is in seconds, while entry.getLastModified() is in milliseconds.
            Date timestamp = new Date(item.timestamp * 1000L);
            Date lastModified = new Date(entry.getLastModified());
            String encoderTag = Transcoder.getEncoderTag();
            boolean success = false;

            try {
                Movie movie = MovieCreator.build(scratchFile);

                for (Track track : movie.getTracks()) {
                    TrackMetaData meta = track.getTrackMetaData();

                    if (meta != null) {
                        meta.setCreationTime(timestamp);
                        meta.setModificationTime(lastModified);
                    }
                }

                Container build = VideoUtils.buildMovieWithMetadata(path, movie, encoderTag, timestamp.getTime());

                // The movie header gets the same times as the tracks.
                for (Box box : build.getBoxes()) {
                    if (box instanceof MovieBox) {
                        MovieHeaderBox header = ((MovieBox) box).getMovieHeaderBox();

                        if (header != null) {
                            header.setCreationTime(timestamp);
                            header.setModificationTime(lastModified);
                        }
                    }
                }

                out = new RandomAccessFile(readyFile, "rw");
                build.writeContainer(out.getChannel());
                success = true;
            } catch (Exception exception) {
                AppUtils.logException(exception);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception exception) {
                    }
                }
            }

            // The scratch file is removed whether or not the rewrite succeeded.
            if (scratchHandle.exists()) {
                AppUtils.deleteFile(scratchHandle.getAbsolutePath());
            }

            VideoFile result = (VideoFile) FileSources.fromFile(new File(readyFile));

            // A failed or empty rewrite deletes the ready file and returns null.
            staySelected = success && result.exists() && (result.getSize() != 0L);

            if (!staySelected) {
                AppUtils.deleteFile(result.getPath());

                return null;
            }

            return result;
        }

        /**
         * Returns true only for a 200 "true" reply. Every other reply returns false and records a
         * local mark; an exception returns false with no mark.
         */
        private boolean shouldSendVideo(
            MediaFile entry, MediaItem item, String source, OkHttpClient client,
            String sourceName, String sourceUniqueId) {
            String sourceId = item.sourceId;
            String length = Long.toString(item.getDurationSeconds());
            String timestamp = Long.toString(item.timestamp);
            String date = Long.toString(entry.getLastModified() / 1000L);

            try {
                // The server is contacted while the TRANSCODING_VIDEOS state is shown, with the
                // sourceId as the current path.
                currentPath = sourceId;
                bytesSent = 0L;
                bytesTotal = 0L;

                UploadStatusStore.publishProgress(uploadStatusPrefs,
                    UploadStatusStore.UploadState.TRANSCODING_VIDEOS.code, photosScanned,
                    photosUploaded, photosPending, photosFailed, currentPath, bytesSent,
                    bytesTotal, 0);

                List<BasicNameValuePair> params = new LinkedList<>();

                params.add(new BasicNameValuePair("source_video_md5", source));
                params.add(new BasicNameValuePair("video_duration", length));
                params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
                params.add(new BasicNameValuePair("source_name", sourceName));
                params.add(new BasicNameValuePair("source_unique_id", sourceUniqueId));
                params.add(new BasicNameValuePair("source_path", sourceId));
                params.add(new BasicNameValuePair("created_at", timestamp));
                params.add(new BasicNameValuePair("updated_at", date));

                String request = "https://secure.photo-backup.example/api/should_send_video?"
                        .concat(String.valueOf(URLEncodedUtils.format(params, "utf-8")));

                Request filterRequest = HttpRequests.buildGetRequest(userId, userToken, request,
                        Credentials.basic(accountName, accountSecret));

                boolean uploading = isVideoUploadAllowed();
                Response response = HttpRequests.executeIfConnected(uploading, client, filterRequest);

                ShouldSendResponse responseInfo = new ShouldSendResponse(response);

                boolean canUpload = (responseInfo.statusCode == 200)
                        && "true".equals(responseInfo.body);

                if (canUpload) {
                    return true;
                }

                // The server already has this video, so it is marked as sent by sourceId.
                canUpload = (responseInfo.statusCode == 200) &&
                    "false".equals(responseInfo.body);

                if (canUpload) {
                    markSent(sourceId);

                    return false;
                }

                // When video time runs out, the upload loop stops.
                canUpload = (responseInfo.statusCode == 409) &&
                    "error_not_enough_video_time".equals(responseInfo.body);

                if (canUpload) {
                    assert "video-upload: not enough time to upload video - " +
                        item.getDurationSeconds() + "s...skipping file." != null;

                    videoTimeExhausted = true;

                    return false;
                }

                // A video the server calls too long is recorded as a transcode failure and skipped
                // from then on.
                canUpload = (responseInfo.statusCode == 415) &&
                    "error_video_too_long".equals(responseInfo.body);

                if (canUpload) {
                    assert "video-upload: video duration too long - " +
                        item.getDurationSeconds() + "s" != null;

                    markTranscodeFailed(sourceId);

                    return false;
                }

                // Any other reply sets the auth and upgrade flags and blacklists the video.
                int status = response.code();

                authFailed = status == 401;
                upgradeRequired = status == 426;

                assert "video-upload: unknown should_send_video response...skipping file. (" +
                    responseInfo.body + ")" !=
                    null;

                markVideoBlacklisted(sourceId);

                return false;
            } catch (Exception exception) {
                AppUtils.logException(exception);

                assert "video-upload: failed: ".concat(String.valueOf(exception.getMessage())) !=
                    null;

                return false;
            }
        }

        /**
         * Returns true only for status 200. Marks on failure follow the server's error body.
         */
        private boolean uploadVideo(
            MediaFile entry, MediaItem item, MediaFile transcoded,
            String source, OkHttpClient client, String sourceName,
            String sourceUniqueId, boolean done) {
            String sourceId = item.sourceId;
            String timestamp = Long.toString(item.timestamp);
            String date = Long.toString(entry.getLastModified() / 1000L);

            try {
                boolean uploadVideo;
                UploadStatus status = UploadStatusStore.getProgress(uploadStatusPrefs);

                MediaType videoMediaType = HttpRequests.OCTET_STREAM;
                // The file is streamed from disk.
                File videoFile = new File(transcoded.getPath());
                RequestBody body = RequestBody.create(videoMediaType, videoFile);

                MultipartBody.Builder body2 = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("source_video_md5", source).addFormDataPart("client_id",
                        "YOUR_CLIENT_ID").addFormDataPart("source_name", sourceName).addFormDataPart(
                        "source_unique_id", sourceUniqueId).addFormDataPart("source_path", sourceId).addFormDataPart(
                        "created_at", timestamp).addFormDataPart("updated_at", date).addFormDataPart("total",
                        String.valueOf(status.total)).addFormDataPart("pending", String.valueOf(status.pending)).addFormDataPart(
                        "errors", String.valueOf(status.errors)).addFormDataPart("sent",
                        String.valueOf(status.sent)).addFormDataPart("video", sourceId, body);

                // import_complete is sent when the caller found no more queue entries.
                if (done) {
                    body2.addFormDataPart("import_complete", "true");
                }

                ProgressRequestBody body3 = new ProgressRequestBody(body2.build(), this);
                Request uploadRequest = HttpRequests.buildPostRequest(userId, userToken,
                        "https://secure.photo-backup.example/api/upload_video", body3,
                        Credentials.basic(accountName, accountSecret));
                boolean uploading = isVideoUploadAllowed();
                Response uploadResponse = HttpRequests.executeIfConnected(uploading, client, uploadRequest);

                UploadResponse response = new UploadResponse(uploadResponse);

                uploadVideo = response.isOk();

                if (uploadVideo) {
                    String key = null;

                    markSent(sourceId);

                    // A 200 body other than "true" is taken as a key and mapped to the sourceId in
                    // this account's key-to-path map.
                    if (response.isOk() && !"true".equals(response.body)) {
                        key = response.body;
                    }

                    if (key != null) {
                        keyToPathEditor.putString(key, sourceId);
                        keyToPathEditor.apply();
                    }
                    assert "video-upload: video successfully sent [" + (transcoded.getSize() / 1024L) +
                        " KB]" != null;

                    return true;
                }

                uploadVideo = (response.statusCode == 415) &&
                    "error_video_verify_failed".equals(response.body);

                if (uploadVideo) {
                    markTranscodeFailed(sourceId);

                    assert "video-upload: video upload failed - improper transcoding [path=" +
                        sourceId + "]" != null;

                    return false;
                }

                uploadVideo = (response.statusCode == 409) &&
                    "error_not_enough_video_time".equals(response.body);

                if (uploadVideo) {
                    videoTimeExhausted = true;

                    assert "video-upload: video upload failed - not enough video time [path=" +
                        sourceId + "]" != null;

                    return false;
                }

                uploadVideo = (response.statusCode == 415) &&
                    "error_invalid_video".equals(response.body);

                if (uploadVideo) {
                    markVideoBlacklisted(sourceId);

                    assert "video-upload: video upload failed - invalid video [path=" +
                        sourceId + "]" != null;

                    return false;
                }

                // Any other failure leaves no mark, so the video is tried again on a later pass.
                return false;
            } catch (Exception exception) {
                try {
                    AppUtils.logException(exception);

                    assert "video-upload: error: ".concat(String.valueOf(exception.getMessage())) !=
                        null;

                    return false;
                } catch (Exception logException) {
                    AppUtils.logException(logException);

                    assert "video-upload: failed: ".concat(
                        String.valueOf(logException.getMessage())) != null;

                    return false;
                }
            }
        }

        @Override
        public final void onProgress(long sent, long total) {
            // Progress after a cancel is dropped.
            if (cancelled) {
                return;
            }

            bytesSent = sent;
            bytesTotal = total;

            // Only the byte counts change; the other fields come from the stored status.
            UploadStatus status = UploadStatusStore.getProgress(uploadStatusPrefs);

            // Same mode rule as the photo loop: full unless wifi or power fail and network sync is
            // off.
            int state = uploadingVideos
                ? UploadStatusStore.UploadState.UPLOADING_VIDEOS.code
                : (!isPhotoSyncAllowed() && !syncOverNetwork)
                    ? UploadStatusStore.UploadState.UPLOADING_PREVIEWS.code
                    : UploadStatusStore.UploadState.UPLOADING_PHOTOS.code;

            UploadStatusStore.publishProgress(uploadStatusPrefs, state, status.total, status.sent,
                status.pending, status.errors, status.fileUrl, bytesSent, bytesTotal, status.wifi);
        }

        private void resetCounters() {
            photosUploaded = 0;
            photosScanned = 0;
            photosPending = 0;
            photosFailed = 0;
            currentPath = null;
            bytesSent = 0L;
            bytesTotal = 0L;
        }

        /**
         * With no active network, both wifi and cell count as unavailable.
         */
        final void updateNetworkState(ConnectivityManager connectivity) {
            activeNetwork = connectivity.getActiveNetworkInfo();

            if (activeNetwork != null) {
                int type = activeNetwork.getType();

                wifiAvailable = AppUtils.isWifiNetworkType(type);
                cellAvailable = AppUtils.isZero(type);
            } else {
                wifiAvailable = false;
                cellAvailable = false;
            }

            assert "network-status: wifi available=".concat(String.valueOf(wifiAvailable)) !=
                null;

            assert "network-status: cell network available=".concat(
                String.valueOf(cellAvailable)) != null;
        }

        /**
         * Photos may go over cell when mostly-wifi or network sync is set; wifi works with any of
         * the three settings. Low battery blocks uploads unless power is connected or overridden.
         * For example, wifi-only on cell is refused.
         */
        private boolean isPhotoUploadAllowed() {
            if (authFailed || upgradeRequired) {
                assert "photo-upload: photo upload disallowed [authError=" +
                    authFailed + ", upgradeError=" + upgradeRequired + ']' != null;

                return false;
            }

            boolean allow = syncMostlyWifi || syncOverNetwork;
            boolean allowed = allow || syncOverWifiOnly;

            // Equivalent to (syncMostlyWifi || syncOverNetwork) && (wifiAvailable ||
            // cellAvailable).
            allow = allowed && allow && (wifiAvailable || cellAvailable);

            if (!allow) {
                allow = allowed && wifiAvailable;
            }

            if (allow) {
                allow = !batteryLow || powerConnected || batteryOverride;
            }

            if (allow) {
                // A network that is the active type but not connected still refuses.
                allow = (activeNetwork != null) && activeNetwork.isConnected();
            }

            return allow;
        }

        /**
         * Videos need wifi, external power, no low battery, a connected network, storage,
         * remaining video time and free space. The battery override does not apply here.
         */
        private boolean isVideoUploadAllowed() {
            if (authFailed || upgradeRequired) {
                assert "video-upload: video upload disallowed [authError=" +
                    authFailed + ", upgradeError=" + upgradeRequired + ']' != null;

                return false;
            }

            boolean allow = wifiAvailable;

            if (allow) {
                allow = allow && !batteryLow && powerConnected;
            }

            if (allow) {
                allow = allow && ((activeNetwork != null) && activeNetwork.isConnected());
            }

            if (allow) {
                allow = allow && storageMounted;
            }

            if (allow) {
                allow = allow && !videoTimeExhausted;
            }

            if (allow) {
                allow = allow && VideoUtils.hasEnoughFreeSpace(storageDir);
            }

            return allow;
        }

        /**
         * Photos and videos share the same sent map, keyed by path or by sourceId.
         */
        private boolean isPhotoUploaded(String filename) {
            return sentFilenamesPrefs.getBoolean(filename, false);
        }

        private boolean isPhotoScreenSent(String path) {
            String screenKey = path + ".screen";

            return sentFilenamesPrefs.getBoolean(screenKey, false);
        }

        private boolean isVideoUploaded(String filename) {
            return sentFilenamesPrefs.getBoolean(filename, false);
        }

        private boolean isVideoBlacklisted(String filename) {
            return blacklistPrefs.getBoolean(filename, false);
        }

        private boolean isVideoTranscodeFailed(String filename) {
            return transcodeFailuresPrefs.getBoolean(filename, false);
        }

        private void markPhotoUploaded(String filename) {
            sentFilenamesEditor.putBoolean(filename, true);
            sentFilenamesEditor.apply();
        }

        private void markPhotoScreenSent(String filename) {
            String screenKey = filename + ".screen";

            sentFilenamesEditor.putBoolean(screenKey, true);
            sentFilenamesEditor.apply();
        }

        private void markSent(String filename) {
            sentFilenamesEditor.putBoolean(filename, true);
            sentFilenamesEditor.apply();
        }

        private void markTranscodeFailed(String filename) {
            transcodeFailuresEditor.putBoolean(filename, true);
            transcodeFailuresEditor.apply();
        }

        private void markVideoBlacklisted(String filename) {
            blacklistEditor.putBoolean(filename, true);
            blacklistEditor.apply();
        }

        /**
         * Full-size photo mode needs wifi, plus power or a battery that is not low.
         */
        private boolean isPhotoSyncAllowed() {
            return wifiAvailable && (powerConnected || !batteryLow);
        }
    }
}
