/*
 * Stand-in for Branch's link request (io.branch.referral.ServerRequestCreateUrl), with the
 * constructor and members the app's code uses. No server makes a short link: the link is the
 * link data's "$desktop_url" with the tags, channel, feature, stage and the data itself (Base64)
 * as query parameters, as in Branch's long links.
 */
package io.branch.referral;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class ServerRequestCreateUrl {
    /** True when the link data is not a JSON object. */
    public boolean constructError_;
    /** The link made from the request's data; null when the data has no "$desktop_url". */
    public String linkPost_;

    public ServerRequestCreateUrl(Context context, Collection<String> tags, String channel,
            String feature, String stage, String params) {
        try {
            String base = new JSONObject(params).optString("$desktop_url", null);
            if (base == null) {
                return;
            }
            Uri.Builder link = Uri.parse(base).buildUpon();
            if (tags != null) {
                for (String tag : tags) {
                    link.appendQueryParameter("tags", tag);
                }
            }
            if (channel != null) {
                link.appendQueryParameter("channel", channel);
            }
            if (feature != null) {
                link.appendQueryParameter("feature", feature);
            }
            if (stage != null) {
                link.appendQueryParameter("stage", stage);
            }
            link.appendQueryParameter("data",
                    Base64.encodeToString(params.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            linkPost_ = link.build().toString();
        } catch (JSONException e) {
            constructError_ = true;
        }
    }

    /** True when no link can be made from this request. */
    public boolean handleErrors(Context context) {
        return linkPost_ == null;
    }
}
