/*
 * Registers the device for GCM push messages and remembers the result. register returns early if a
 * token is already stored, notifications are off, the device is offline or Google Play Services is
 * unavailable. Otherwise it starts a minimum-priority background thread that fetches a GCM token,
 * sends it to the Shoebox server with the device id and stores it in the "com.milelix.shoebox.gcm"
 * preferences. The token is stored only after the server accepts it. isRegistered reads that same
 * preference key, so a failed attempt leaves the device unregistered and the next register call
 * tries again.
 */
package com.milelix.shoebox.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * A device counts as registered when a GCM token is stored in the "com.milelix.shoebox.gcm"
 * preferences.
 */
public class GcmRegistrar {
    static final String TAG = "a";

    /**
     * Returns at once and never reports the outcome; callers can learn it later only through
     * isRegistered, after the thread has stored the token.
     */
    public static void register(final Context context, final String deviceId) {
        if (isRegistered(context)) {
            return;
        }
        if (!ShoeboxSyncService.isNotificationsEnabled(context)) {
            return;
        }
        if (!AppUtils.isOnline(context)) {
            return;
        }

        final int playAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        final boolean hasPlayServices = (playAvailable == ConnectionResult.SUCCESS);
        if (!hasPlayServices) {
            return;
        }

        if (!isRegistered(context)) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                        String regId = gcm.register("YOUR_GCM_SENDER_ID");
                        if (regId == null) {
                            return;
                        }

                        ShoeboxApiClient api = new ShoeboxApiClient(context);
                        // A false result ends the thread before anything is written, so the device
                        // still counts as unregistered.
                        boolean result = api.registerDevice("1002", deviceId, regId);
                        if (!result) {
                            return;
                        }

                        final String PREF_NAME = "com.milelix.shoebox.gcm";
                        SharedPreferences prefs =
                                context.getSharedPreferences(PREF_NAME, AppUtils.getPreferencesMode());
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("pref_key_reg_token", regId);
                        e.apply();
                    } catch (Exception e) {
                        new StringBuilder("gcm-registration: error registering device: ").append(e.getMessage());
                    }
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    /**
     * Only the presence of a stored token is checked; the token itself is not validated against
     * the server.
     */
    public static boolean isRegistered(Context context) {
        final String PREF_NAME = "com.milelix.shoebox.gcm";
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, AppUtils.getPreferencesMode());
        String regId = prefs.getString("pref_key_reg_token", null);
        return (regId != null);
    }
}
