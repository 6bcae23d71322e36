package com.milelix.shoebox.ui.export;

import a.b.i.i.k;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.common.core.ui.widget.ButtonStyler;
import app.common.core.ui.export.DropboxActionClickListener;
import app.common.core.ui.export.DropboxBackClickListener;
import app.common.core.ui.export.DropboxTokenRequest;
import app.common.core.ui.export.DropboxOAuthStarted;
import app.common.core.ui.export.LoadingStateUpdater;
import app.common.core.util.SizeFormatter;
import app.common.core.util.ScreenStyler;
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
		ScreenStyler.styleScreen(this, findViewById(R.id.exportDetailsView));
		((TextView) findViewById(R.id.exportDetailsTitle)).setText(R.string.exportdetailsscreen_dropbox_title);

		// Setup the action button 
		actionButton = findViewById(R.id.exportActionButton);
		ButtonStyler.setupButton(actionButton, R.color.button_green_background, R.color.touch_feedback_selector, new DropboxActionClickListener(this));
		// Setup the back button
		ButtonStyler.setupButton(findViewById(R.id.backButton), R.color.touch_feedback_dark, R.color.touch_feedback_selector, new DropboxBackClickListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs on every return to this screen, so the flag limits the request to the
		// first resume.
		if (!this.tokenRequested) {
			this.tokenRequested = true;

			// Load the export token in the background
			List<k> tokenParams = new ArrayList<k>();
			tokenParams.add(new k("platform", "dropbox"));
			Uri tokenUrl = SizeFormatter.buildUri("https://secure.shoeboxapp.com/api/generate_export_token", tokenParams);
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
		List<k> oauthParams = new ArrayList<k>();
		oauthParams.add(new k("platform", "dropbox"));
		oauthParams.add(new k("export_token", exportToken));
		Uri oauthUrl = SizeFormatter.buildUri("https://secure.shoeboxapp.com/export_oauth_setup", oauthParams);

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

}
