/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook.FacebookSdk), under the name the app's
 * code uses. Like the SDK it takes the app id from the manifest meta-data
 * "com.facebook.sdk.ApplicationId"; it talks to no server.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class k {
    private static volatile boolean initialized;
    private static volatile String applicationId;

    private k() {
    }

    /** isInitialized */
    public static boolean a() {
        return initialized;
    }

    /** sdkInitialize */
    public static synchronized void a(Context context) {
        if (initialized) {
            return;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                applicationId = info.metaData.getString("com.facebook.sdk.ApplicationId");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always found
        }
        initialized = true;
    }

    /** Called once per production launch; nothing is reported. */
    public static void c(Context context) {
    }

    /** getApplicationId */
    public static String i() {
        return applicationId;
    }
}
