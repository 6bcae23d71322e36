/*
 * Stand-in for Branch's BranchUtil (io.branch.referral.BranchUtil).
 */
package io.branch.referral;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class BranchUtil {

    private BranchUtil() {
    }

    /** A copy of the object whose string values have their line breaks and quotes escaped. */
    public static JSONObject filterOutBadCharacters(JSONObject inputObj) {
        JSONObject filtered = new JSONObject();
        if (inputObj != null) {
            Iterator<String> keys = inputObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Object value = inputObj.get(key);
                    if (value instanceof String) {
                        value = ((String) value).replace("\n", "\\n").replace("\r", "\\r").replace("\"", "\\\"");
                    }
                    filtered.put(key, value);
                } catch (JSONException ignored) {
                    // the key came from the object itself
                }
            }
        }
        return filtered;
    }

    /** The object as a JSON string, with "source": "android" added. */
    public static String stringifyAndAddSource(JSONObject params) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            params.put("source", "android");
        } catch (JSONException ignored) {
            // "source" is a valid key
        }
        return params.toString();
    }
}
