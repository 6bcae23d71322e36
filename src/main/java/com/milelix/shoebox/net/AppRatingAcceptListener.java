/*
 * Handles the accept button of the app-rating dialog. It logs a Rating/Accept analytics event,
 * sets pref_key_hide_app_rating to true, dismisses the dialog and then opens the store page for
 * com.milelix.shoebox with an ACTION_VIEW intent on a market URI.
 */
package com.milelix.shoebox.net;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.milelix.shoebox.ShoeboxBaseActivity;

public final class AppRatingAcceptListener implements DialogInterface.OnClickListener {
    final ShoeboxBaseActivity activity;

    public AppRatingAcceptListener(ShoeboxBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.logAnalyticsEvent("Lifecycle",
            "Rating", "Accept", 0);
        SharedPreferences pref = AppUtils.getAppPreferences(activity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("pref_key_hide_app_rating", true);
        ed.apply();
        // The dialog is dismissed before the store activity is started, so it is already closed
        // when the user returns.
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.milelix.shoebox"));
        activity.startActivity(intent);
    }
}
