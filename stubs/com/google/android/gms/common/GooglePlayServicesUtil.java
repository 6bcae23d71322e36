/*
 * Stand-in for Google Play services' GooglePlayServicesUtil
 * (com.google.android.gms.common.GooglePlayServicesUtil). The stand-ins of the Play services APIs
 * are always present, so the services count as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * The context is never read. The library's version checks the Play services installed on the
     * device and can return error codes such as SERVICE_MISSING.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
