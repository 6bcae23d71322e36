package com.milelix.shoebox.sync.queue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.FileSources;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.queue.media.MediaFile;
import com.milelix.shoebox.ui.common.TaggedRunnable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static holder for upload progress. The state lives in memory in stateBundle, is written to
 * SharedPreferences after a 3 s quiet period, and is pushed to registered listeners.
 */
public class UploadStatusStore {

    private static final String TAG = "c";
    /**
     * Doubles as the lock for writes. It stays empty until the first setter or publishProgress
     * call, and getProgress uses that to choose where it reads from.
     */
    private static final Bundle stateBundle = new Bundle();
    private static List<UploadListener> listeners = new CopyOnWriteArrayList<UploadListener>();
    private static String lastImageUrl;
    private static Bitmap lastBitmap;
    private static Bitmap defaultIcon;
    /**
     * Bound to the main looper, so the delayed preferences write always runs on the main thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private UploadStatusStore() {
        // prevent instantiation
    }

    public static void addListener(UploadListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(UploadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Kept only in stateBundle. prefsWriter does not copy this key to the preferences.
     */
    public static void setSyncedPhotoCount(SharedPreferences aPrefs, int count) {
        synchronized (stateBundle) {
            stateBundle.putInt("pref_key_synced_photo_count", count);
            scheduleSave(aPrefs);
        }
    }

    private static int getSyncedPhotoCount() {
        return stateBundle.getInt("pref_key_synced_photo_count", -1);
    }

    public static void setSyncedVideoCount(SharedPreferences aPrefs, int count) {
        synchronized (stateBundle) {
            stateBundle.putInt("pref_key_synced_video_count", count);
            scheduleSave(aPrefs);
        }
    }

    private static int getSyncedVideoCount(SharedPreferences aPrefs) {
        return stateBundle.getInt("pref_key_synced_video_count", -1);
    }

