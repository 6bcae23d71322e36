package com.milelix.shoebox.ui.setup;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelix.shoebox.BaseActivity;
import com.milelix.shoebox.R;
import com.milelix.shoebox.settings.AppSettings;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.common.ProgressWheelView;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.video.transcoder.TranscoderCheck;
import com.milelix.shoebox.util.DeviceCapabilities;
import com.milelix.shoebox.util.DisplayUtils;

/**
 * Progress screen, which shows the sync progress
 */

public class CongratulationsScreenSetupActivity extends BaseActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null after teardown.
	 */
	ProgressHandler progressHandler;
	ServiceConnection serviceConnection;
	private boolean backPressed = false;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Proceed with standard Activity creation logic
		super.onCreate(savedInstanceState);
		
		// Set the content view layout
		setContentView(R.layout.view_setupscreen_congratulations);
		
		// Load resources
		final int progressWheelWidth = DisplayUtils.getDimensionPixelSize(this, R.dimen.setupscreen_congratulations_progress_wheel_width);
		final int progressWheelHeight = DisplayUtils.getDimensionPixelSize(this, R.dimen.setupscreen_congratulations_progress_wheel_height);
		final int progressWheelFromStartAngle = DisplayUtils.getInteger(this, R.integer.setupscreen_congratulations_progress_wheel_start_angle);
		final int progressWheelToStartAngle = DisplayUtils.getInteger(this, R.integer.setupscreen_congratulations_progress_wheel_radius);
		final int progressWheelGradientStartColour = DisplayUtils.getColor(this, R.color.setupscreen_congratulations_progress_wheel_gradient_start);
		final int progressWheelGradientEndColour = DisplayUtils.getColor(this, R.color.setupscreen_congratulations_progress_wheel_gradient_end);
		final int progressWheelTrackColour = DisplayUtils.getColor(this, R.color.setupscreen_congratulations_progress_wheel_track);
		final int progressWheelBackgroundColour = DisplayUtils.getColor(this, R.color.setupscreen_congratulations_progress_wheel_background);
		final int progressWheelTextColour = DisplayUtils.getColor(this, R.color.setupscreen_congratulations_progress_text);
		final int progressWheelTextSize = DisplayUtils.getDimensionPixelSize(this, R.dimen.setupscreen_congratulations_progress_wheel_text_size);

		// Initialize the progress wheel
		SweepGradient sg = new SweepGradient(progressWheelWidth / 2, progressWheelHeight / 2, new int[] { 
			progressWheelGradientStartColour, progressWheelGradientEndColour
		}, null);
		// SweepGradient puts its colour seam at angle 0, the positive x axis. Rotating about the
		// wheel's centre moves the seam to the configured start angle. For a 200x200 wheel: shift
		// by (-100,-100), rotate, then shift back by (+100,+100). Without the shifts, the rotation
		// would pivot on the top-left corner.
		Matrix m = new Matrix();  
		sg.getLocalMatrix(m);
		m.postTranslate(-progressWheelWidth / 2, -progressWheelHeight / 2); // Move to the origin
		m.postRotate(progressWheelFromStartAngle); // Rotate to the target angle
		m.postTranslate(progressWheelWidth / 2, progressWheelHeight / 2); // Revert transformed origin
		sg.setLocalMatrix(m);
				
		// Resolve the views
		final View animIcon = findViewById(R.id.loadingSpinner);
		final View footerButton = findViewById(R.id.startExploringFooter);
		final View footerButtonText = findViewById(R.id.startExploringButton);
		final View securityMessageFooter = findViewById(R.id.securityMessageFooter);
		final TextView securityMessageText = (TextView)findViewById(R.id.securityMessageText);
		final TextView nbPhotos = (TextView)findViewById(R.id.remainingPhotosText);
		final TextView syncStatus = (TextView)findViewById(R.id.progressWheelMessageText);
		
		// Add the progress wheel
		final ProgressWheelView pw = new ProgressWheelView(this, sg, 
				progressWheelWidth, progressWheelHeight, 
				progressWheelToStartAngle, progressWheelFromStartAngle, 
				progressWheelBackgroundColour, progressWheelTrackColour, 
				progressWheelTextColour, progressWheelTextSize);				
			
		// Initialize the progress handler
		progressHandler = new ProgressHandler(this, Looper.getMainLooper(), pw, animIcon, syncStatus, nbPhotos, footerButton, securityMessageFooter, securityMessageText);
			
		// Setup button handler		
		footerButtonText.setOnTouchListener(new StartExploringTouchListener(this));
		
		// Setup link on remaining photos number
		nbPhotos.setOnTouchListener(new RemainingPhotosTouchListener(this));

		// Show the input button immediately (do not wait for the 3 seconds delay)
		footerButton.setVisibility(View.VISIBLE);
		
		// Add the progress wheel
		((RelativeLayout) findViewById(R.id.progressWheelContainer)).addView(pw);
		// The wheel stays in the layout but hidden until the delayed start runnable posted below
		// fires, after 3000 ms.
		pw.setVisibility(View.INVISIBLE);
		
		// Setup IPC with the sync service
		serviceConnection = ShoeboxSyncService.registerClient(this, new Messenger(progressHandler));
				
		// Add a start trigger to 'start' the progress wheel in 3 seconds		
		pw.postDelayed(new DelayedStartRunnable(this), 3000);
	}
	
	@Override
	public void onDestroy() {
		// Proceed with the standard logic
		super.onDestroy();
		
		// Stop the animations
		if(progressHandler != null) {
			progressHandler.stopAnimations();
		
			// Drops any queued messages with what code 4, so the handler does nothing more once
			// the activity is destroyed.
			progressHandler.removeMessages(4);
			// Nulling the field makes a second onDestroy skip this block.
			progressHandler = null;
		}
		
		// Unregister with the sync service
		if(serviceConnection != null) {
			// Unregister while still bound, then unbind; the same connection object is used for
			// both.
			ShoeboxSyncService.unregisterClient(serviceConnection);
			unbindService(serviceConnection);
			
			serviceConnection = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Must be set before finish(), because useCustomFinishTransition() is read during
		// finishing. Only the back path uses the custom transition.
		backPressed = true;
		startActivity(new Intent(this, DownloadScreenSetupActivity.class));
		finish();
	}

	@Override
	protected boolean useCustomFinishTransition() {
		return backPressed;
	} 
		
	/**
	 * Opens the home screen activity using the photo count
	 * @param parent the activity launching the home screen, finished afterwards
	 * @param photosRemaining the photo count to store, if positive
	 */
	public static void openHomeScreen(BaseActivity parent, int photosRemaining) {
		// Serialize the photo count to app settings, if not set already
		if(AppSettings.getPhotoCount() == -1 && photosRemaining > 0) {
			// Stores the count only once: -1 means not yet stored, and a zero or negative count is
			// never saved.
			AppSettings.setPhotoCount(photosRemaining);
		}

		// On a tablet not in landscape mode, change to landscape mode
		if(DeviceCapabilities.isTablet() && !DisplayUtils.isLandscape(parent)
					&& !TranscoderCheck.isRunning()) {
			/* lock the display orientation to landscape */
			DisplayUtils.setLandscapeOrientation(parent, true);
		}
		
		// Launch the home screen
		Intent homeScreen = new Intent(parent, HomeScreenActivity.class);

		homeScreen.putExtra("hideSplashLogo", true);

		// Finishing the parent removes the setup screen from the back stack, so Back from the home
		// screen does not return here.
		parent.startActivityWithSlideLeftAnimation(homeScreen);
		parent.finish();
	}	
}
