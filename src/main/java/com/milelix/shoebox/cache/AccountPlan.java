/*
 * Holds a user's plan fields and turns them into a plan name, a formatted expiry date and a
 * one-line status. The video-minute checks count only when the video beta is on for the given
 * context.
 */
package com.milelix.shoebox.cache;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

import com.milelix.shoebox.net.AppUtils;

/** Contains information about the user's account plan. */
public class AccountPlan {
    private static final String TAG = "t";

    public boolean legacyPro;
    String planId;
    Date startDate;
    Date expiryDate;
    int minutesUsed;
    int minutesLeft;
    boolean cancelled;
    boolean active;
    boolean paymentFailed;
    boolean proGranted;

    public final String getPlanName() {
        return isPro() ? "Pro" : "Free";
    }

    public final String getExpiryDate() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        return dateFormat.format(expiryDate);
    }

    public final String getIssueSummary(Context context) {
        // The checks run from most to least serious, and the first match wins. Out of minutes must
        // come before running out, because any count under 60 is also under 180. So 45 minutes
        // left reads No video minutes left.
        if (paymentFailed) {
            return "Delinquent - failed payments";
        } else if (isOutOfMinutes(context)) {
            return "No video minutes left";
        } else if (isMinutesRunningOut(context)) {
            return "Video minutes running out";
        } else if (cancelled) {
            return "Pro account cancelled";
        } else {
            return "No Issues";
        }
    }

    public final boolean isPro() {
        // A pro grant or either paid plan id is enough; a null planId matches neither.
        return proGranted || isMonthly() || isAnnual();
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean isMinutesRunningOut(Context context) {
        return AppUtils.isVideoBeta(context) && minutesLeft < 180;
    }

    public final boolean isOutOfMinutes(Context context) {
        return AppUtils.isVideoBeta(context) && minutesLeft < 60;
    }

    public final boolean isMonthly() {
        return "pro_monthly".equals(planId);
    }

    public final boolean isAnnual() {
        return "pro_annual".equals(planId);
    }
}
