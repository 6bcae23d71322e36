/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook.GraphResponse), under the name the
 * app's code uses.
 */
package com.facebook;

import org.json.JSONObject;

public class p {
    /** the JSON object of the answer */
    public final JSONObject a;
    /** the error, null on success */
    public final h b;

    p(JSONObject a, h b) {
        this.a = a;
        this.b = b;
    }
}
