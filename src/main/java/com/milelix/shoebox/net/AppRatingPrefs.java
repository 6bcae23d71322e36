/*
 * Reads the stored time of the last app rating from the app preferences and returns -1 when none
 * has been stored.
 */
package com.milelix.shoebox.net;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppRatingPrefs {
    private static final String LAST_APP_RATING = "pref_key_last_app_rating";

    public static long getLastAppRating(Context context) {
        SharedPreferences pref = AppUtils.getAppPreferences(context);
        return pref.getLong(LAST_APP_RATING, -1);
    }
}
