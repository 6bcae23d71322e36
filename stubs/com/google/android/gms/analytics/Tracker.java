/*
 * Stand-in for Google Play services Analytics' Tracker (com.google.android.gms.analytics.Tracker).
 * It keeps the values set on it; hits given to send() go nowhere.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> values = new HashMap<String, String>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void setScreenName(String screenName) {
        values.put("&cd", screenName);
    }

    /**
     * Ignored here; the library then reports activity screens by itself.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    /** Nothing is sent. */
    public void send(Map<String, String> params) {
    }
}
