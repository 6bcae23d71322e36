/*
 * Gathers the device's videos and their metadata, sorts them into upload status categories,
 * inspects media tracks and codecs, builds thumbnails, and rebuilds MP4 containers with copied
 * QuickTime metadata. categorizeVideos is the shared core: it walks a VideoEnumeration over the
 * sync paths, checks each path against ShoeboxSyncService, reuses a cached MediaItem or calls
 * scanVideo, and files the item under one status key. The public status queries differ only in the
 * skip flags and limit they pass to it. The rotate-fix methods share the static rotateFixPaths
 * set, which isRotateFixReady loads from the sbv.rpr file that writeSyncFiles creates. Encoder
 * availability is computed once, when the class loads.
 */
package com.milelix.shoebox.net;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.SequentialCollection;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.sync.queue.VideoEnumeration;
import com.milelix.shoebox.sync.queue.media.VideoFile;
import com.milelix.shoebox.ui.video.player.VideoViewerScreenExoPlayerActivity;
import com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes.QuicktimeCommentBox;
import com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes.QuicktimeDeviceMakeBox;
import com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes.QuicktimeDeviceModelBox;
import com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes.QuicktimeGpsLocationBox;
import com.milelix.shoebox.ui.video.transcoder.mp4parser.boxes.QuicktimeSoftwareNameBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Video utilities.
 */
public class VideoUtils {

