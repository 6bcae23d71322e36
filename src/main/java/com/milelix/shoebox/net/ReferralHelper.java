/*
 * Decides when to ask for referrals, shows the tell-friends dialog, launches the referral screens,
 * logs invite events and manages the contacts runtime permission. shouldRequestReferral and
 * showTellFriendsDialog share two preferences: pref_key_last_refer_request, which is written as
 * the dialog is built and read to enforce a two-week gap, and pref_key_hide_refer_request, which
 * is set on accept to stop further asks. Accepting leads to startMultiReferral, which opens the
 * screen and then logs a shown event. The static denialCount is shared by every caller of
 * checkContactsPermission and onPermissionResult.
 */
package com.milelix.shoebox.net;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.ui.refer.ShoeboxMultiReferralScreenActivity;
import com.milelix.shoebox.ui.refer.ShoeboxReferralScreenActivity;
import com.milelix.shoebox.ui.video.transcoder.CodecSet;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.Locale;

import io.branch.referral.Branch;
import io.branch.referral.BranchUtil;
import io.branch.referral.ServerRequestCreateUrl;

import org.json.JSONObject;

/**
 * Wrapper around referral, invite and contacts-permission logic.
 */

public class ReferralHelper {

    private static final String TAG = "g";

    /**
     * @return true if we should check to see if the user is eligible to be asked to refer shoebox to his or her friends
     */
    public static boolean shouldRequestReferral(Context context, UserQuota quota) {

        // note that simply being in "video beta" is not enough to avoid asking for referrals,
        // depending upon what's actually happening in video land.
        boolean busyVideoing = AppUtils.isVideoBeta(context) && VideoUtils.hasUnfinishedVideos(context);
        // A null quota gives false here, and the early return below keeps the later quota.plan
        // read from running on null.
        boolean hasNotifications = quota != null && quota.notificationsEnabled;

        // Each failing check returns false. True needs all of these: notifications enabled, no
        // unfinished beta videos, no hide flag, an AVC encoder, a non-pro plan, more than ten
        // launches, a rating older than a week, and no refer request within the last two weeks.
        if (!hasNotifications || busyVideoing) return false;

        final SharedPreferences prefs = AppUtils.getAppPreferences(context);

        boolean criteriaFullySatisfied = false;

        //if we have refused to be asked again - listen !
        if (prefs.getBoolean("pref_key_hide_refer_request", false)) return false;

        long currentTime = System.currentTimeMillis();
        // -1 means no rating time is stored, and the check below treats that as never rated.
        long lastAppRating = AppRatingPrefs.getLastAppRating(context);
        long timeFromLastRatingAccepted = -1;
        long lastReferRequest = AppUtils.getAppPreferences(context).getLong("pref_key_last_refer_request", -1);
        long timeFromLastRequest = -1;
        int launchCount = AppUtils.getLaunchCount(context); // how many times the app was launched
        boolean isEncoderAvalable = VideoUtils.isAvcEncoderAvailable();

        if (!isEncoderAvalable) {
            return false;
        }

        //if this is paid user
        if (quota.plan.isPro()) {
            return false;
        }

        // must launch the application enough times
        if (launchCount <= 10) {

            // A launch count of exactly 10 still returns false; the first passing value is 11.
            return false;
        }

        // the user should have rated the app before
        if (lastAppRating == -1) {
            return false;
        }

        // the user should have rated the app more than a week ago
        timeFromLastRatingAccepted = currentTime - lastAppRating;
        // 604800000 ms is seven days. A rating made eight days earlier gives 691200000 and passes,
        // while one made exactly seven days earlier still returns false.
        if (timeFromLastRatingAccepted <= 604800000L) {
            return false;
        }

        // the user should have not requested referral for a long time - two weeks
        if (lastReferRequest == -1) {
            // No stored request time means the user has never been asked, so the two-week gap does
            // not apply.
            criteriaFullySatisfied = true;
        } else {

            timeFromLastRequest = currentTime - lastReferRequest;
            // 1209600000 ms is fourteen days. The gap must be strictly greater, so a request
            // exactly fourteen days old still fails.
            if (timeFromLastRequest > 1209600000L) {
                criteriaFullySatisfied = true;
            }
        }

        return criteriaFullySatisfied;
    }

