/*
 * Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents.AppEventsLogger), under
 * the name the app's code uses. No event is sent.
 */
package com.facebook.a;

import android.content.Context;
import android.os.Bundle;

public class a_2 {

    private a_2() {
    }

    /** activateApp */
    public static void a(Context context, String applicationId) {
    }

    /** deactivateApp */
    public static void b(Context context, String applicationId) {
    }

    /** newLogger */
    public static a_2 c(Context context, String applicationId) {
        return new a_2();
    }

    /** Logs an SDK message. */
    public static void a(String message) {
    }

    /** eagerFlush */
    public static void b() {
    }

    /** logEvent */
    public void a(String eventName, Bundle parameters) {
    }

    /** logEvent with a value to sum */
    public void a(String eventName, double valueToSum, Bundle parameters) {
    }

    /** logSdkEvent */
    public void b(String eventName, Bundle parameters) {
    }
}
