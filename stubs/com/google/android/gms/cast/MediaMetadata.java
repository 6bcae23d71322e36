/*
 * Stand-in for Google Cast's MediaMetadata (com.google.android.gms.cast.MediaMetadata): a media
 * type and string values by key.
 */
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    final int mediaType;
    private final Map<String, String> values = new HashMap<String, String>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Any key is taken; the library rejects keys that are not of string type.
     */
    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key);
    }
}