    /**
     * Shows the tell-friends dialog with the saved megabytes formatted for the default locale, for
     * example 1234 becoming 1,234 in an English locale. A count of zero or less replaces the
     * message with the version that has no number.
     */
    public static void showTellFriendsDialog(final ShoeboxBaseActivity activity, int savingsMbytes) {

        String friendlySavingString = NumberFormat.getNumberInstance(Locale.getDefault()).format(savingsMbytes);

        String title = AppUtils.getStringRes(activity, R.string.tell_friends_dialog_title);
        String message = activity.getResources().getString(R.string.tell_friends_dialog_message, friendlySavingString);

        if (savingsMbytes <= 0) {
            message = activity.getResources().getString(R.string.tell_friends_dialog_message_no_count);
        }

        long currentTime = System.currentTimeMillis();

        // update the last referral request time
        SharedPreferences prefs = AppUtils.getAppPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        // The request time is saved before the dialog is built. The two-week wait in
        // shouldRequestReferral therefore restarts even when the activity is finishing and the
        // dialog is never shown.
        editor.putLong("pref_key_last_refer_request", currentTime);
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // setCancelable(false) stops back and outside taps from closing the dialog, so one of the
        // two buttons decides the outcome.
        builder.setTitle(title).setMessage(message).setCancelable(false)
            .setPositiveButton(R.string.tell_friends_dialog_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    activity.logAnalyticsEvent("Lifecycle", "RequestReferral", "Accept", 0);
                    SharedPreferences prefs = AppUtils.getAppPreferences(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Once this flag is set, shouldRequestReferral returns false from then on, so
                    // a user who accepts is never asked again.
                    editor.putBoolean("pref_key_hide_refer_request", true);
                    editor.apply();

                    startMultiReferral(activity, "referral.avid_user_prompt");
                }
            })
            .setNegativeButton(R.string.tell_friends_dialog_not_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    activity.logAnalyticsEvent("Lifecycle", "RequestReferral", "Later", 0);
                    SharedPreferences prefs = AppUtils.getAppPreferences(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Writing false keeps future asks possible, with the request time saved above
                    // as the only limit.
                    editor.putBoolean("pref_key_hide_refer_request", false);
                    editor.apply();
                }
            });
        // When the activity is finishing, nothing is shown, but the request time has already been
        // stored.
        if (!activity.isFinishing()) {
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Counts contacts-permission denials for every caller. Only onPermissionResult raises it, and
     * only resetPermissionDenials sets it back to zero.
     */
    private static int denialCount = 0;
    /**
     * Both permissions are requested together, and hasContactsPermission returns true only when
     * neither is denied.
     */
    private static final String[] PERMS_ARRAY_CONTACTS = {
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.GET_ACCOUNTS
    };

    public static void resetPermissionDenials() {
        // After a reset, checkContactsPermission requests the permission again until another times
        // denials are counted.
        denialCount = 0;
    }

    /**
     * Helper function designed to be used by multiple views at the same time
     * @param activity activity requesting the contacts permission
     * @param times How many times after denial of this permission should we stop re-asking, even if it's still not granted (Needed to avoid losing count if multiple views
     *              are asking)
     * @return 1 if permitted, -1 if not permitted yet and the permission has just been requested, 0 if not permitted and we are putting our foot down after previous refusals
     */
    public static int checkContactsPermission(Activity activity, int times) {

        // Example with times 2: while the permission is missing and fewer than two denials are
        // counted, each call requests it and returns -1. After onPermissionResult has counted two
        // denials, calls return 0 without asking.
        boolean allowedContacts = ReferralHelper.hasContactsPermission(activity);

        if(!allowedContacts && (denialCount < times)) { //make sure we only re-ask if we want to
            // The request code 172 is what onPermissionResult filters on, so the activity must
            // pass its result to onPermissionResult for a denial to be counted.
            ActivityCompat.requestPermissions(activity, PERMS_ARRAY_CONTACTS, 172);
            return -1;
        }

        //return codes tell views what they need to know
        if(allowedContacts) return 1;
        else return 0;
    }

    /**
     * Returns -1 for any other request code, 0 if at least one permission was denied, and 1
     * otherwise. grantResults is read at every index of permissions, so it must be at least as
     * long.
     */
    public static int onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != 172) return -1;

        //see if any got denied
        boolean denied = false;
        for(int i = 0; i < permissions.length; i++) {
            int g = grantResults[i];
            if(g == PackageManager.PERMISSION_DENIED) {
                denied = true;
                break;
            }
        }
        if(denied) denialCount++; //just a single permission of our group is enough to count as a denial

        return denied ? 0 : 1;

    }

    /**
     * The dialog is built inside view.post, so it runs on the UI thread from the view's message
     * queue. OK runs onContinue only when it is non-null.
     */
    public static void showPermissionRationale(View view, final Runnable onContinue) {

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(onContinue != null) onContinue.run();
            }
        };

        view.post(new Runnable() {
            public void run() {
                AlertDialog dialog = AppUtils.showAlertDialog(view.getContext(),
                    "Permission Required",
                    "Shoebox requires contacts access to allow you to pick who to share with.",
                    "OK", okListener, null, null);

                dialog.show();
            }
        });

    }

    @SuppressLint("NewApi")
    public static boolean hasContactsPermission(Activity activity) {

        // Below Android M, permissions are granted at install time, so there is nothing to check
        // at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {

            /*
             * Check if version is marshmallow and above.
             * Used for runtime permission in Android M and above.
             */
            for(String perm:PERMS_ARRAY_CONTACTS) {
                // A single denied permission is enough to return false.
                if (activity.checkSelfPermission(perm) == PackageManager.PERMISSION_DENIED) {
                    return false;

                }
            }

            return true;
        }
    }

    /**
     * Builds a Branch short link tagged platform.android. Its data carries the referrer name and
     * key when present, plus fixed promo and URL fields. Returns null when the request cannot be
     * built, when Branch reports errors, or when anything throws, in which case the exception is
     * logged first.
     */
    public static String createReferralLink(Context ctx, 
                                            UserQuota userQuota, 
                                            String sharerLabel, 
                                            String branchChannel,
                                            String branchFeature) {

        try {

            String myUserId = userQuota.userId;
            String myUserName = userQuota.userName;

            LinkedList<String> tags = new LinkedList<String>();
            tags.add("platform.android");


            JSONObject properties = new JSONObject();

            // Null or empty names and ids are left out of the link data instead of being sent
            // blank.
            if(myUserName != null && myUserName.length() > 0) {
                properties.put("referrer_name", myUserName);
            }

            if(myUserId != null && myUserId.length() > 0) {
                properties.put("sbx_referrer_api_key", myUserId);
            }

            properties.put("sbx_referral_promo", "60minvid");
            properties.put("$desktop_url", "http://photoapp.example/invite");
            properties.put("$og_url","http://photoapp.example");


            Branch branch = Branch.getInstance(ctx.getApplicationContext());

            String convertedString = BranchUtil.stringifyAndAddSource(BranchUtil.filterOutBadCharacters(properties));

            ServerRequestCreateUrl request = new ServerRequestCreateUrl(branch.context_, tags, sharerLabel, branchChannel, branchFeature, convertedString);

            // handleErrors returning true stops the request, so both checks must pass before the
            // cache is consulted or a link is generated.
            if (!request.constructError_ && !request.handleErrors(branch.context_)) {
                // reuse a link already generated for the same data
                if (branch.linkCache_.containsKey(request.linkPost_)) {
                    return branch.linkCache_.get(request.linkPost_);
                }
                return branch.generateShortLinkSync(request);
            }
            return null;

        } catch (Exception e) {
            AppUtils.logException(e);

            return null;
        }
    }


    public static void showToast(final ShoeboxBaseActivity activity, final String message) {
        // runOnUiThread lets this be called from any thread. It runs at once on the UI thread and
        // is queued otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message,
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void clearSessionState() {
        ShoeboxData.resetState();
    }

    public static void startMultiReferral(ShoeboxBaseActivity activity, String feature) {

        // With SHOEBOX_SMS the switch sets type to 1. SHOEBOX_EMAIL would map to 0, and -1 leaves
        // multiReferType out of the extras.
        ReferralType referralType = ReferralType.SHOEBOX_SMS;

        Intent intent = new Intent(activity, ShoeboxMultiReferralScreenActivity.class);
        Bundle b = new Bundle();
        b.putString("referFeature", feature);

        int type;

        switch(referralType) {
            case SHOEBOX_SMS:
                type = 1;
                break;
            case SHOEBOX_EMAIL:
                type = 0;
                break;

            default:type = -1;
        }

        if(type != -1) b.putInt("multiReferType", type);

        intent.putExtras(b);
        activity.startActivityWithSlideLeftAnimation(intent);

        // The shown event is logged after the screen is launched, using the same type and feature.
        logInviteShown(activity, referralType, feature);
    }

    public static void startReferral(ShoeboxBaseActivity activity, String feature) {

        Intent intent = new Intent(activity, ShoeboxReferralScreenActivity.class);
        Bundle b = new Bundle();
        ReferralType referralType = ReferralType.SHOEBOX;
        b.putString("referFeature", feature);
        // For SHOEBOX this gives referType shoebox_referral and referStage
        // shoebox_referral_fallback.
        b.putString("referStage", referralType.toString() + "_fallback");
        b.putString("referType", referralType.toString());
        intent.putExtras(b);


        activity.startActivityWithSlideLeftAnimation(intent);

        logInviteShown(activity, referralType, feature);
    }

    public static char getListSeparator() {

        // Returns a comma when CodecSet.isSamsung() is true and a semicolon otherwise.
        return CodecSet.isSamsung() ? ',' :  ';';
    }

    private static final String CATEGORY_APPINVITE = "AppInvite";

    private static final String INVITE_ACTION_SENT = "sent";
    private static final String INVITE_ACTION_SHOWN = "shown";

    /**
     * toString gives the snake_case names used in analytics labels, story events and screen
     * extras. Each of the four constants has its own case ahead of the throwing default.
     */
    public enum ReferralType {

        SHOEBOX,  // generic shoebox referral link
        SHOEBOX_SMS,  // generic shoebox referral link, to be distributed via sms
        SHOEBOX_EMAIL,  // generic shoebox referral link to be distributed via e-mail
        SHOEBOX_SHARE_LINK;

        @Override
        public String toString() {
            switch (this) {
                case SHOEBOX_SMS:
                    return "shoebox_referral_sms";
                case SHOEBOX_EMAIL:
                    return "shoebox_referral_email";

                case SHOEBOX:
                    return "shoebox_referral";

                case SHOEBOX_SHARE_LINK:
                    return "shoebox_referral_share_link";

                default:
                    throw new IllegalArgumentException();
            }
        }
    }


    /**
     * Records a sent invite in three places: an AppInvite analytics event whose value is sentTo, a
     * flag in ShoeboxData, and a story event. For SHOEBOX_SMS, feature f, three sent and one not
     * sent, the story text is appinvite:sent:shoebox_referral_sms:f:3:1. With notSentTo 0 the last
     * part is dropped.
     */
    public static void logInviteSent(ShoeboxBaseActivity activity, ReferralType referralType, String feature, int sentTo, int notSentTo) {

        String labelText = INVITE_ACTION_SENT + ":" + referralType.toString();

        activity.logAnalyticsEvent(CATEGORY_APPINVITE, labelText, feature, (long) sentTo);

        StringBuilder storyText = new StringBuilder(INVITE_ACTION_SENT);
        storyText.append(':').append(referralType.toString());
        storyText.append(':').append(feature);
        storyText.append(':').append(sentTo); // mandatory
        if (notSentTo > 0) { // optional
            storyText.append(':').append(notSentTo);
        }
        storyText.insert(0, "appinvite:");

        ShoeboxData.setInviteSent(true);

        DataManager.getInstance(activity).trackEvent(storyText.toString());

        new StringBuilder("appinvite: action=").append(labelText).append("; feature=").append(feature).append("; sent=").append(sentTo);

    }

    /**
     * Example: SHOEBOX_SMS from the avid-user prompt logs the label shown:shoebox_referral_sms and
     * the story text appinvite:shown:shoebox_referral_sms:referral.avid_user_prompt.
     */
    private static void logInviteShown(ShoeboxBaseActivity activity, ReferralType referralType, String feature) {

        String labelText = INVITE_ACTION_SHOWN + ":" + referralType.toString();

        activity.logAnalyticsEvent(CATEGORY_APPINVITE, labelText, feature, 0);

        DataManager manager = DataManager.getInstance(activity);

        String storyText = "appinvite:" + INVITE_ACTION_SHOWN + ':' + referralType.toString() + ':' + feature;
        manager.trackEvent(storyText);

        new StringBuilder("appinvite: action=").append(labelText).append("; feature=").append(feature);
    }


}
