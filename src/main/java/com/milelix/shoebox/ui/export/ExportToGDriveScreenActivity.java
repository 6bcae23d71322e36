/*
 * Drives the Google Drive export screen: onCreate wires the shared export layout and its two
 * buttons, and onResume starts one background request for an export token. The token is stored in
 * exportToken through setExportToken, and openOAuthSetup sends it with the platform name to the
 * backend OAuth page in a browser. The static helpers give the separate listener and runnable
 * classes, which take this activity in their constructors, access to fields and UI updates.
 * setLoadingState posts its view changes to the UI thread, whichever thread calls it.
 */
package com.milelix.shoebox.ui.export;

import android.support.v4.util.Pair;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ShoeboxBaseActivity;

import com.milelix.shoebox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets users export to a GDrive location.
 */
public class ExportToGDriveScreenActivity extends ShoeboxBaseActivity {

	/**
	 * Set before the request thread starts, so later onResume calls on this instance, such as on
	 * returning from the browser, don't start a second token request.
	 */
	public boolean tokenRequested;
	/**
	 * Stays null until setExportToken stores a value; openOAuthSetup sends whatever it holds at
	 * that moment.
	 */
	public String exportToken;
	public View actionButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_exportdetails);

		// Apply styling
		AppUtils.applyStatusBarPadding(this, findViewById(R.id.exportDetailsView));
		((TextView) findViewById(R.id.exportDetailsTitle)).setText(R.string.exportdetailsscreen_gdrive_title);

		// Setup the action button
		actionButton = findViewById(R.id.exportActionButton);
		TouchFeedback.setFeedbackClickListener(actionButton, R.color.button_green_background, R.color.touch_feedback_selector, new GDriveActionClickListener(this));
		// Setup the back button
		TouchFeedback.setFeedbackClickListener(findViewById(R.id.backButton), R.color.touch_feedback_dark, R.color.touch_feedback_selector, new GDriveBackClickListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		//如果没获取token，则网络获取token
		if (!this.tokenRequested) {
			this.tokenRequested = true;

			// Load the export token in the background
			List<Pair> tokenParams = new ArrayList<Pair>();
			tokenParams.add(new Pair("platform", "google_drive"));
			// Reuses the Dropbox screen's package-private helper, so this yields the base URL plus
			// "?platform=google_drive".
			Uri tokenUrl = ExportToDropboxScreenActivity.buildUri("https://secure.backend.example/api/generate_export_token", tokenParams);
			// The network call runs on its own thread so onResume returns at once and the UI
			// thread isn't blocked.
			new Thread(new GDriveTokenRequest(this, tokenUrl)).start();
		}
	}

	public final void openOAuthSetup() {
		// Build the OAuth URL
		List<Pair> oauthParams = new ArrayList<Pair>();
		oauthParams.add(new Pair("platform", "google_drive"));
		// Added with appendQueryParameter, so the token is URL-encoded into the query after the
		// platform parameter.
		oauthParams.add(new Pair("export_token", exportToken));
		Uri oauthUrl = ExportToDropboxScreenActivity.buildUri("https://secure.backend.example/export_oauth_setup", oauthParams);

		// Launch the URL in a web browser
		startActivity(new Intent(Intent.ACTION_VIEW, oauthUrl));

		// Update the screen on the ui thread
		runOnUiThread(new GDriveOAuthStarted(ExportToGDriveScreenActivity.this));
	}

	/**
	 * Views are looked up on the calling thread, but the updater is posted to infoView, so the
	 * visibility and text changes run on the UI thread.
	 */
	public static void setLoadingState(final ExportToGDriveScreenActivity exportToGDriveScreenActivity, final boolean isLoading) {
		// Get reference to elements
		final View loadingView = exportToGDriveScreenActivity.findViewById(R.id.loadingView);
		final View contentView = exportToGDriveScreenActivity.findViewById(R.id.contentView);
		final TextView infoView = (TextView) exportToGDriveScreenActivity.findViewById(R.id.exportDetailsInfo);

		// Do on ui thread
		infoView.post(new GDriveLoadingStateUpdater(exportToGDriveScreenActivity, isLoading, infoView, loadingView, contentView));
	}

	/**
	 * Returns the token it stores, so a caller can store and use it in one expression.
	 */
	public static String setExportToken(ExportToGDriveScreenActivity exportToGDriveScreenActivity, String exportToken) {
		exportToGDriveScreenActivity.exportToken = exportToken;
		return exportToken;
	}

	public static String getExportToken(ExportToGDriveScreenActivity exportToGDriveScreenActivity) {
		return exportToGDriveScreenActivity.exportToken;
	}

	/**
	 * @return the action button
	 */
	public static View getActionButton(ExportToGDriveScreenActivity  exportToGDriveScreenActivity) {
		return exportToGDriveScreenActivity.actionButton;
	}

	/**
	 * Static entry point so a helper class holding the activity can start the OAuth flow.
	 */
	public static void triggerOAuthSetup(ExportToGDriveScreenActivity exportToGDriveScreenActivity) {
		exportToGDriveScreenActivity.openOAuthSetup();
	}

}
