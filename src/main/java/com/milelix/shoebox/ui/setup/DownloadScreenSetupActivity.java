package com.milelix.shoebox.ui.setup;

import android.content.Intent;
import android.os.Bundle;

import com.milelix.shoebox.BaseActivity;
import com.milelix.shoebox.R;

public class DownloadScreenSetupActivity extends BaseActivity {
	/**
	 * True only after Back, so finish() uses the custom transition just on that path.
	 */
	private boolean backPressed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Proceed with standard Activity logic
		super.onCreate(savedInstanceState);
		
		// Set the content view layout
		setContentView(R.layout.view_setupscreen_download);

		// Hook-up touch listener for the 'Next' button
		findViewById(R.id.nextButton).setOnTouchListener(new NextButtonTouchListener(this));
	}

	@Override
	public void onBackPressed() {
		// Navigate back to the Get Started screen
		backPressed = true;
		// Back goes explicitly to the Get Started screen, not to whatever is below on the stack.
		startActivity(new Intent(this, GetStartedScreenSetupActivity.class));
		finish();
	}

	@Override
	protected boolean useCustomFinishTransition() {
		return backPressed;
	} 	
}
