/*
 * Handles the later button of the app-rating dialog by logging a Rating/Later analytics event,
 * writing false to pref_key_hide_app_rating (the opposite of the accept and never buttons) and
 * dismissing the dialog.
 */
package com.milelix.shoebox.net;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.milelix.shoebox.ShoeboxBaseActivity;

public final class AppRatingLaterListener implements DialogInterface.OnClickListener {
    final ShoeboxBaseActivity activity;

    public AppRatingLaterListener(ShoeboxBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.logAnalyticsEvent("Lifecycle",
            "Rating", "Later", 0);
        SharedPreferences pref = AppUtils.getAppPreferences(activity);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("pref_key_hide_app_rating", false);
        // apply() writes in the background, so the dialog closes without waiting for the disk
        // write.
        ed.apply();
        dialog.dismiss();
    }
}
