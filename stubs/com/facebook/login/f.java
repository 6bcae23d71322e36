/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login.LoginManager), with the member
 * names the app's code uses. A login opens the stand-in FacebookActivity, which ends as cancelled:
 * no one can sign in to Facebook here.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.FacebookActivity;

import java.util.Collection;
import java.util.Map;

public class f {
    private static f instance;

    /** loginBehavior */
    public String a = "NATIVE_WITH_FALLBACK";
    /** defaultAudience */
    public String b = "FRIENDS";
    /** pendingLoginRequest */
    public LoginClient.Request c_3;
    /** pendingLoggingExtras */
    public Map<String, String> d_3;
    /** loginLogger */
    public e e;

    /** getInstance */
    public static synchronized f a() {
        if (instance == null) {
            instance = new f();
        }
        return instance;
    }

    /** validateReadPermissions */
    public static void a(Collection<String> permissions) {
        for (String permission : permissions) {
            // Only the publish and manage prefixes are checked here, so ads_management,
            // create_event and rsvp_event pass, though the SDK treats them as publish permissions;
            // a null entry throws NullPointerException here, where the SDK lets it through.
            if (permission.startsWith("publish") || permission.startsWith("manage")) {
                throw new com.facebook.h("Cannot pass a publish or manage permission (" + permission
                        + ") to a request for read authorization");
            }
        }
    }

    /** tryFacebookActivity */
    public static boolean a(h startActivityDelegate, LoginClient.Request request) {
        Activity activity = startActivityDelegate.a();
        Intent intent = new Intent(activity, FacebookActivity.class);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        try {
            startActivityDelegate.startActivityForResult(intent, LoginClient.a());
        } catch (ActivityNotFoundException ex) {
            return false;
        }
        return true;
    }

    /** logCompleteLogin: nothing is sent. */
    public void a(LoginClient.Result.a_2 result, Map<String, String> loggingExtras, Exception exception) {
    }

    /** The login screen never gives a login result: a cancel is reported as such, anything else as an error. */
    boolean onActivityResult(int resultCode, Intent data, com.facebook.f callback) {
        c_3 = null;
        if (callback != null) {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.a();
            } else {
                callback.b();
            }
        }
        return true;
    }

    /** ActivityStartActivityDelegate */
    public static final class a_2 implements h {
        private final Activity activity;

        public a_2(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity a() {
            return activity;
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
