/*
 * Parses a JSON object describing why an item was picked: a name, a reason_picked value, relevance
 * and significance scores, and a version. From these it derives a key and a score. Both depend on
 * reason_picked being exactly "relevance" or "significance", which selects the key prefix and
 * which score to use.
 */
package com.milelix.shoebox.cache;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReasonPick {

    @SuppressWarnings("unused")
    private static final String TAG = "h";

    // generic
    private String name;
    /**
     * -1 means the key was absent. A key that is present but not an integer becomes 0 through
     * getIntOrZero and so counts as set.
     */
    private int relevance = -1;
    private int significance = -1;

    // query tuples
    private String reasonPicked;
    private String version;


    public ReasonPick(JSONObject json) {
        // parse JSON object for fields
        Iterator<?> it = json.keys();
        // Only the five known keys are read. Any other key is ignored.
        while (it.hasNext()) {
            String key = (String) it.next();
            if ("name".equals(key)) {
                name = getStringOrNull(json, key);
            } else if ("reason_picked".equals(key)) {
                reasonPicked = getStringOrNull(json, key);
            } else if ("relevance".equals(key)) {
                relevance = getIntOrZero(json, key);
            } else if ("significance".equals(key)) {
                significance = getIntOrZero(json, key);
            } else if ("version".equals(key)) {
                version = getStringOrNull(json, key);
            }
        }
    }

    /**
     * Returns null when the key is missing or getString throws.
     */
    private static String getStringOrNull(JSONObject json, String key) {
        String str = null;
        try {
            if (json.has(key)) {
                str = json.getString(key);
            }
        } catch (JSONException e) {
            // fall through with null
        }
        return str;
    }

    /**
     * Returns 0 when the key is missing or cannot be read as an int.
     */
    private static int getIntOrZero(JSONObject json, String key) {
        int val = 0;
        try {
            if (json.has(key)) {
                val = json.getInt(key);
            }
        } catch (JSONException e) {
            // fall through with zero
        }
        return val;
    }

    private boolean isRelevance() {
        return "relevance".equals(reasonPicked);
    }

    private boolean isSignificance() {
        return "significance".equals(reasonPicked);
    }

    /**
     * All five fields must be present. For example, reason_picked "relevance" with name "n" and
     * version "v" gives "r:n:v". Any other reason_picked value yields null.
     */
    public final String getKey() {
        String result = null;
        if (name != null && version != null && reasonPicked != null
                && relevance != -1 && significance != -1) {
            StringBuilder key = new StringBuilder();
            if (isRelevance()) {
                key.append('r');
            } else if (isSignificance()) {
                key.append('s');
            } else {
                // invalid pick
                return result;
            }
            key.append(':').append(name);
            key.append(':').append(version);
            result = key.toString();
        }
        return result;
    }

    /**
     * Name and version are not required here, but both scores must be set even though only one is
     * returned. For example, reason_picked "significance" with relevance 3 and significance 8
     * gives 8. Otherwise the result is -1.
     */
    public final int getScore() {
        int result = -1;
        if (reasonPicked != null && relevance != -1 && significance != -1) {
            if (isRelevance()) {
                result = relevance;
            } else if (isSignificance()) {
                result = significance;
            }
        }
        return result;
    }

}