    private static final String TAG = "k";

    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= 18;
    }

    /**
     * Set only by the static initializer below; true once any encoder codec lists video/avc among
     * its supported types.
     */
    private static boolean avcEncoderAvailable;

    static {
        avcEncoderAvailable = false;
        // Encoders are probed only on API 18 and later; on older devices the flag keeps its
        // initial false.
        if (isJellyBeanMr2OrLater()) {
            MediaCodecInfo[] codecInfos = getCodecInfos();
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (!codecInfo.isEncoder()) {
                    continue;
                }
                // A null or empty supported-types array is treated as no types, so that codec
                // simply contributes nothing.
                for (String mimeType : (codecInfo.getSupportedTypes() == null || codecInfo.getSupportedTypes().length == 0) ? new String[0]
                        : codecInfo.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(mimeType)) {
                        avcEncoderAvailable = true;
                        break;
                    }
                }
                // The inner break only leaves the type loop, so this second check stops the codec
                // scan at the first AVC encoder found.
                if (avcEncoderAvailable) {
                    break;
                }
            }
        }
    }

    public static boolean isAvcEncoderAvailable() {
        return avcEncoderAvailable;
    }

    /**
     * Returns an intent for the exo player screen.
     */
    public static Intent createPlayerIntent(Context context) {
        return new Intent(context, VideoViewerScreenExoPlayerActivity.class);
    }

    /**
     * Builds an English phrase from whole seconds, dropping any zero part; for example 125 gives
     * "2 mins 5 seconds", 60 gives "1 min", and 1 gives "1 second".
     */
    public static String formatDuration(long durationSec) {
        String minutesSuffix = null;
        String secondsSuffix = null;

        long minutes = TimeUnit.SECONDS.toMinutes(durationSec);
        // toSeconds on a seconds unit returns the input unchanged, so this is simply the remainder
        // after whole minutes (125 % 60 = 5).
        long seconds = TimeUnit.SECONDS.toSeconds(durationSec) % 60;
        if (minutes > 1) {
            minutesSuffix = String.format(Locale.getDefault(), "%d mins", minutes);
        } else if (minutes == 1) {
            // The format string has no placeholder, so the extra argument is ignored and the text
            // is fixed.
            minutesSuffix = String.format(Locale.getDefault(), "1 min", minutes);
        }

        if (seconds > 1) {
            secondsSuffix = String.format(Locale.getDefault(), "%d seconds", seconds);
        } else if (seconds == 1) {
            secondsSuffix = String.format(Locale.getDefault(), "1 second", seconds);
        }

        if (minutesSuffix != null && secondsSuffix != null) {
            return minutesSuffix + " " + secondsSuffix;
        } else if (minutesSuffix != null) {
            return minutesSuffix;
        } else if (secondsSuffix != null) {
            return secondsSuffix;
        } else {
            // Reached when both parts are zero or negative, for example for 0 or -5, so callers
            // must handle a null result.
            return null;
        }
    }

    //
    // Videos by status
    //

    public static HashMap<String, List<MediaItem>> getVideosByStatus(Context context) {
        // Passes no cache and no skip flags, so every enumerated video is scanned and lands under
        // its own status key.
        return categorizeVideos(context, null, false, false, false, false, false, Integer.MAX_VALUE);
    }

    /**
     * Returns all pending videos.
     */
    public static List<MediaItem> getPendingVideos(Context context) {
        // Skips uploaded, blacklisted, failed and too-long videos, so only the "videos_pending"
        // list can be filled; get returns null when no video is pending.
        return categorizeVideos(context, null, true, false, true, true, true, Integer.MAX_VALUE).get("videos_pending");
    }

    public static boolean hasPendingVideos(Context context) {
        // A limit of 1 stops the enumeration at the first pending video, so this only answers
        // whether one exists.
        List<MediaItem> list = categorizeVideos(context, null, true, false, true, true, true, 1).get("videos_pending");
        return list != null && list.size() > 0;
    }

    public static boolean hasUnfinishedVideos(Context context) {
        // Skips uploaded and too-long videos but keeps pending, failed and blacklisted ones; with
        // a limit of 1 the map holds at most one item, under whichever key it matched.
        HashMap<String, List<MediaItem>> map = categorizeVideos(context, null, true, false, false, false, true, 1);

        List<MediaItem> list = map.get("videos_pending");
        if (list != null && list.size() > 0) {
            return true;
        }

        list = map.get("videos_failed");
        if (list != null && list.size() > 0) {
            return true;
        }

        list = map.get("videos_blacklisted");
        if (list != null && list.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Any photoSet that is not a SequentialCollection leaves every skip flag false, so all
     * categories are returned.
     */
    public static List<MediaItem> getFilteredVideos(Context context, PhotoCache cache, PhotoSet photoSet) {
        boolean skipUploaded = false;
        boolean skipPending = false;
        boolean skipBlacklisted = false;
        boolean skipFailed = false;
        boolean skipTooLong = false;

        if (photoSet instanceof SequentialCollection) {
            SequentialCollection collection = (SequentialCollection) photoSet;
            skipUploaded = collection.skipUploaded;
            skipPending = collection.skipPending;
            skipBlacklisted = collection.skipBlacklisted;
            skipFailed = collection.skipFailed;
            skipTooLong = collection.skipTooLong;
        }

        // The cache lets already known items be reused instead of rescanning each file.
        HashMap<String, List<MediaItem>> map = categorizeVideos(context, cache, skipUploaded, skipPending,
                skipBlacklisted, skipFailed, skipTooLong, Integer.MAX_VALUE);

        List<MediaItem> uploaded = map.get("videos_uploaded");
        List<MediaItem> tooLong = map.get("videos_too_long");
        List<MediaItem> failed = map.get("videos_failed");
        List<MediaItem> blacklisted = map.get("videos_blacklisted");
        List<MediaItem> pending = map.get("videos_pending");

        List<MediaItem> masterList = new LinkedList<>();

        if (uploaded != null) {
            masterList.addAll(uploaded);
        }
        if (tooLong != null) {
            masterList.addAll(tooLong);
        }
        if (failed != null) {
            masterList.addAll(failed);
        }
        if (blacklisted != null) {
            masterList.addAll(blacklisted);
        }
        if (pending != null) {
            masterList.addAll(pending);
        }

        // Collections.sort is stable, so items with equal timestamps keep the concatenation order
        // above: uploaded, too long, failed, blacklisted, then pending.
        Collections.sort(masterList, NEWEST_FIRST);

        return masterList;
    }

    private static HashMap<String, List<MediaItem>> categorizeVideos(Context context, PhotoCache cache,
                                                                     boolean skipUploaded, boolean skipPending, boolean skipBlacklisted,
                                                                     boolean skipFailed, boolean skipTooLong, int limit) {

        // Each video is placed under exactly one key, tested in order uploaded, blacklisted,
        // failed, too long, pending; an item that matches several tests goes under the first.
        UserQuota quota = ShoeboxData.getSubscriptionInfo();
        // The duration limit in seconds comes from the quota's photoCount field, or 180 when no
        // subscription info is available.
        int durationLimit = quota != null ? quota.photoCount : 180;

        HashMap<String, List<MediaItem>> map = new HashMap<>();

        String[] syncPaths = ShoeboxSyncService.getSyncStatusPaths(context);
        VideoEnumeration enumeration = new VideoEnumeration(context, syncPaths);

        MediaItem item;
        int count = 0;
        while (enumeration.hasMoreElements()) {
            VideoFile mediaItem = enumeration.nextFile();
            if (mediaItem == null) {
                continue;
            }

            String mediaItemPath = mediaItem.getPath();

            // The uploaded flag comes from hasBlacklistEntry, the blacklisted flag from
            // isBlacklisted and the failed flag from isKeyKnown, all keyed by the file path.
            boolean uploaded = ShoeboxSyncService.hasBlacklistEntry(context, mediaItemPath);
            if (skipUploaded && uploaded) {
                continue;
            }

            boolean blacklisted = ShoeboxSyncService.isBlacklisted(context, mediaItemPath);
            if (skipBlacklisted && blacklisted) {
                continue;
            }

            boolean failed = ShoeboxSyncService.isKeyKnown(context, mediaItemPath);
            if (skipFailed && failed) {
                continue;
            }

            // The cache key is the decimal form of the path's String hash, so the same path always
            // maps to the same key.
            String key = String.valueOf(mediaItemPath.hashCode());

            if (cache != null) {
                item = cache.getPhoto(key);
            } else {
                item = null;
            }

            // On a cache miss, or when no cache is given, the file is scanned; files that fail to
            // scan return null and are dropped.
            if (item == null) {
                item = scanVideo(mediaItem, key);
            }

            if (item == null) {
                continue;
            }

            // scanVideo stores -1 for an unknown duration, so videos without duration metadata are
            // never treated as too long.
            boolean tooLong = item.getDurationSeconds() > durationLimit;
            if (skipTooLong && tooLong) {
                continue;
            }

            // Pending means no other category applied, so a pending item always reaches the last
            // branch of the chain below.
            boolean pending = !uploaded && !blacklisted && !failed && !tooLong;
            if (skipPending && pending) {
                continue;
            }

            String categoryKey = "unknown";
            if (uploaded) {
                categoryKey = "videos_uploaded";
            } else if (blacklisted) {
                categoryKey = "videos_blacklisted";
            } else if (failed) {
                categoryKey = "videos_failed";
            } else if (tooLong) {
                categoryKey = "videos_too_long";
            } else if (pending) {
                categoryKey = "videos_pending";
            }

            List<MediaItem> list = map.get(categoryKey);
            if (list == null) {
                list = new LinkedList<>();
                map.put(categoryKey, list);
            }
            list.add(item);

            count++;
            // The limit counts only items actually added to the map; skipped or unreadable files
            // do not use it up.
            if (count >= limit) {
                break;
            }
        }

        return map;
    }

    /**
     * Reads width, height, duration, rotation and capture date through the file's
     * MediaMetadataRetriever and builds a MediaItem under the given key; any parse or read
     * exception is logged and null is returned.
     */
    @SuppressLint("InlinedApi")
    public static MediaItem scanVideo(VideoFile videoItem, String key) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = videoItem.createMetadataRetriever();

            String sWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String sHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String sDurationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String sRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            // Every value defaults to -1 when its metadata key is missing.
            long durationMs = -1;
            int rotation = -1;
            int width = -1;
            int height = -1;

            if (sDurationMs != null) {
                durationMs = Long.parseLong(sDurationMs);
            }

            if (sRotation != null) {
                rotation = Integer.parseInt(sRotation);
            }

            if (sWidth != null) {
                width = Integer.parseInt(sWidth);
            }

            if (sHeight != null) {
                height = Integer.parseInt(sHeight);
            }

            long timestamp = -1;
            String sTimestamp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (sTimestamp != null) {
                // The capture date is read as a UTC timestamp in this fixed pattern and converted
                // to whole epoch seconds.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    timestamp = dateFormat.parse(sTimestamp).getTime() / 1000L;
                } catch (ParseException ignore) {
                }
            }

            // With a missing or unparseable date the file's last-modified time in milliseconds is
            // used instead, divided down to seconds.
            if (timestamp == -1) {
                timestamp = videoItem.getLastModified() / 1000;
            }

            int durationSec = -1;
            if (durationMs != -1) {
                // Truncates toward zero, so for example 90500 ms becomes 90 s.
                durationSec = (int) (durationMs / 1000);
            }

            MediaItem item = ShoeboxData.newMediaItem(key, timestamp, videoItem.getPath(), videoItem.getUri(), width, height, durationSec, rotation);
            return item;
        } catch (Exception ex) {
            new StringBuilder("video-scan-device: Error validating video, skipping video - ")
                    .append(videoItem.getPath());
            AppUtils.logException(ex);
        } finally {
            // The retriever is released on both the success and the failure path; a failing
            // release is ignored so it cannot hide the result.
            try {
                if (retriever != null) {
                    retriever.release();
                }
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Returns -1 when the format is null or lacks the key, so callers can tell an absent value
     * apart from a real one.
     */
    public static long getFormatLong(MediaFormat format, String key) {
        if (format != null && format.containsKey(key)) {
            return format.getLong(key);
        } else {
            return -1;
        }
    }

    /**
     * Selects the first track whose MIME type starts with video/ and returns its index, or -1; the
     * selection stays on the extractor and adds to any tracks already selected.
     */
    public static int selectVideoTrack(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (isVideoFormat(format)) {
                extractor.selectTrack(i);
                return i;
            }
        }

        return -1;
    }

    public static int selectAudioTrack(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (isAudioFormat(format)) {
                extractor.selectTrack(i);
                return i;
            }
        }

        return -1;
    }

    /**
     * Unlike selectAudioTrack this only looks up the format and changes no track selection; it
     * returns null when no audio track exists.
     */
    public static MediaFormat getAudioTrackFormat(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();
        int track;
        for (track = 0; track < trackCount; track++) {
            MediaFormat format = extractor.getTrackFormat(track);
            if (isAudioFormat(format)) {
                break;
            }
        }

        if (track < trackCount) {
            return extractor.getTrackFormat(track);
        }

        return null;
    }

    /**
     * Looks up the first video track's format without selecting it; returns null when there is
     * none.
     */
    public static MediaFormat getVideoTrackFormat(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();
        int track;
        for (track = 0; track < trackCount; track++) {
            MediaFormat format = extractor.getTrackFormat(track);
            if (isVideoFormat(format)) {
                break;
            }
        }

        if (track < trackCount) {
            return extractor.getTrackFormat(track);
        }

        return null;
    }

    /**
     * Selects the audio track and sums the sizes of every sample read from the extractor's current
     * position to the end, leaving the extractor at the end. The buffer must hold the largest
     * sample and durationUs must be nonzero. Example: 1,000,000 bytes over 8,000,000 us gives
     * 1,000,000 * 8 * 1,000,000 / 8,000,000 = 1,000,000 bits per second.
     */
    public static int estimateAudioBitrate(MediaExtractor extractor, ByteBuffer inputBuffer, long durationUs) {
        selectAudioTrack(extractor);
        long size = 0;
        int count;
        boolean hasMore;
        do {
            count = extractor.readSampleData(inputBuffer, 0);
            // readSampleData returns a negative count when no sample is available, so only
            // positive counts are added.
            if (count > 0) {
                size += count;
            }

            hasMore = extractor.advance();
        } while (hasMore);

        return (int) (size * 8L * 1000000L / durationUs);
    }

    /**
     * Same byte-summing estimate as estimateAudioBitrate, applied after selecting the video track.
     */
    public static int estimateVideoBitrate(MediaExtractor extractor, ByteBuffer inputBuffer, long durationUs) {
        selectVideoTrack(extractor);
        long size = 0;
        int count;
        boolean hasMore;
        do {
            count = extractor.readSampleData(inputBuffer, 0);
            if (count > 0) {
                size += count;
            }

            hasMore = extractor.advance();
        } while (hasMore);

        return (int) (size * 8L * 1000000L / durationUs);
    }

    /**
     * Divides the number of counted video samples by the duration in seconds; for example 300
     * samples over 10,000,000 us gives 300 * 0.1 = 30 frames per second. Returns -1 when there is
     * no video track.
     */
    public static float getFrameRate(MediaExtractor extractor, long durationUs) {
        int track = selectVideoTrack(extractor);
        if (track == -1) {
            return -1f;
        }

        int frameCount = countSamples(extractor);
        return (float) (frameCount * (1000000 / ((double) durationUs)));
    }

    /**
     * Seeks to the start when not already there and counts each successful advance() over the
     * selected tracks, returning -1 if anything throws. The count is the number of advance() calls
     * that returned true, so the sample at the start position itself is not counted.
     */
    private static int countSamples(MediaExtractor extractor) {
        int count = -1;
        long initialTime = extractor.getSampleTime();
        boolean hasMore;
        try {
            if (initialTime != 0) {
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

            count = 0;
            do {
                hasMore = extractor.advance();
                if (hasMore) {
                    count++;
                }
            } while (hasMore);

        } catch (Exception ignore) {
            count = -1;
        } finally {
            // Restore initial position
            extractor.seekTo(initialTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

        return count;
    }

    /**
     * Counts video samples, then audio samples, on one extractor, which is released in all cases;
     * any exception gives -1.
     */
    public static int countTotalSamples(VideoFile mediaItem) {
        int count = 0;
        MediaExtractor extractor = null;

        try {
            extractor = mediaItem.createExtractor();

            int videoCount = countVideoSamples(extractor);
            count += videoCount;

            // Every track is unselected so that counting after selecting the audio track sees only
            // audio samples and not the video track selected above.
            for (int i = extractor.getTrackCount() - 1; i >= 0; i--) {
                extractor.unselectTrack(i);
            }

            int audioCount = countAudioSamples(extractor);
            count += audioCount;
        } catch (Exception ex) {
            return -1;
        } finally {
            try {
                if (extractor != null) {
                    extractor.release();
                }
            } catch (Exception ignore) {
            }
        }

        return count;
    }

    /**
     * Returns -1 without counting when the extractor has no video track.
     */
    public static int countVideoSamples(MediaExtractor extractor) {
        int track = selectVideoTrack(extractor);
        if (track == -1) {
            return -1;
        }

        return countSamples(extractor);
    }

    /**
     * Returns -1 without counting when the extractor has no audio track.
     */
    public static int countAudioSamples(MediaExtractor extractor) {
        int track = selectAudioTrack(extractor);
        if (track == -1) {
            return -1;
        }

        return countSamples(extractor);
    }

    /**
     * Returns the first encoder, in codec-list order, that lists the MIME type case-insensitively,
     * or null when none does.
     */
    public static MediaCodecInfo findEncoderForType(String mimeType) {
        MediaCodecInfo[] codecInfos = getCodecInfos();

        for (int i = 0; i < codecInfos.length; i++) {
            MediaCodecInfo codecInfo = codecInfos[i];
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }

        return null;
    }

    /**
     * Lists the device's codecs with up to three strategies: the API 21 REGULAR_CODECS list, then
     * the older count-and-index calls, then index-by-index reading that tolerates failing entries.
     */
    @SuppressWarnings("deprecation")
    public static MediaCodecInfo[] getCodecInfos() {
        // getCodecCount() and getCodecInfoAt() may throw a runtime exception;
        // in that case fall back to reading the codec list index by index.

        // Helper flag set if the device we're looking at has the new lollipop apis
        boolean hasLollipopApis = Build.VERSION.SDK_INT >= 21;
        if (hasLollipopApis) {
            try {
                // On failure this only logs and falls through to the older static API below.
                MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                return codecList.getCodecInfos();
            } catch (RuntimeException re) {
                AppUtils.logException(re);
            }
        }

        try {
            int count = MediaCodecList.getCodecCount();
            MediaCodecInfo[] infos = new MediaCodecInfo[count];
            for (int i = 0; i < count; i++) {
                infos[i] = MediaCodecList.getCodecInfoAt(i);
            }

            return infos;

        } catch (RuntimeException re) {
            AppUtils.logException(re);

            List<MediaCodecInfo> list = new LinkedList<>();

            // Read the codec info with custom implementation
            int index = 0;
            // Reads indexes upward until getCodecInfoAt throws IndexOutOfBoundsException, which
            // marks the end of the list.
            while (true) {
                MediaCodecInfo codecInfo;
                try {
                    codecInfo = MediaCodecList.getCodecInfoAt(index);
                    list.add(codecInfo);
                } catch (IndexOutOfBoundsException ioobe) {
                    break;
                } catch (RuntimeException re2) {
                    // Other runtime failures below index 100 just skip that entry; from index 100
                    // on, the first failure is logged and reading stops, keeping what was read so
                    // far.
                    if (index < 100) { // Skip failing entries, give up from index 100 on
                        index++;
                        continue;
                    } else {
                        AppUtils.logException(re2);
                        break;
                    }
                }

                index++;
            }

            MediaCodecInfo[] infos = new MediaCodecInfo[list.size()];
            list.toArray(infos);

            return infos;
        }
    }

    /**
     * The format must carry a MIME string, since it is read and tested without a null check.
     */
    private static boolean isVideoFormat(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME).startsWith("video/");
    }

    private static boolean isAudioFormat(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME).startsWith("audio/");
    }

    public static String getMimeType(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Only these two MIME types count as video here, unlike isVideoFormat, which accepts any
     * video/ prefix.
     */
    public static boolean isVideoMimeType(String type) {
        return "video/avc".equalsIgnoreCase(type)
                || "video/mp4".equalsIgnoreCase(type);
    }

    public static boolean isAudioMimeType(String type) {
        return "audio/mp4a-latm".equalsIgnoreCase(type)
                || "audio/mp4".equalsIgnoreCase(type);
    }

    /**
     * Scans the file at fullPath to build a MediaItem keyed by the path's hash, then reuses the
     * shared thumbnail lookup. FileSources must yield a VideoFile for the cast to succeed;
     * OutOfMemoryError gives null, and the retriever is released in every case.
     */
    public static Bitmap getThumbnailForPath(Context context, String fullPath, boolean mediaStoreOnly) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            VideoFile mediaItem = (VideoFile) FileSources.fromPath(context, fullPath);
            MediaItem item = scanVideo(mediaItem, String.valueOf(fullPath.hashCode()));
            if (item == null) {
                return null;
            }

            return getThumbnailFromMediaStore(context, retriever, item, mediaStoreOnly);
        } catch (OutOfMemoryError ignore) {
        } finally {
            try {
                if (retriever != null) {
                    retriever.release();
                }
            } catch (RuntimeException | IOException ignore) {
            }
        }

        return null;
    }

    public static Bitmap getThumbnailForVideo(Context context, MediaItem item, boolean mediaStoreOnly) {
        // Only video items with a sourceId are looked up; anything else returns null without
        // creating a retriever.
        if (item.isVideo() && item.sourceId != null) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                return getThumbnailFromMediaStore(context, retriever, item, mediaStoreOnly);
            } catch (OutOfMemoryError ignore) {
            } finally {
                try {
                    if (retriever != null) {
                        retriever.release();
                    }
                } catch (RuntimeException | IOException ignore) {
                }
            }
        }

        return null;
    }

    /**
     * When mediaStoreOnly is true a frame from the retriever is tried first and the MediaStore
     * thumbnail is the fallback; when it is false the MediaStore thumbnail comes first and the
     * retriever frame is the fallback.
     */
    private static Bitmap getThumbnailFromMediaStore(Context context, MediaMetadataRetriever retriever, MediaItem item, boolean mediaStoreOnly) {
        String sourcePath = item.sourceId;
        if (sourcePath == null) {
            return null;
        }

        if (mediaStoreOnly) {
            Bitmap bitmap = getFrameFromRetriever(context, retriever, item);
            if (bitmap != null) {
                return bitmap;
            }
        }

        Bitmap bitmap = null;

        String videoFileName = null;
        long videoId = -1;
        // MediaStore is searched by display name, the part of sourceId after the last separator,
        // so files with the same name in other folders can match too.
        int lastIndex = sourcePath.lastIndexOf(File.separator);
        if (lastIndex != -1) {
            videoFileName = sourcePath.substring(lastIndex + 1);
        }

        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA};

        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Video.Media.DISPLAY_NAME + "=?", new String[]{videoFileName}, null);
        try {
            // With no matching row moveToFirst returns false and getLong throws, which the catch
            // below turns into a null bitmap.
            cursor.moveToFirst();
            videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            // A sample size of 1 and no scaling keep the MICRO_KIND thumbnail at its stored size.
            options.inSampleSize = 1;
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
        } catch (Exception ignore) {
        } finally {
            cursor.close();
        }

        if (!mediaStoreOnly && bitmap == null) {
            bitmap = getFrameFromRetriever(context, retriever, item);
        }
        return bitmap;
    }

    /**
     * Grabs the frame at a quarter of the duration in microseconds; for example a 40 s video gives
     * 10,000,000 us. Returns null when the item has no Uri.
     */
    private static Bitmap getFrameFromRetriever(Context context, MediaMetadataRetriever retriever, MediaItem item) {
        Bitmap bitmap;
        Uri uri = item.uri;
        if (uri == null) {
            return null;
        }

        // Locking the retriever keeps setDataSource and the frame grab paired when several threads
        // share one retriever.
        synchronized (retriever) {
            retriever.setDataSource(context, uri);
            bitmap = retriever.getFrameAtTime(item.getDurationMicros() / 4L);
        }
        return bitmap;
    }

    /**
     * True only when the directory exists and has more than 200 MiB, 209,715,200 bytes, free.
     */
    public static boolean hasEnoughFreeSpace(String tempDir) {
        File tempDirFile = new File(tempDir);
        if (tempDirFile.exists()) {
            if (tempDirFile.getFreeSpace() > 200L * 1024L * 1024L) {
                return true;
            }
        }

        return false;
    }

    //
    // Write sync files
    //

    public static void writeSyncFiles(Context context) {
        // The sbv.dat marker makes this run at most once; it is written last, so a call that stops
        // before the end repeats the scan next time.
        if (hasSyncDataFile()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            // Write the lollipop rotate fix file
            if (Build.VERSION.SDK_INT >= 21) {
                if (!hasSyncDataFile()) {
                    // Blacklisted, failed and too-long videos are skipped, so only uploaded and
                    // pending items remain to be filtered.
                    HashMap<String, List<MediaItem>> map = categorizeVideos(context, null, false, false, true, true, true, Integer.MAX_VALUE);

                    List<MediaItem> uploaded = map.get("videos_uploaded");
                    List<MediaItem> pending = map.get("videos_pending");

                    List<MediaItem> masterList = new LinkedList<>();

                    if (uploaded != null) {
                        masterList.addAll(uploaded);
                    }
                    if (pending != null) {
                        masterList.addAll(pending);
                    }

                    // Keeps only videos whose rotation metadata is 90 or 270 degrees.
                    for (Iterator<MediaItem> it = masterList.iterator(); it.hasNext(); ) {
                        MediaItem item = it.next();
                        int rotation = item.getRotation();
                        if (rotation != 90 && rotation != 270) {
                            it.remove();
                        }
                    }

                    StringBuffer sb = new StringBuffer();
                    for (MediaItem item : masterList) {
                        sb.append(item.sourceId).append('\n');
                    }

                    // The list is written only when non-empty and never overwrites an existing
                    // sbv.rpr, one sourceId per line.
                    if (sb.length() > 0) {
                        String writePath = AppUtils.getVideoTempDir() + File.separatorChar + "sbv.rpr";
                        writeTextFile(writePath, sb.toString(), false);
                    }
                }
            }
        }

        String writePath = AppUtils.getVideoTempDir() + File.separatorChar + "sbv.dat";
        // The marker content is the app version name; its existence alone is what hasSyncDataFile
        // checks.
        writeTextFile(writePath, AppUtils.getAppVersionName(context), false);
    }

    /**
     * Copies the GPS, make and model boxes from the source file's user data, adds a software-name
     * box when appName is non-null and a comment box holding "sbtz=" plus the time zone offset in
     * seconds, then builds the movie with that user data. Each lookup opens and parses the source
     * file again.
     */
    public static Container buildMovieWithMetadata(String video, Movie movie, String appName, long timestampSec) {
        final Box gpsBox = findUserDataBox(video, "©xyz");
        final Box makeBox = findUserDataBox(video, "©mak");
        final Box modelBox = findUserDataBox(video, "©mod");

        // QuickTime software name
        QuicktimeSoftwareNameBox softwareNameBox = null;
        if (appName != null) {
            softwareNameBox = new QuicktimeSoftwareNameBox();
            softwareNameBox.setSoftwareName(appName);
        }
        final Box softwareBox = softwareNameBox;

        // Custom sb box with timezone info
        QuicktimeCommentBox sbtzBox = new QuicktimeCommentBox();
        int timezoneOffsetSec = AppUtils.getTimeZoneOffsetSeconds(timestampSec);
        // The offset is taken at timestampSec, so for example an offset of 3600 seconds gives the
        // text "sbtz=3600".
        sbtzBox.setSoftwareName("sbtz=" + timezoneOffsetSec);

        // Overriding createUdta makes the builder write these boxes, in this order, as the
        // output's user data.
        DefaultMp4Builder builder = new DefaultMp4Builder() {
            @Override
            public final Box createUdta(Movie movie) {
                UserDataBox userData = new UserDataBox();

                if (gpsBox != null) {
                    userData.addBox(gpsBox);
                }

                if (softwareBox != null) {
                    userData.addBox(softwareBox);
                }

                if (makeBox != null) {
                    userData.addBox(makeBox);
                }

                if (modelBox != null) {
                    userData.addBox(modelBox);
                }

                if (sbtzBox != null) {
                    userData.addBox(sbtzBox);
                }

                return userData;
            }
        };

        return builder.build(movie);
    }

    /**
     * Opens the file as an ISO container and returns the first child of the given type found in
     * any user data box under the movie box, or null when there is no movie box, no match or an
     * IOException; the file is closed in finally.
     */
    private static Box findUserDataBox(String source, String type) {
        IsoFile isoFile = null;

        try {
            isoFile = new IsoFile(source);
            MovieBox movieBox = isoFile.getMovieBox();
            if (movieBox == null) {
                return null;
            }

            List<UserDataBox> boxes = movieBox.getBoxes(UserDataBox.class);
            if (boxes == null || boxes.size() == 0) {
                return null;
            }

            for (UserDataBox userDataBox : boxes) {
                List<Box> list = userDataBox.getBoxes();
                for (Box listBox : list) {
                    if (type.equals(listBox.getType())) {
                        // The first box of the requested type is returned; known box types get parsed first
                        if (type.equals("©xyz") && listBox instanceof QuicktimeGpsLocationBox) {
                            QuicktimeGpsLocationBox gpsBox = (QuicktimeGpsLocationBox) listBox;
                            gpsBox.parseDetails();
                        } else if (type.equals("©mak") && listBox instanceof QuicktimeDeviceMakeBox) {
                            QuicktimeDeviceMakeBox makeBox = (QuicktimeDeviceMakeBox) listBox;
                            makeBox.parseDetails();
                        } else if (type.equals("©mod") && listBox instanceof QuicktimeDeviceModelBox) {
                            QuicktimeDeviceModelBox modelBox = (QuicktimeDeviceModelBox) listBox;
                            modelBox.parseDetails();
                        }
                        return listBox;
                    }
                }
            }

            return null;
        } catch (IOException ignore) {
        } finally {
            if (isoFile != null) {
                try {
                    isoFile.close();
                } catch (IOException ignore) {
                }
            }
        }

        return null;
    }

    /**
     * Returns false without writing when the file exists and overwriteExisting is false, or when
     * any step throws; otherwise the old file is deleted and the content written with the
     * platform's default charset.
     */
    private static boolean writeTextFile(String path, String content, boolean overwriteExisting) {
        File file = new File(path);
        FileOutputStream out = null;

        try {
            if (file.exists()) {
                if (!overwriteExisting) {
                    return false;
                }
                file.delete();
            }

            out = new FileOutputStream(file);
            out.write(content.getBytes());
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignore) {
            }
        }

        return true;
    }

    /**
     * Existence of sbv.dat in the video temp dir is the only test; its content is not read.
     */
    private static boolean hasSyncDataFile() {
        String path = AppUtils.getVideoTempDir() + File.separatorChar + "sbv.dat";
        File file = new File(path);
        return file.exists();
    }

    //
    // Lollipop: Rotate fix
    //

    private static Set<String> rotateFixPaths;

    /**
     * Loads the list of videos needing the rotate fix once and returns whether
     * the rotate fix applies on this device.
     */
    public static boolean isRotateFixReady(Context context) {
        // Returns true on API 21 and later for beta users even when no list could be loaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        if (!AppUtils.isVideoBeta(context)) {
            return false;
        }

        // The list is read only while rotateFixPaths is null, so a missing or unreadable sbv.rpr
        // is retried on each call; once loaded, the in-memory set is what needsRotateFix and
        // removeRotateFix use.
        if (rotateFixPaths == null) {
            rotateFixPaths = readRotateFixList();
        }

        return true;
    }

    /**
     * Reads sbv.rpr into a set, one entry per line, so duplicate lines collapse; a missing file or
     * an IOException gives null.
     */
    private static Set<String> readRotateFixList() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        String path = AppUtils.getVideoTempDir() + File.separatorChar + "sbv.rpr";
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        BufferedReader reader = null;
        FileReader fileReader = null;
        Set<String> keys = new HashSet<>();

        try {
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);

            String line;
            while ((line = reader.readLine()) != null) {
                keys.add(line);
            }
        } catch (IOException ex) {
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignore) {
            }

            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception ignore) {
            }
        }

        return keys;
    }

    /**
     * Until isRotateFixReady has loaded a non-empty set this returns false for every sourceId.
     */
    public static boolean needsRotateFix(String sourceId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        if (rotateFixPaths == null || rotateFixPaths.size() == 0) {
            return false;
        }

        if (sourceId == null) {
            return false;
        }

        return rotateFixPaths.contains(sourceId);
    }

    /**
     * The key is the MD5 hex digest of sourceId followed by a fixed suffix, using the default
     * charset, so the same sourceId always yields the same key on API 21 and later.
     */
    public static String getRotateFixKey(String sourceId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        return AppUtils.md5Hex((sourceId + "LollipopRotateFix").getBytes());
    }

    /**
     * Removes the id from the in-memory set and, only if it was present, rewrites sbv.rpr with the
     * remaining ids; removing the last id leaves an empty file.
     */
    public static void removeRotateFix(String sourceId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (rotateFixPaths == null || rotateFixPaths.size() == 0) {
            return;
        }

        if (!rotateFixPaths.remove(sourceId)) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (String id : rotateFixPaths) {
            sb.append(id).append('\n');
        }

        String writePath = AppUtils.getVideoTempDir() + File.separatorChar + "sbv.rpr";
        writeTextFile(writePath, sb.toString(), true);
    }

    //
    // Comparators
    //

    private static final NewestFirstComparator NEWEST_FIRST = new NewestFirstComparator();

    /**
     * Orders items by descending timestamp; for example 200 sorts before 100, and equal timestamps
     * compare as 0.
     */
    static final class NewestFirstComparator implements Comparator<MediaItem> {

        @Override
        public int compare(MediaItem o1, MediaItem o2) {
            if (o1.timestamp == o2.timestamp) {
                return 0;
            }

            return o1.timestamp > o2.timestamp ? -1 : 1;
        }

    }

}
