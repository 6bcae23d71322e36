/*
 * Models one photo or video in the library, built either from an API JSON object or from local
 * video data through the protected constructor. applyJson merges the present, non-null JSON fields
 * into the instance, then buildUrls derives the image and download URLs from the key. Location,
 * camera and video details live in a nested ExifData object, and the getters fall back to neutral
 * values when it is absent. Display helpers turn these fields into file names, date and place
 * labels and the name-value rows of a details list.
 */
package com.milelix.shoebox.cache;

import android.content.Context;
import android.net.Uri;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the photo object
 * 
 */
public class MediaItem {
    private static final String TAG = "o";
    /**
     * isoDateFormat parses the yyyy-MM-dd day string in getDayLabel, while displayDateFormat
     * renders both that day and formatDate's timestamps in long form for the default locale.
     */
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());

    /****** Data elements ******/

    /**
     * ShoeboxItem collection id.
     */
    public String galleryItemId;

    /**
     * ShoeboxItem image key.
     */
    public String key;

    /**
     * ShoeboxItem type (e.g. image, video).
     */
    private String type;

    /**
     * The ShoeboxItem filename.
     */
    private String filename;

    /**
     * The original file extension.
     */
    private String originalExtension;

    /**
     * Image width.
     */
    public int width;

    /**
     * Image height.
     */
    public int height;

    /**
     * ShoeboxItem timestamp (in seconds).
     */
    public long timestamp;

    /**
     * Number of duplicates of this item.
     */
    public int dupeCount;

    /**
     * Identifier of the local source item.
     */
    public String sourceId;

    /**
     * Photo URI if image is in local content provider cache.
     */
    public Uri uri;

    /**
     * Whether EXIF data was present in the JSON data.
     */
    public boolean hasExif;

    /**
     * Holds the location, day and camera fields read from the item JSON; latitude and longitude
     * stay at -1 when the JSON gives none, and the coordinate getters pass that through.
     */
    final class ExifData {
        String make;
        String model;
        int duration;
        int rotation;
        double latitude = -1;
        double longitude = -1;
        String mimeType;
        String day;
        String country;
        String province;
        String city;
        String neighbourhood;
        String iso;
        String aperture;
        String flash;
        String focalLength;
        String exposureTime;

        /**
         * Used for local videos, where only duration and rotation are known; every other field
         * keeps its default.
         */
        public ExifData(int duration, int rotation) {
            this.duration = duration;
            this.rotation = rotation;
        }

        /**
         * Reads location and day keys from the top level of the item object and camera settings
         * from its nested exif object, copying each only when present and not null. A
         * JSONException stops reading, so keys after the failing one keep their defaults.
         */
        public ExifData(JSONObject data) {
            try {
                if (!data.isNull("latitude")) {
                    latitude = data.getDouble("latitude");
                }
                if (!data.isNull("longitude")) {

                    longitude = data.getDouble("longitude");
                }
                if (!data.isNull("video_duration")) {
                    duration = data.getInt("video_duration");
                }
                if (!data.isNull("video_rotation")) {
                    rotation = data.getInt("video_rotation");
                }
                if (!data.isNull("mime_type")) {
                    mimeType = data.getString("mime_type");
                }
                if (!data.isNull("city")) {
                    city = data.getString("city");
                }
                if (!data.isNull("province")) {
                    province = data.getString("province");
                }
                if (!data.isNull("neighbourhood")) {
                    neighbourhood = data.getString("neighbourhood");
                }
                if (!data.isNull("country")) {
                    country = data.getString("country");
                }
                if (!data.isNull("day")) {
                    day = data.getString("day");
                }
                // Exif data
                if (!data.isNull("exif")) {
                    JSONObject exifData = data.getJSONObject("exif");
                    if (!exifData.isNull("iso")) {
                        iso = exifData.getString("iso");
                    }
                    if (!exifData.isNull("aperture")) {
                        aperture = exifData.getString("aperture");
                    }
                    if (!exifData.isNull("exposure_time")) {
                        exposureTime = exifData.getString("exposure_time");
                    }
                    if (!exifData.isNull("flash")) {
                        flash = exifData.getString("flash");
                    }
                    if (!exifData.isNull("make")) {
                        make = exifData.getString("make");
                    }
                    if (!exifData.isNull("model")) {
                        model = exifData.getString("model");
                    }
                    if (!exifData.isNull("focal_length")) {
                        focalLength = exifData.getString("focal_length");
                    }
                }
            } catch (JSONException e) {
                new StringBuilder("error: ").append(e.getMessage());
            }
        }
    }

    /**
     * Null until JSON with an exif key arrives or the local-video constructor runs; every getter
     * that reads it checks for null first.
     */
    private ExifData exif;

    /**
     * Thumbnail url.
     */
    private String tinyUrl;

    /**
     * Medium url.
     */
    private String mediumUrl;

    /**
     * Large url.
     */
    private String largeUrl;

    /**
     * Original file url.
     */
    public String downloadUrl;

    /****** Methods ******/

    /**
     * Construct a new Photo instance using JSONObject from the API.
     * 
     * @param jsonObject
     */
    public MediaItem(JSONObject jsonObject) {
        // Any key missing from the JSON leaves its field at the Java default.
        applyJson(jsonObject);
    }

    /**
     * Fixes the type to video and sets no original extension, so buildUrls fills the tiny, medium
     * and large URLs from the key but leaves downloadUrl null.
     */
    protected MediaItem(String key, long filesize, String externalId, Uri uri, int width, int height, int duration, int orientation) {
        this.key = key;
        this.type = "video";
        this.timestamp = filesize;
        this.width = width;
        this.height = height;
        this.sourceId = externalId;
        this.uri = uri;
        this.exif = new ExifData(duration, orientation);
        buildUrls();
    }

    /** Format photo date taken for display in gallery views. */
    public static String formatDate(long timestamp) {
        // Treats the argument as milliseconds since the epoch, unlike the seconds held in the
        // timestamp field.
        Date photoDate = new Date(timestamp);
        return displayDateFormat.format(photoDate);
    }

    /** Builds a thumbnail image URL from the given key. */
    public static String getThumbnailUrl(String key) {
        return getFullscreenUrl(key, 175);
    }

    private static String getImageUrl(String key, String size) {
        return "https://img2.photoarchive.example/images/" + size + "/" + key;
    }

    private static String getScreenSizedUrl(Context context, String key) {
        // Starts at 175, which is kept when the context is null or neither check passes. An active
        // connection raises the cap to 400, and only without one does Wi-Fi or LTE give 350.
        int maxSize = 175;
        if (context != null) {
            if (AppUtils.hasActiveConnection(context)) {
                maxSize = 400;
            } else if (AppUtils.isOnWifiOrLte(context)) {
                maxSize = 350;
            }
        }
        return getFullscreenUrl(key, maxSize);
    }

    private static String getFullscreenUrl(String key, int maxSize) {
        // For cap 400 the result is the fullscreen image path for the key followed by
        // ?max_size=400.
        return new StringBuilder(getImageUrl(key, "fullscreen")).append("?max_size=").append(maxSize).toString();
    }

    private static String buildVideoStreamUrl(String key, String ext) {
        return "https://img2.photoarchive.example/videos/stream/" + key + "/" + ext;
    }

    private static String getDownloadUrl(String key, String ext, boolean isVideo) {
        // Videos and images use separate download roots; the key and extension become the last two
        // path segments.
        return new StringBuilder(isVideo ? "https://img2.photoarchive.example/videos/download" : "https://img2.photoarchive.example/images/download")
                .append('/').append(key).append('/').append(ext).toString();
    }

    public final boolean update(JSONObject jsonObject) {
        // Returns false and changes nothing for null input. Otherwise it merges the JSON over the
        // current fields and reports true, even when a JSONException stopped the merge part way.
        if (jsonObject == null) {
            return false;
        }
        applyJson(jsonObject);
        return true;
    }

    private void applyJson(JSONObject jsonObject) {
        // Each field is overwritten only when its key is present and non-null, so an update
        // carrying a subset of keys keeps the other values.
        try {
            if (!jsonObject.isNull("gallery_item_id")) {
                this.galleryItemId = jsonObject.getString("gallery_item_id");
            }
            if (!jsonObject.isNull("key")) {
                this.key = jsonObject.getString("key");
            }
            if (!jsonObject.isNull("type")) {
                this.type = jsonObject.getString("type");
            }
            if (!jsonObject.isNull("filename")) {
                this.filename = jsonObject.getString("filename");
            }
            if (!jsonObject.isNull("orig_ext")) {
                this.originalExtension = jsonObject.getString("orig_ext");
            }
            if (!jsonObject.isNull("width")) {
                this.width = jsonObject.getInt("width");
            }
            if (!jsonObject.isNull("height")) {
                this.height = jsonObject.getInt("height");
            }
            // The date is in seconds, so five hours is 18000: a date of 100000 is stored as 82000.
            if (!jsonObject.isNull("date")) {
                // Shift the timestamp back by five hours.
                this.timestamp = jsonObject.getLong("date") - 5 * 3600;
            }
            if (!jsonObject.isNull("dupe_count")) {
                this.dupeCount = jsonObject.getInt("dupe_count");
            }
            // ExifData gets the whole item object rather than the exif sub-object, because
            // location and day keys sit at the top level. hasExif is never reset to false by later
            // updates.
            if (!jsonObject.isNull("exif")) {
                this.exif = new ExifData(jsonObject);
                this.hasExif = true;
            }

            // Runs only when every key above parsed without a JSONException; an exception skips
            // URL building but leaves the fields already set.
            buildUrls();
        } catch (JSONException e) {
            new StringBuilder("error: ").append(e.getMessage());
        }
    }

    /**
     * Fills only URLs that are still null, so a URL built once is kept even if a later update
     * brings a different key. The download URL also needs originalExtension and uses isVideo to
     * pick the video or image root.
     */
    private void buildUrls() {
        // If no thumbnail url, build thumbnail url using the assigned key.
        if (this.tinyUrl == null && this.key != null) {
            this.tinyUrl = getImageUrl(this.key, "tiny");
        }

        // If no medium image url, build medium image url using the assigned key.
        if (this.mediumUrl == null && this.key != null) {
            this.mediumUrl = getImageUrl(this.key, "medium");
        }

        // If no large image url, build large image url using the assigned key.
        if (this.largeUrl == null && this.key != null) {
            this.largeUrl = getImageUrl(this.key, "large");
        }

        // If no download url, build download url using the assigned key and the original extension.
        if (this.downloadUrl == null && this.key != null && this.originalExtension != null) {
            this.downloadUrl = getDownloadUrl(this.key, this.originalExtension, isVideo());
        }
    }

    /**
     * Returns the photo's filename.
     * 
     * @param isDownload if true, the original extension will be used for the photo's file extension.
     * @return the ShoeboxItem filename
     */
    public final String getFileName(boolean isDownload) {
        // A server-supplied filename wins, and isDownload is then ignored.
        if (filename != null) {
            return filename;
        }
        Calendar timestampCal = GregorianCalendar.getInstance(Locale.getDefault());
        // timestamp is in seconds, so it is scaled to milliseconds and read as local time.
        timestampCal.setTimeInMillis(timestamp * 1000L);
        int year = timestampCal.get(Calendar.YEAR);
        // Calendar months count from 0, so one is added: index 2 becomes 3, written as 03.
        int month = timestampCal.get(Calendar.MONTH) + 1;
        int day = timestampCal.get(Calendar.DAY_OF_MONTH);
        int hour = timestampCal.get(Calendar.HOUR_OF_DAY);
        int minute = timestampCal.get(Calendar.MINUTE);
        int second = timestampCal.get(Calendar.SECOND);

        // Builds photo-YYYYMMDDhhmmss, padding each part below 10 with a leading zero; month 3 and
        // second 7 become 03 and 07.
        StringBuilder filename = new StringBuilder("photo-");
        filename.append(year);
        if (month < 10) {
            filename.append('0');
        }
        filename.append(month);
        if (day < 10) {
            filename.append('0');
        }
        filename.append(day);
        if (hour < 10) {
            filename.append('0');
        }
        filename.append(hour);
        if (minute < 10) {
            filename.append('0');
        }
        filename.append(minute);
        if (second < 10) {
            filename.append('0');
        }
        filename.append(second);
        filename.append('.');
        // Videos always get mp4. Photos use the original extension only for downloads when it is
        // known, and jpg otherwise.
        if (isVideo()) {
            filename.append("mp4");
        } else {
            filename.append(isDownload && originalExtension != null ? originalExtension : "jpg");
        }
        return filename.toString();
    }

    /**
     * TINY, MEDIUM, LARGE and ORIGINAL return the URLs cached by buildUrls, which are null when
     * there was no key or, for ORIGINAL, no extension. FULLSCREEN builds a fresh URL on each call,
     * sized by the current connection.
     */
    public final String getUrl(Context context, PhotoSize size) {
        switch (size) {
            case TINY:
                return this.tinyUrl;
            case MEDIUM:
                return this.mediumUrl;
            case LARGE:
                return this.largeUrl;
            case FULLSCREEN:
                return getScreenSizedUrl(context, key);
            case ORIGINAL:
                return this.downloadUrl;
            default:
                return null;
        }
    }

    public final String getVideoStreamUrl() {
        // Returns null unless the type is exactly video; the stream path takes the key and the
        // original extension.
        if (!isVideo()) {
            return null;
        }
        return buildVideoStreamUrl(key, originalExtension);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getDisplayWidth() {
        // Rotations of 90 or 270 swap the stored sides: a 1920x1080 video with rotation 90 shows
        // 1080 wide and 1920 high.
        int rotation = getRotation();
        if (rotation == 90 || rotation == 270) {
            return height;
        }
        return width;
    }

    public final int getDisplayHeight() {
        // Mirrors getDisplayWidth: at 90 or 270 degrees the stored width becomes the height.
        int rotation = getRotation();
        if (rotation == 90 || rotation == 270) {
            return width;
        }
        return height;
    }

    public final long getDurationMicros() {
        // Converts whole seconds to microseconds: 90 seconds gives 90,000,000.
        return TimeUnit.MICROSECONDS.convert(getDurationSeconds(), TimeUnit.SECONDS);
    }

    public final int getDurationSeconds() {
        // Zero when no ExifData exists.
        return exif != null ? exif.duration : 0;
    }

    public final int getRotation() {
        return exif != null ? exif.rotation : 0;
    }

    public final boolean isVideo() {
        // An exact, case-sensitive match; a null type counts as not a video.
        return type != null && type.equals("video");
    }

    public final double getLatitude() {
        // -1 means no coordinate, both when ExifData is missing and when the JSON lacked the
        // value.
        return exif != null ? exif.latitude : -1;
    }

    public final double getLongitude() {
        return exif != null ? exif.longitude : -1;
    }

    public final String getDayLabel() {
        String photoDate = exif != null ? exif.day : null;
        // Null when no day was given or it does not parse as yyyy-MM-dd; otherwise the day is
        // reformatted in the long display style.
        if (photoDate == null) {
            return null;
        }
        try {
            Date parsedDate = isoDateFormat.parse(photoDate);
            return displayDateFormat.format(parsedDate);
        } catch (Exception e) {
            return null;
        }
    }

    public final String getLocationName() {
        String country = exif != null ? exif.country : null;
        String province = exif != null ? exif.province : null;
        String city = exif != null ? exif.city : null;
        String neighbourhood = exif != null ? exif.neighbourhood : null;
        // Tries pairs in a fixed order, then single parts from most to least local. A city and
        // province alone give city, province, because the city-country and province-country pairs
        // fail first. Empty strings count as missing.
        if (isBlank(country) && isBlank(province) && isBlank(city) && isBlank(neighbourhood)) {
            return null;
        } else if (!isBlank(neighbourhood) && !isBlank(city)) {
            return neighbourhood + ", " + city;
        } else if (!isBlank(city) && !isBlank(country)) {
            return city + ", " + country;
        } else if (!isBlank(province) && !isBlank(country)) {
            return province + ", " + country;
        } else if (!isBlank(city) && !isBlank(province)) {
            return city + ", " + province;
        } else if (!isBlank(neighbourhood)) {
            return neighbourhood;
        } else if (!isBlank(city)) {
            return city;
        } else if (!isBlank(province)) {
            return province;
        } else if (!isBlank(country)) {
            return country;
        }
        return null;
    }

    public final List<NameValuePair> getDetails(UserQuota subscription) {
        List<NameValuePair> statsList = new ArrayList<>();

        // Basic info
        if (isVideo()) {
            String duration = VideoUtils.formatDuration(getDurationSeconds());
            statsList.add(new BasicNameValuePair("Type:", orDefault(type, "Unknown")));
            statsList.add(new BasicNameValuePair("Duration:", orDefault(duration, "Unknown")));
            statsList.add(new BasicNameValuePair("Resolution:", width + "x" + height));

            return statsList;
        }

        String mimeType = exif != null ? this.exif.mimeType : null;
        // EXIF data
        String make = this.exif != null ? this.exif.make : null;
        String model = this.exif != null ? this.exif.model : null;
        String iso = this.exif != null ? this.exif.iso : null;

        String exposureTime = this.exif != null ? this.exif.exposureTime : null;

        String aperture = this.exif != null ? this.exif.aperture : null;
        String flash = this.exif != null ? this.exif.flash : null;
        String focalLength = this.exif != null ? this.exif.focalLength : null;

        String camera = null;
        // Shows make and model together as model (make), or whichever one is present.
        if (make != null && model != null) {
            camera = model + " (" + make + ")";
        } else if (model != null) {
            camera = model;
        } else if (make != null) {
            camera = make;
        }

        // Resolution leads the photo list only when the subscription passes the
        // active-subscription check. The seven rows after it always appear, with Unknown for
        // missing or empty values.
        if (AppUtils.hasActiveSubscription(subscription)) {
            statsList.add(new BasicNameValuePair("Resolution:", width + "x" + height));
        }
        statsList.add(new BasicNameValuePair("Type:", orDefault(mimeType, "Unknown")));
        statsList.add(new BasicNameValuePair("Camera:", orDefault(camera, "Unknown")));
        statsList.add(new BasicNameValuePair("ISO:", orDefault(iso, "Unknown")));
        statsList.add(new BasicNameValuePair("Exposure:", orDefault(exposureTime, "Unknown")));
        statsList.add(new BasicNameValuePair("Aperture:", orDefault(aperture, "Unknown")));
        statsList.add(new BasicNameValuePair("Flash:", orDefault(flash, "Unknown")));
        statsList.add(new BasicNameValuePair("Focal Length:", orDefault(focalLength, "Unknown")));

        return statsList;
    }

    public final String getShareUrl() {
        return "https://secure.photoarchive.example" + (isVideo() ? "/video/" : "/photo/") + key;
    }

    private static boolean isBlank(String str) {
        // Only null and empty count as blank; whitespace-only strings do not.
        return str == null || str.length() == 0;
    }

    private static String orDefault(String str, String defaultVal) {
        return isBlank(str) ? defaultVal : str;
    }
}
