package com.milelix.shoebox.alarm;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.lockscreen.MediaSessionController;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows homefeed photos on the lockscreen. It owns the screen receiver and the
 * LockscreenPhotoController, handles lockscreen media buttons and reacts to audio focus changes.
 */
public class ShoeboxAlarmService extends Service implements AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = ShoeboxAlarmService.class.getSimpleName();

	private String lastDate;
	private android.support.v7.widget.AppCompatImageView lockscreenImage;
	private boolean bitmapShownOnKeyguard;
	private Tracker tracker;

	private Handler handler;
	private boolean audioFocusLost;
	private boolean keyguardRestricted;

	private BroadcastReceiver screenReceiver;

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", Locale.US);
	private static final Date today = new Date();

	private LockscreenPhotoController photoController;
	private List<PhotoSet> photoSources;
	private PhotoCache imageCache;

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only full and transient losses count; ducking and gain leave the lockscreen running. The
		// check runs 2750 ms later, so keyguardRestricted records whether audio is playing then,
		// not at the moment of the loss.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
			focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			// After a short delay, stop the lockscreen and remember whether audio was playing.
			// The lockscreen is started again once the audio has stopped.
			handler.postDelayed(new Runnable() {
				public void run() {
					audioFocusLost = true;
					keyguardRestricted = AppUtils.isAudioPlaying(ShoeboxAlarmService.this);
					stopLockscreen();
				}
			}, 2750);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (!AppUtils.isLockscreenPhotos(this)) {
			audioFocusLost = false;
			stopLockscreen();
			if (intent != null) {
				ShoeboxAlarmReceiver.completeWakefulIntent(intent);
			}
			return START_STICKY;
		}

		// -1 means no media button. A media key takes precedence over the intent action and over
		// restarting the lockscreen.
		int controlEvent = -1;
		try {
			Bundle bundle = intent != null ? intent.getExtras() : null;
			if (bundle != null && bundle.containsKey("lockscreenBtn")) {
				controlEvent = bundle.getInt("lockscreenBtn", -1);
			}
		} catch(NullPointerException e) {
			e.printStackTrace();
		}

		// With no controller, a media key falls through to the action handling and the restart
		// below.
		if (controlEvent != -1 && photoController != null) {
			switch (controlEvent) {
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					photoController.togglePlayPause();
					sendAnalytics("LockScreen", "PausePlay");
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					photoController.showNextPhoto(true);
					sendAnalytics("LockScreen", "NextPhoto");
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					photoController.showPreviousPhoto();
					sendAnalytics("LockScreen", "PrevPhoto");
					break;
			}

			// If we handled a media key event, we're done
			if (intent != null) {
				ShoeboxAlarmReceiver.completeWakefulIntent(intent);
			}
			return START_STICKY;
		}

		String action = intent != null ? intent.getAction() : null;
		if (action != null && photoController != null) {
			// Propagate receiver's intent to controller
			if ("com.milelix.shoebox.lockscreen.NEXT".equals(action)) {
				photoController.showNextPhoto(true);
				sendAnalytics("LockScreen", "NextPhoto");
			} else if ("com.milelix.shoebox.lockscreen.PREV".equals(action)) {
				photoController.showPreviousPhoto();
				sendAnalytics("LockScreen", "PrevPhoto");
			} else if ("com.milelix.shoebox.lockscreen.PLAY".equals(action)) {
				// PLAY and PAUSE only toggle when the state differs, so repeating either has no
				// further effect.
				if (!photoController.playing) {
					photoController.togglePlayPause();
					sendAnalytics("LockScreen", "PlayPause");
				}
			} else if ("com.milelix.shoebox.lockscreen.PAUSE".equals(action)) {
				if (photoController.playing) {
					photoController.togglePlayPause();
					sendAnalytics("LockScreen", "PlayPause");
				}
			}
			return START_STICKY;
		}

		// If we lost audio focus, reset the flag.
		if (audioFocusLost) {
			audioFocusLost = false;
			keyguardRestricted = false;
		}

		// Start the lockscreen.
		startLockscreen();

		// Refresh the lockscreen
		if (photoController != null) {
			photoController.refresh();
		}

		// Ends the wakeful hold taken for this intent.
		if (intent != null) {
			ShoeboxAlarmReceiver.completeWakefulIntent(intent);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/* package */ final class ScreenReceiver extends BroadcastReceiver {
		private boolean screenOffSeen;
		private boolean lastKeyguardState;
		private boolean pendingRefresh;
		private boolean userPresent;

		/**
		 * Keyguard state at registration, which the first screen event compares against.
		 */
		public ScreenReceiver() {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			lastKeyguardState = keyguardManager.inKeyguardRestrictedInputMode();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final KeyguardManager keyguardManager = (KeyguardManager)
				getSystemService(Context.KEYGUARD_SERVICE);

			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Determine if we were previously showing the keyguard
				boolean isShowing = keyguardManager.inKeyguardRestrictedInputMode();
				// A keyguard change, or a refresh marked at screen-off, keeps the current play
				// state. Otherwise the lockscreen is shown as playing and, if paused, set back to
				// paused 750 ms later, after the keyguard has appeared.
				if (pendingRefresh || lastKeyguardState != isShowing) {
					lastKeyguardState = isShowing;

					// Update last lockscreen state
					if (photoController != null) {
						boolean isPlaying = photoController.playing;
						photoController.notifyLockscreen(isPlaying);
					}
				} else if (photoController != null) {
					photoController.notifyLockscreen(true);

					if (!photoController.playing) {
						// Allow keyguard to show, then stop the bitmap animation
						handler.postDelayed(new Runnable() {
							public void run() {
								if (photoController != null) {
									photoController.setPlaying(false);
								}
							}
						}, 750);
					}
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// On the first screen-off, refresh the lockscreen
				if (!screenOffSeen && photoController != null) {
					screenOffSeen = true;
					pendingRefresh = true;
					photoController.notifyLockscreen(true);
				} else {
					boolean isShowing = keyguardManager.inKeyguardRestrictedInputMode();
					// After an unlock or a keyguard change, a refresh is marked for the next
					// screen-on.
					if (userPresent || lastKeyguardState != isShowing) {
						userPresent = false;
						lastKeyguardState = isShowing;
						pendingRefresh = true;

						if (photoController != null && !photoController.playing) {
							photoController.notifyLockscreen(true);
						}
					}

					if (audioFocusLost) {
						// The lockscreen was stopped when audio focus was lost; start it again
						// once the audio has stopped.
						restartIfAlarmActive();
					}
				}
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				// Unlocking means the keyguard is gone. Clearing pendingRefresh makes the next
				// screen-on compare states again.
				lastKeyguardState = false;
				userPresent = true;
				pendingRefresh = false;

				// Unlocked, stop photo animation
				if (photoController != null) {
					photoController.setPlaying(false);
				}

				// Cancel the lockscreen notification
				if (MediaSessionController.isSupported()) {
					NotificationManager nm = (NotificationManager)
						getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(4);
				}

				if (audioFocusLost) {
					restartIfAlarmActive();
				}
			}
		}

		/**
		 * Starts the lockscreen again if audio focus was lost and no audio is playing anymore.
		 */
		private void restartIfAlarmActive() {
			boolean audioPlaying = AppUtils.isAudioPlaying(ShoeboxAlarmService.this);
			if (audioFocusLost && !audioPlaying) {
				startLockscreen();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown and rescheduling are guarded separately, so a teardown failure does not prevent
		// the alarm from being scheduled again.
		try {
			audioFocusLost = false;
			stopLockscreen();
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			// Re-schedule the alarm
			if (AppUtils.isLockscreenPhotos(this)) {
				AppUtils.scheduleLockscreenAlarm(this, true);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the lockscreen and creates all lockscreen objects that it needs
	 */
	private void startLockscreen() {
		// Stays stopped after a focus loss while audio still plays, or when no audio was playing
		// at the time of the loss (keyguardRestricted false). Only a loss that happened during
		// playback that has since ended lets it start again.
		if (audioFocusLost && (!keyguardRestricted || AppUtils.isAudioPlaying(this))) {
			return; // Audio still playing, return
		}

		// Lockscreen isnt active, reset these states
		audioFocusLost = false;
		keyguardRestricted = false;

		// Create imageCache
		if (imageCache == null) {
			imageCache = PhotoCache.getInstance(this, 1000, 524288, 262144, 524288, 1048576);
		}

		if (lockscreenImage == null) {
			// Every bitmap set on the view passes through here. The first one after a start that
			// matches the current photo while the keyguard is up plays for 750 ms.
			// bitmapShownOnKeyguard limits this to once per start, and stopLockscreen resets it.
			lockscreenImage = new android.support.v7.widget.AppCompatImageView(this) {
				@Override
				public void setImageBitmap(Bitmap b) {
					super.setImageBitmap(b);

					if (photoSources != null) {
						String photoKey = (String) getTag(R.id.tag_photo_key);
						String lastKey = photoController != null ? photoController.currentPhotoKey : null;
						if (b != null) {
							if (photoController != null && lastKey != null && lastKey.equals(photoKey)) {
								KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
								// Show animation, then stop the bitmap animation after 750ms
								if (!bitmapShownOnKeyguard && keyguardManager.inKeyguardRestrictedInputMode()) {
									bitmapShownOnKeyguard = true;

									photoController.setPlaying(true);
									handler.postDelayed(new Runnable() {
										public void run() {
											if (photoController != null) {
												photoController.setPlaying(false);
											}
										}
									}, 750);
								}
								photoController.refresh();
							}
						}
					}
				}
			};
		}

		if (photoController == null) {
			photoController = new LockscreenPhotoController(this, lockscreenImage, this, imageCache);
		}

		// Setup receiver
		if (screenReceiver == null) {
			// Build default filter
			IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenFilter.addAction(Intent.ACTION_USER_PRESENT);

			screenReceiver = new ScreenReceiver();
			registerReceiver(screenReceiver, screenFilter);
			// The handler is created together with the receiver, so it exists from the first start
			// on. The delayed callbacks in this class post to it.
			handler = new Handler();
		}

		// Check for a change in date after 150ms.
		handler.removeCallbacks(dateChecker);
		handler.postDelayed(dateChecker, 150);
	}

	/**
	 * Stops the lockscreen and destroys or nullifies all lockscreen objects that it uses.
	 */
	private void stopLockscreen() {
		// Cleanup
		if (photoSources != null) {
			for (PhotoSet store : photoSources) {
				store.setSource(null);
				store.clear();
			}
			photoSources = null;
		}

		if (photoController != null) {
			photoController.destroy();
			photoController = null;
		}

		if (imageCache != null) {
			imageCache.shutdown();
			imageCache = null;
		}

		if (lockscreenImage != null) {
			lockscreenImage.setImageBitmap(null);
			lockscreenImage = null;
		}

		// After an audio focus loss the receiver stays registered, so it can start the lockscreen again.
		if (screenReceiver != null && !audioFocusLost) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}

		// A null lastDate makes the next date check treat the day as changed and rebuild the photo
		// sources.
		lastDate = null;
		bitmapShownOnKeyguard = false;
	}

	/**
	 * Checks whether the date has changed and, if so, loads the set of photos again.
	 */
	private Runnable dateChecker = new Runnable() {
		@Override
		public void run() {
			// The key is month and day only, for example 03-14, so a new calendar day always
			// triggers a reload.
			today.setTime(System.currentTimeMillis());
			String date = dateFormat.format(today);
			boolean refresh = (lastDate == null || !lastDate.equals(date));

			if (refresh) {
				lastDate = date;

				// Only track changes
				if (photoController != null) {
					photoController.showNextPhoto(false);
				}
			}

			if (refresh) {
				/// Reset cached / in-memory stores
				if (photoSources != null) {
					for (PhotoSet store : photoSources) {
						store.setSource(null);
					}
				}

				// Sources are built only when none exist. An existing list keeps its sets and is
				// only detached and reattached.
				if (photoSources == null) {
					photoSources = new LinkedList<>();
					List<StoryPreview> cardList = ShoeboxData.getCardList();
					// Add homefeed photos
					if (cardList != null) {
						for (StoryPreview story : cardList) {
							PhotoSet store = StoryHelper.createStoryPreview(story, story.getActionCount());
							photoSources.add(store);
						}
					}
				}

				if (photoSources != null && imageCache != null && photoController != null) {
					/// Attach the PhotoCache and hand the photos to the controller
					for (PhotoSet store : photoSources) {
						store.setSource(imageCache);
					}

					photoController.setPhotos(photoSources, imageCache);
				}
			}
		}
	};

	/**
	 * Sends an analytics event.
	 */
	private void sendAnalytics(String eventCategory, String eventAction) {
		// A null tracker drops the event.
		tracker = AppUtils.getAnalyticsTracker(this);
		if (tracker != null) {
			Map<String, String> eventParams = AppUtils.buildEventParams(eventCategory, eventAction);
			tracker.send(eventParams);
		}
	}
}
