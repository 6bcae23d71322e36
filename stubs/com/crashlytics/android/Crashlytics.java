/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), with the method names the app's
 * code uses. Nothing is recorded or sent.
 */
package com.crashlytics.android;

public class Crashlytics {

    /** log */
    public static void a(String message) {
    }

    /** setUserIdentifier */
    public static void b(String identifier) {
    }

    public static void logException(Throwable throwable) {
    }

    public static void setString(String key, String value) {
    }
}
