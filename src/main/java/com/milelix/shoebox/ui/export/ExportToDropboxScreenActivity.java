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
 * Lets users export to a Dropbox location.
 * 模块：export to drop box
 * 说明：
 * 1.UI：view_exportdetails布局文件。
 */
public class ExportToDropboxScreenActivity extends ShoeboxBaseActivity {

	/**
	 * Set once per activity instance before the token thread starts, so a later onResume, such as
	 * on returning from the browser, does not request a second token.
	 */
	public boolean tokenRequested;
	/**
	 * Stays null until the background request stores a value through setExportToken;
	 * openOAuthSetup sends whatever is held here.
	 */
	public String exportToken;
	public View actionButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_exportdetails);

		// Apply styling
		AppUtils.applyStatusBarPadding(this, findViewById(R.id.exportDetailsView));
		((TextView) findViewById(R.id.exportDetailsTitle)).setText(R.string.exportdetailsscreen_dropbox_title);

		// Setup the action button 
		actionButton = findViewById(R.id.exportActionButton);
		TouchFeedback.setFeedbackClickListener(actionButton, R.color.button_green_background, R.color.touch_feedback_selector, new DropboxActionClickListener(this));
		// Setup the back button
		TouchFeedback.setFeedbackClickListener(findViewById(R.id.backButton), R.color.touch_feedback_dark, R.color.touch_feedback_selector, new DropboxBackClickListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs on every return to this screen, so the flag limits the request to the
		// first resume.
		if (!this.tokenRequested) {
			this.tokenRequested = true;

			// Load the export token in the background
			List<Pair> tokenParams = new ArrayList<Pair>();
			tokenParams.add(new Pair("platform", "dropbox"));
			Uri tokenUrl = buildUri("https://secure.backend.example/api/generate_export_token", tokenParams);
			// The network request runs on its own thread, keeping it off the UI thread.
			new Thread(new DropboxTokenRequest(this, tokenUrl)).start();
		}
	}

	/**
	 * Expects exportToken to be stored already. The browser is launched first, then this screen's
	 * state is updated.
	 */
	public final void openOAuthSetup() {
		// Build the OAuth URL
		List<Pair> oauthParams = new ArrayList<Pair>();
		oauthParams.add(new Pair("platform", "dropbox"));
		oauthParams.add(new Pair("export_token", exportToken));
		Uri oauthUrl = buildUri("https://secure.backend.example/export_oauth_setup", oauthParams);

		// Launch the URL in a web browser	
		startActivity(new Intent(Intent.ACTION_VIEW, oauthUrl));

		// Update the screen on the ui thread
		runOnUiThread(new DropboxOAuthStarted(ExportToDropboxScreenActivity.this));
	}

	/**
	 * 方法说明：设置加载中的状态图片
	 */
	public static void setLoadingState(final ExportToDropboxScreenActivity exportToDropboxScreenActivity, final boolean isLoading) {
		// Get reference to elements
		final View loadingView = exportToDropboxScreenActivity.findViewById(R.id.loadingView);
		// Posting to infoView runs the updater on the UI thread, so this can be called from a
		// background thread.
		final View contentView = exportToDropboxScreenActivity.findViewById(R.id.contentView);
		final TextView infoView = (TextView) exportToDropboxScreenActivity.findViewById(R.id.exportDetailsInfo);

		// Do on ui thread
		infoView.post(new LoadingStateUpdater(exportToDropboxScreenActivity, isLoading, infoView, loadingView, contentView));

	}

	public static String setExportToken(ExportToDropboxScreenActivity exportToDropboxScreenActivity, String exportToken) {
		// Returns the stored value so the caller can use it in the same expression.
		exportToDropboxScreenActivity.exportToken = exportToken;
		return exportToken;
	}

	/**
	 * @return the exportToken
	 */
	public static String getExportToken(ExportToDropboxScreenActivity exportToDropboxScreenActivity) {
		return exportToDropboxScreenActivity.exportToken;
	}

	/**
	 * @return the action button
	 */
	public static View getActionButton(ExportToDropboxScreenActivity exportToDropboxScreenActivity) {
		return exportToDropboxScreenActivity.actionButton;
	}

	/**
	 * 方法说明:访问后台OAuth
	 */
	public static void triggerOAuthSetup(ExportToDropboxScreenActivity exportToDropboxScreenActivity) {
		exportToDropboxScreenActivity.openOAuthSetup();
	}

	/**
	 * Appends each (name, value) pair as a query parameter; the Drive screen uses it too.
	 */
	static Uri buildUri(String url, List<Pair> params) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		for (Pair param : params) {
			builder.appendQueryParameter((String) param.first, (String) param.second);
		}
		return builder.build();
	}

}
