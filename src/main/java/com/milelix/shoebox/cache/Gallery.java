/*
 * Parses one gallery JSON object into its id, name, access_key and edited_at fields, and prepares
 * a gallery_id query parameter from the id for later photo-set queries.
 */
package com.milelix.shoebox.cache;

import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery {

    @SuppressWarnings("unused")
    private static final String TAG = "g";

    // fields
    public int galleryId;
    public String name;
    public String accessKey;
    public long editedAt;

    // query params
    LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();

    // constructor
    public Gallery(JSONObject json) {

        // Fields are read in order. A missing or mistyped key throws, leaving that field and all
        // later ones at their defaults (0 or null), and no gallery_id parameter is added. The
        // exception is caught, so the constructor always returns an object.
        try {
            // Gallery fields
            galleryId = json.getInt("id");
            name = json.getString("name");
            accessKey = json.getString("access_key");
            editedAt = json.getLong("edited_at");

            // set params
            params.add(new BasicNameValuePair("gallery_id", String
                    .valueOf(galleryId)));
        } catch (JSONException e) {
            StringBuilder msg = new StringBuilder("error: ");
            msg.append(e.getMessage());
        }
    }

}
