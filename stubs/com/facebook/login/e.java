/*
 * Stand-in for the Facebook SDK's LoginLogger (com.facebook.login.LoginLogger), with the member
 * names the app's code uses. Its events go to the stand-in AppEventsLogger, which sends nothing.
 */
package com.facebook.login;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.a.a_2;

public class e {
    /** appEventsLogger */
    public final a_2 a;
    /** applicationId */
    public final String b;
    /** facebookVersion: the installed Facebook app's version, null when it is not installed */
    public final String c;

    public e(Context context, String applicationId) {
        this.b = applicationId;
        this.a = a_2.c(context, applicationId);
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // not installed
        }
        this.c = version;
    }

    /** newAuthorizationLoggingBundle */
    public static Bundle a(String authLoggerId) {
        Bundle bundle = new Bundle();
        bundle.putLong("1_timestamp_ms", System.currentTimeMillis());
        bundle.putString("0_auth_logger_id", authLoggerId);
        return bundle;
    }
}