    /**
     * State is stored and the save scheduled under the lock. Listeners are then called outside the
     * lock, on the caller's thread. wifi goes to listeners only and is not kept in the bundle or
     * the preferences.
     */
    public static void publishProgress(SharedPreferences aPrefs, int state, int total, int sent, int pending, int errors, String fileUrl,
            long photoSent, long photoTotal, int wifi) {
        synchronized (stateBundle) {
            stateBundle.putInt("pref_key_upload_state", state);
            stateBundle.putInt("pref_key_upload_total", total);
            stateBundle.putInt("pref_key_upload_sent", sent);
            stateBundle.putInt("pref_key_upload_pending", pending);
            stateBundle.putInt("pref_key_upload_errors", errors);
            stateBundle.putString("pref_key_upload_photo", fileUrl);
            stateBundle.putLong("pref_key_upload_photo_sent", photoSent);
            stateBundle.putLong("pref_key_upload_photo_total", photoTotal);
            scheduleSave(aPrefs);
        }
        UploadStatus status = new UploadStatus(state, total, sent, pending, errors, fileUrl, photoSent, photoTotal, wifi);
        status.syncedPhotoCount = getSyncedPhotoCount();
        status.syncedVideoCount = getSyncedVideoCount(aPrefs);
        // Each listener is isolated. An exception is caught and printed so the remaining listeners
        // still get the update.
        for (UploadListener listener : listeners) {
            try {
                listener.onProgress(status);
            } catch (Exception ex) {
                new StringBuilder("Progress update error: ").append(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the in-memory state if any key has been set since start-up, otherwise the values
     * last written to the preferences. A bundle holding only a synced count still takes the first
     * branch, and the defaults below fill the upload fields.
     */
    public static UploadStatus getProgress(SharedPreferences aPrefs) {
        UploadStatus status;
        if (!stateBundle.isEmpty()) {
            status = new UploadStatus(stateBundle.getInt("pref_key_upload_state", UploadState.DONE_NO_UPDATE.code),
                    stateBundle.getInt("pref_key_upload_total", 0), stateBundle.getInt("pref_key_upload_sent", 0),
                    stateBundle.getInt("pref_key_upload_pending", 0), stateBundle.getInt("pref_key_upload_errors", 0),
                    stateBundle.getString("pref_key_upload_photo"), stateBundle.getLong("pref_key_upload_photo_sent", 0),
                    stateBundle.getLong("pref_key_upload_photo_total", 0));

        } else {
            status = new UploadStatus(aPrefs.getInt("pref_key_upload_state", UploadState.DONE_NO_UPDATE.code),
                    aPrefs.getInt("pref_key_upload_total", 0), aPrefs.getInt("pref_key_upload_sent", 0),
                    aPrefs.getInt("pref_key_upload_pending", 0), aPrefs.getInt("pref_key_upload_errors", 0),
                    aPrefs.getString("pref_key_upload_photo", null), aPrefs.getLong("pref_key_upload_photo_sent", 0),
                    aPrefs.getLong("pref_key_upload_photo_total", 0));
        }
        status.syncedPhotoCount = getSyncedPhotoCount();
        status.syncedVideoCount = getSyncedVideoCount(aPrefs);
        return status;
    }

    /**
     * Decodes in two passes. The first reads only the bounds, and the second decodes at a sample
     * size derived from them with a 256 target. Returns null on IOException.
     */
    private static Bitmap decodeSampledBitmap(Context context, String imageUrl) {
        InputStream stream = null;
        try {
            // Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            MediaFile sampleFile = FileSources.fromPath(context, imageUrl);
            stream = sampleFile.openStream();
            BitmapFactory.decodeStream(stream, null, options);

            // Decode scaled bitmap
            options.inSampleSize = AppUtils.calculateSampleSize(options.outWidth, options.outHeight, 256);
            options.inJustDecodeBounds = false;
            // The first decode consumed the stream, so it is closed and the file reopened for the
            // pixel pass.
            stream.close();
            stream = sampleFile.openStream();
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            AppUtils.logException(e);
            return null;
        } finally {
            // Closes whichever stream is open when the method exits, including after an exception
            // part-way through.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Builds a small bitmap for status.fileUrl. It falls back to a default icon that is decoded
     * once and then kept.
     */
    public static Bitmap getNotificationIcon(Context context, UploadStatus status) {
        Bitmap icon = null;
        String imageUrl = status.fileUrl;
        if (imageUrl != null) {
            // Cached by URL, so a repeat of the previous URL returns the previous result without
            // decoding. lastImageUrl is set before decoding, so a URL whose decode fails keeps
            // getting the default icon on repeats.
            if (imageUrl.equals(lastImageUrl)) { // Use the same icon
                icon = lastBitmap;
            } else {
                lastImageUrl = imageUrl;
                String extension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
                // The MIME type comes from the extension alone. A missing or unknown extension
                // goes to the image decoder.
                String mimeType = (extension != null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
                if (mimeType != null && mimeType.startsWith("video/")) { // Create video thumbnail
                    icon = VideoUtils.getThumbnailForPath(context, imageUrl, true);
                    if (icon != null) {
                        int iconWidth = icon.getWidth(), iconHeight = icon.getHeight();
                        int maxSize = AppUtils.getDimensionPx(context, R.dimen.video_notification_icon_size);
                        // Shrinks only when a side exceeds maxSize, using integer division. For
                        // example, a 400x300 thumbnail with maxSize 100 becomes 133x100.
                        if (iconWidth > maxSize || iconHeight > maxSize) {
                            int width, height;
                            if (iconHeight > iconWidth) {
                                width = maxSize;
                            } else {
                                width = iconWidth * maxSize / iconHeight;
                            }
                            height = (iconHeight > iconWidth) ? iconHeight * maxSize / iconWidth : maxSize;
                            icon = Bitmap.createScaledBitmap(icon, width, height, false);
                        }
                    }
                } else {
                    icon = decodeSampledBitmap(context, imageUrl);
                }
            }
        }
        if (icon == null) {
            if (defaultIcon == null) {
                // Chosen by API level: 21 and up use ic_launcher.
                int iconRes =
                        (Build.VERSION.SDK_INT >= 21) ? R.drawable.ic_launcher : R.drawable.ic_notification_small;
                defaultIcon = BitmapFactory.decodeResource(context.getResources(), iconRes);
            }
            icon = defaultIcon;
        }
        lastBitmap = icon;
        return icon;
    }

    /**
     * Returns 0 while loading, 0 to 100 for the current file during upload or transcoding, and -1
     * for every other state, including INVALID.
     */
    public static int getProgressPercent(UploadStatus status) {
        UploadState state = UploadState.fromCode(status.state);
        int progressPercent = 0;
        switch (state) {
            case LOADING_PHOTOS:
            case LOADING_VIDEOS:
                break;
            case UPLOADING_PREVIEWS:
            case UPLOADING_PHOTOS:
            case UPLOADING_VIDEOS:
            case TRANSCODING_VIDEOS:
                if (status.fileUrl != null) {
                    long sentData = status.photoSent, totalData = status.photoTotal;
                    if (sentData > 0 && totalData > 0) {
                        // Multiplied as a long before dividing, so large byte counts don't
                        // overflow. For example, 512 of 2048 sent gives 25. Nothing sent or an
                        // unknown total leaves 0.
                        progressPercent = (int) (sentData * 100L / totalData);
                    }
                }
                break;
            default:
                progressPercent = -1;
                break;
        }
        return progressPercent;
    }


    /**
     * Every UploadState has a case here, so null comes back only if a state is added without one.
     */
    public static String getStatusTitle(Context context, UploadStatus status) {
        UploadState state = UploadState.fromCode(status.state);
        int wifi = status.wifi;
        String statusText = null;
        switch (state) {
            case UPLOADING_PREVIEWS:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_uploading_previews);
                break;
            case UPLOADING_PHOTOS:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_uploading_photos);
                break;
            case UPLOADING_VIDEOS:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_uploading_videos);
                break;
            case TRANSCODING_VIDEOS:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_transcoding_video);
                break;
            case LOADING_PHOTOS:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_loading_photos);
                break;
            case LOADING_VIDEOS:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_loading_videos);
                break;
            case DONE_NO_UPDATE:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_done_no_update);
                break;
            case DONE_NO_MEDIA:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_done_no_media);
                break;
            case DONE_NEW_PHOTOS:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_done_new_photos);
                break;
            case DONE_NEW_PREVIEWS:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_done_new_previews);
                break;
            case DONE_NEW_VIDEOS:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_done_new_videos);
                break;
            case STOPPED_COVERAGE:
            case STOPPED_PHOTOS:
            case STOPPED_VIDEOS:
                // A nonzero wifi selects the wifi variant of the stopped title.
                statusText =
                        (wifi == 0) ? AppUtils.getStringRes(context, R.string.upload_status_title_stopped) : AppUtils.getStringRes(context,
                                R.string.upload_status_title_stopped_wifi);
                break;

            case STOPPED_WIFI:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_stopped_wifi);
                break;

            case STOPPED_POWER:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_stopped_power);
                break;

            case STOPPED_BATTERY:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_stopped_battery);
                break;

            case STOPPED_VIDEO_TIME:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_stopped_video_time);
                break;

            case STOPPED_STORAGE:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_stopped_storage);
                break;

            case INVALID:
                statusText = AppUtils.getStringRes(context, R.string.upload_status_title_invalid);
                break;
        }
        return statusText;
    }

    public static String getStatusMessage(Context context, UploadStatus status) {
        UploadState state = UploadState.fromCode(status.state);
        // The local sent holds status.pending.
        int total = status.total, sent = status.pending, failed = status.errors, wifi = status.wifi;
        // current is status.sent + 1, capped at that count. For example, status.sent 3 and pending
        // 10 give 4, and with 2 failures the first format argument is 6.
        int current = Math.min(sent, status.sent + 1);
        Resources resources = context.getResources();
        String statusText = null;
        switch (state) {
            case UPLOADING_PREVIEWS:
                statusText =
                        resources.getString(R.string.upload_status_message_uploading_previews, (current + failed), sent);
                break;
            case UPLOADING_PHOTOS:
                statusText =
                        resources.getString(R.string.upload_status_message_uploading_photos, (current + failed), sent);
                break;
            case UPLOADING_VIDEOS:
                statusText =
                        resources.getString(R.string.upload_status_message_uploading_videos, (current + failed), sent);
                break;
            case TRANSCODING_VIDEOS:
                statusText =
                        resources
                        .getString(R.string.upload_status_message_transcoding_videos, (current + failed), sent);
                break;
            case LOADING_PHOTOS:
                statusText = resources.getString(R.string.upload_status_message_loading_photos);
                break;
            case LOADING_VIDEOS:
                statusText = resources.getString(R.string.upload_status_message_loading_videos);
                break;
            case DONE_NO_UPDATE:
                statusText = resources.getString(R.string.upload_status_message_done_no_update, total);
                break;
            case DONE_NO_MEDIA:
                statusText = resources.getString(R.string.upload_status_message_done_no_media);
                break;
            case DONE_NEW_PHOTOS:
                statusText = resources.getString(R.string.upload_status_message_done_new_photos, sent);
                break;
            case DONE_NEW_PREVIEWS:
                statusText = resources.getString(R.string.upload_status_message_done_new_previews, sent);
                break;
            case DONE_NEW_VIDEOS:
                statusText = resources.getString(R.string.upload_status_message_done_new_videos, sent);
                break;
            case STOPPED_PHOTOS:
                statusText = resources.getString(R.string.upload_status_message_stopped_photos);
                break;
            case STOPPED_VIDEOS:
                statusText = resources.getString(R.string.upload_status_message_stopped_videos);
                break;
            case STOPPED_COVERAGE:
                // + binds tighter than ?:, so " ready for backup" is appended only in the count
                // branch. Here wifi is used as a count, so 3 gives "3 photos ready for backup".
                statusText =
                        (wifi == 0) ? resources.getString(R.string.upload_status_message_stopped_coverage) : ((wifi == 1) ? "1 photo" : (wifi + " photos"))
                        + " ready for backup";
                break;
            case STOPPED_WIFI:
                statusText = resources.getString(R.string.upload_status_message_stopped_wifi);
                break;

            case STOPPED_POWER:
                statusText = resources.getString(R.string.upload_status_message_stopped_power);
                break;

            case STOPPED_BATTERY:
                statusText = resources.getString(R.string.upload_status_message_stopped_battery);
                break;

            case STOPPED_VIDEO_TIME:
                statusText = resources.getString(R.string.upload_status_message_stopped_video_time);
                break;

            case STOPPED_STORAGE:
                statusText = resources.getString(R.string.upload_status_message_stopped_storage);
                break;

            case INVALID:
                statusText = resources.getString(R.string.upload_status_message_invalid);
                break;
        }
        return statusText;
    }

    /**
     * The bundle carries only the state code, under the key "notificationId".
     */
    public static Bundle toBundle(UploadStatus status) {
        Bundle bundle = new Bundle();
        bundle.putInt("notificationId", status.state);
        return bundle;
    }

    /**
     * Copies the upload keys from stateBundle to the preferences held in payload. The synced
     * counts are not written, and apply() commits asynchronously.
     */
    private static final TaggedRunnable prefsWriter = new TaggedRunnable() {

        @Override
        public final void run() {
            SharedPreferences prefs = (SharedPreferences) payload;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                int state =
                        stateBundle.getInt("pref_key_upload_state", UploadState.DONE_NO_UPDATE.code);
                editor.putInt("pref_key_upload_state", state);
                editor.putInt("pref_key_upload_total", stateBundle.getInt("pref_key_upload_total", 0));
                editor.putInt("pref_key_upload_sent", stateBundle.getInt("pref_key_upload_sent", 0));
                editor.putInt("pref_key_upload_pending", stateBundle.getInt("pref_key_upload_pending", 0));
                editor.putInt("pref_key_upload_errors", stateBundle.getInt("pref_key_upload_errors", 0));
                editor.putString("pref_key_upload_photo", stateBundle.getString("pref_key_upload_photo"));
                editor.putLong("pref_key_upload_photo_sent", stateBundle.getLong("pref_key_upload_photo_sent", 0));
                editor.putLong("pref_key_upload_photo_total", stateBundle.getLong("pref_key_upload_photo_total", 0));
                editor.apply();
            }
        }
    };

    /**
     * Debounce: each call cancels the pending write and reschedules it 3000 ms out. A burst of
     * updates therefore produces one write, 3 s after the last call, to the preferences passed
     * last.
     */
    private static void scheduleSave(SharedPreferences prefs) {
        handler.removeCallbacks(prefsWriter);
        prefsWriter.setPayloadAndTag(prefs, null);
        handler.postDelayed(prefsWriter, 3000);
    }


    public interface UploadListener {
        void onProgress(UploadStatus status);
    }

    /**
     * Upload progress state codes
     */
    public enum UploadState {
        /**
         * Codes are persisted in preferences, so existing values must keep their meaning. A new
         * state also needs its own case in fromCode.
         */
        INVALID(-1),
        LOADING_PHOTOS(0),
        LOADING_VIDEOS(1),
        TRANSCODING_VIDEOS(2),
        UPLOADING_PHOTOS(3),
        UPLOADING_PREVIEWS(4),
        UPLOADING_VIDEOS(5),
        DONE_NEW_PHOTOS(6),
        DONE_NEW_PREVIEWS(7),
        DONE_NEW_VIDEOS(8),
        DONE_NO_UPDATE(9),
        DONE_NO_MEDIA(10),
        STOPPED_PHOTOS(11),
        STOPPED_VIDEOS(12),
        STOPPED_WIFI(13),
        STOPPED_BATTERY(14),
        STOPPED_POWER(15),
        STOPPED_COVERAGE(16),
        STOPPED_VIDEO_TIME(17),
        STOPPED_STORAGE(18);

        public int code;

        private UploadState(int code) {
            this.code = code;
        }

        /**
         * Any code not listed, including -1, maps to INVALID.
         */
        public static UploadState fromCode(int code) {
            switch (code) {
            case 0:
                return UploadState.LOADING_PHOTOS;
            case 1:
                return UploadState.LOADING_VIDEOS;
            case 2:
                return UploadState.TRANSCODING_VIDEOS;
            case 3:
                return UploadState.UPLOADING_PHOTOS;
            case 4:
                return UploadState.UPLOADING_PREVIEWS;
            case 5:
                return UploadState.UPLOADING_VIDEOS;
            case 6:
                return UploadState.DONE_NEW_PHOTOS;
            case 7:
                return UploadState.DONE_NEW_PREVIEWS;
            case 8:
                return UploadState.DONE_NEW_VIDEOS;
            case 9:
                return UploadState.DONE_NO_UPDATE;
            case 10:
                return UploadState.DONE_NO_MEDIA;
            case 11:
                return UploadState.STOPPED_PHOTOS;
            case 12:
                return UploadState.STOPPED_VIDEOS;
            case 13:
                return UploadState.STOPPED_WIFI;
            case 14:
                return UploadState.STOPPED_BATTERY;
            case 15:
                return UploadState.STOPPED_POWER;
            case 16:
                return UploadState.STOPPED_COVERAGE;
            case 17:
                return UploadState.STOPPED_VIDEO_TIME;
            case 18:
                return UploadState.STOPPED_STORAGE;
            default:
                return UploadState.INVALID;
            }
        }
    }

}
