/*
 * Stand-in for Branch (io.branch.referral.Branch), with the members the app's code uses. It talks
 * to no server: nothing is sent, and a link is built locally from the request's own data (see
 * ServerRequestCreateUrl).
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Branch {
    private static Branch instance;

    public final Context context_;
    /** Links made so far, by their request's link data. */
    public final Map<String, String> linkCache_ = new ConcurrentHashMap<String, String>();

    private Branch(Context context) {
        this.context_ = context.getApplicationContext();
    }

    public static synchronized Branch getInstance(Context context) {
        if (instance == null) {
            instance = new Branch(context);
        }
        return instance;
    }

    public void initSession(Activity activity) {
    }

    /** The identity is taken without a server, so the callback hears of no error. */
    public void setIdentity(String userId, BranchReferralInitListener callback) {
        callback.onInitFinished(new JSONObject(), null);
    }

    public void userCompletedAction(String action) {
    }

    public void logout() {
    }

    /**
     * Branch's own generateShortLinkSync asks Branch's server for a short link; this stub hands
     * back the request's long link as it was built, or null when the request has none.
     */
    public String generateShortLinkSync(ServerRequestCreateUrl request) {
        linkCache_.put(request.linkPost_, request.linkPost_);
        return request.linkPost_;
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }
}
