/*
 * Reads the notification flag and the stored user email and token from one named SharedPreferences
 * file, opened with the mode AppUtils supplies; each call reopens the preferences, so the class
 * holds no state.
 */
package com.milelix.shoebox.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.milelix.shoebox.net.AppUtils;

final class SyncAccountStore {
	// Simple shortcuts for reading values from the sync SharedPreferences.
	static boolean isNotificationsEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxsyncPrefs",
				AppUtils.getPreferencesMode());
		// Notifications count as enabled until the key is explicitly stored as false.
		return prefs.getBoolean("pref_key_notifications", true );
	}

	static String getUserEmail(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxsyncPrefs",
				AppUtils.getPreferencesMode());
		// Returns null when no email has been saved, so callers must handle that case.
		return prefs.getString("pref_key_user_email", null);
	}

	static String getUserToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxsyncPrefs",
				AppUtils.getPreferencesMode());
		// Returns null when no token is stored.
		return prefs.getString("pref_key_user_token", null);
	}
}
