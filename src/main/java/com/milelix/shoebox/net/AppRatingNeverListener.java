/*
 * Handles the never button of the app-rating dialog. It logs a Rating/Never analytics event, sets
 * pref_key_hide_app_rating to true and dismisses the dialog, storing the same flag as accept but
 * without opening the store.
 */
package com.milelix.shoebox.net;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.milelix.shoebox.ShoeboxBaseActivity;

public final class AppRatingNeverListener implements DialogInterface.OnClickListener {
    final ShoeboxBaseActivity activity;

    public AppRatingNeverListener(ShoeboxBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.logAnalyticsEvent("Lifecycle",
            "Rating", "Never", 0);
        SharedPreferences pref = AppUtils.getAppPreferences(activity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("pref_key_hide_app_rating", true);
        ed.apply();
        dialog.dismiss();
    }
}
