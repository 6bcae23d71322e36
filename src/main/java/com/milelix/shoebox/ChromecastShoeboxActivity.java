/*
 * Drives a photo slideshow on a cast receiver through three custom message channels: sync for the
 * readiness handshake, group for deciding which user broadcasts, and control for caching, showing,
 * scaling and panning photos. Nearly all state is static, so every screen that extends this class
 * shares the channels, photo controller, scheduled futures and flags. Views and listeners are
 * rebound to whichever instance last ran onStart. A session runs from onChromecastDeviceReady,
 * through the sync ready_ack, to displayCurrentChromecastPhoto, whose cache requests are answered
 * by cache_ready replies that trigger show commands. Notification and lock screen remotes mirror
 * this state through updateExternalRemotes.
 */
package com.milelix.shoebox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milelix.cast.api.CastApi;
import com.milelix.cast.channel.CastMessageChannel;
import com.milelix.cast.device.CastDeviceHandle;
import com.milelix.cast.error.CastErrorInfo;
import com.milelix.cast.metadata.CastSession;
import com.milelix.cast.player.MediaPlayerController;
import com.milelix.cast.route.CastRoute;
import com.milelix.cast.session.BaseChromecastActivity;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.chromecast.CastMessageStream;
import com.milelix.shoebox.chromecast.ControlChannel;
import com.milelix.shoebox.chromecast.GroupChannel;
import com.milelix.shoebox.chromecast.SyncChannel;
import com.milelix.shoebox.chromecast.controller.CastPhotoController;
import com.milelix.shoebox.chromecast.controller.NotificationReceiver;
import com.milelix.shoebox.lockscreen.LockscreenRemoteControlReceiver;
import com.milelix.shoebox.lockscreen.RemoteControlController;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.singlephoto.SinglePhotoScreenActivity;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses override the screen flags and the empty hooks below. onActionReceived is the single
 * entry point for messages from all three channels.
 */
public class ChromecastShoeboxActivity extends BaseChromecastActivity implements CastMessageStream.ActionListener {

	private static final String TAG = ChromecastShoeboxActivity.class.getSimpleName();

	// device actions received from the chromecast message streams
	protected static final int CHROMECAST_GROUP_ACTION_RX_PLAY = 1;
	/**
	 * Codes passed to onChromecastDeviceActionReceived. The message handlers map receiver strings
	 * to these values; the values themselves are never sent.
	 */
	protected static final int CHROMECAST_GROUP_ACTION_RX_PAUSE = 2;
	protected static final int CHROMECAST_SYNC_ACTION_RX_READY = 3;

	/**
	 * Base delay in ms for retries and fallbacks. The photo-key retry and the slideshow-not-ready
	 * retry use it directly. displayCurrentChromecastPhoto halves it to 625 for replacements and
	 * doubles it to 2500 otherwise.
	 */
	private static final int DEFAULT_REFRESH_INTERVAL = 1250;

	/**
	 * Time in ms allowed between device-ready and the sync ready_ack. If _chromecastSyncReady is
	 * still false when it elapses, the saved session is cleared and an error is reported.
	 */
	private static final int CHROMECAST_READY_TIMEOUT = 6250;

	/**
	 * Bounds in ms for the per-photo slideshow delay. The percent accessors map 100% to 3000
	 * (fastest) and 0% to 12000 (slowest).
	 */
	private static final int MIN_CHROMECAST_SLIDESHOW_SPEED = 3000;
	private static final int MAX_CHROMECAST_SLIDESHOW_SPEED = 12000;
	
	/**
	 * The screen-type flags default to false and subclasses return true to change behaviour. For
	 * example, isSinglePhotoScreen makes updateChromecastState show the current photo instead of
	 * opening the remote, and isHomeScreen changes back-press handling.
	 */
	protected boolean isSinglePhotoScreen() {
		return false;
	}
	
	protected boolean isSelectPhotoScreen() {
		return false;
	}

	protected boolean isGalleryScreen() {
		return false;
	}
	
	protected boolean isHomeScreen() {
		return false;
	}
	
	protected boolean isProfileScreen() {
		return false;
	}

	/**
	 * Checked by the slideshow runnable on each tick. Returning false keeps the slideshow waiting
	 * and retrying every 1250 ms instead of advancing.
	 */
	protected boolean isChromecastSlideshowAllowed() {
		return true;
	}

	@Override
	public boolean useLightChromecastIcon() {
		return false;
	}

	/**
	 * Selects the light or dark play/pause drawables in switchToPlayButton and
	 * switchToPauseButton.
	 */
	protected boolean useChromecastRemoteLightTheme() {
		return false;
	}

	/**
	 * Empty hooks. They are called at the end of onChromecastDeviceReady and inside
	 * onChromecastDeviceGone after its state reset.
	 */
	protected void onChromecastDeviceConnected() {
	}

	protected void onChromecastDeviceDisconnected() {
	}

	/**
	 * Called after each change of the cast photo index (volume keys, remote buttons, slideshow
	 * ticks, shown photos), so a screen can refresh whatever it marks as currently cast.
	 */
	protected void refreshActiveChromecastPhoto() {
	}

	@Override
	public String getChromecastAppId() {
		return "YOUR_CAST_APP_ID";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Channels, listeners and the wake lock are built only once per process, because _init and
		// these fields are static. Later screens reuse them and only re-add themselves as
		// listeners in onStart.
		super.onCreate(savedInstanceState);
		if(isChromecastSupported() && !_init) {
			_messageStreams = new ArrayList<CastMessageChannel>(3);
			_controlMessageStream = new ControlChannel();
			_groupMessageStream = new GroupChannel();
			_syncMessageStream = new SyncChannel();
			_controlMessageStream.addListener(this);
			_groupMessageStream.addListener(this);
			_syncMessageStream.addListener(this);
			_messageStreams.add(_controlMessageStream);
			_messageStreams.add(_groupMessageStream);
			_messageStreams.add(_syncMessageStream);
			// Picks up a device the base class already has active, so a screen created mid-session
			// knows the route without waiting for a new ready callback.
			_activeChromecastDevice = super.getActiveChromecastDevice();
			_activeChromecastRouteId = (_activeChromecastDevice != null ? _activeChromecastDevice.getDeviceId() : null);
			if(_screenWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// Screen-dim wake lock. It is acquired when the device is ready and released when
				// the device goes, keeping the phone awake while it acts as the remote.
				_screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
			}
			_init = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Exceptions from the cast setup are caught and their stack trace printed, so a cast
		// failure cannot abort the screen's start.
		try {
			handleChromecastOnStart();
		} catch(Exception e) {
			new StringBuilder("chromecast-shoebox-activity: error with onStart routine - ").append(e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Only the listener registrations are undone. The shared channels, controller and futures
		// survive, so the next screen keeps the session.
		super.onDestroy();
		if(!isChromecastSupported()) return;
		// remove this as a message channel listener
		if(_controlMessageStream != null) {
			_controlMessageStream.removeListener(this);
		}
		if(_groupMessageStream != null) {
			_groupMessageStream.removeListener(this);
		}
		if(_syncMessageStream != null) {
			_syncMessageStream.removeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!isChromecastSupported()) return;
		// Records the class name of the resumed screen. Every live instance is registered as a
		// listener, but the message handlers compare against this name so only the visible screen
		// reacts.
		_foregroundActivityName = getClass().getName();
	}

	@Override
	public void onBackPressed() {
		if(!isChromecastSupported()) {
			super.onBackPressed();
			return;
		}
		// when user is casting and at home, press back to go to "home screen"
		if((isHomeScreen() && isChromecastDeviceConnected())) {
			// On the home screen while connected, back opens the launcher instead of finishing.
			// The activity and its cast session stay alive in the background.
			Intent home = new Intent(Intent.ACTION_MAIN);
	        home.addCategory(Intent.CATEGORY_HOME);
	        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(home);
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are repurposed only while this user broadcasts; otherwise they keep their
		// normal volume behaviour.
		if(!isChromecastSupported() || !isChromecastBroadcasting()) {
			return super.onKeyDown(keyCode, event);
		}
		switch (keyCode) {
		// Volume down steps back and volume up steps forward. A manual step also pauses a running
		// slideshow and flips the button to play. Returning true consumes the key, so the volume
		// does not change.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		{
			_chromecastPhotoController.previous();
			displayCurrentChromecastPhoto(true);
			refreshActiveChromecastPhoto();
			if(isChromecastSlideshowPlaying()) {
				switchToPlayButton();
				pauseChromecastSlideshow();
			}
			return true;
		}
		case KeyEvent.KEYCODE_VOLUME_UP:
		{
			_chromecastPhotoController.next();
			displayCurrentChromecastPhoto(true);
			refreshActiveChromecastPhoto();
			if(isChromecastSlideshowPlaying()) {
				switchToPlayButton();
				pauseChromecastSlideshow();
			}
			return true;
		}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public List<CastMessageChannel> getChromecastMessageStreams() {
		// Handed to the base class, which registers these three channels with the cast session.
		return _messageStreams;
	}

	public boolean isChromecastDeviceConnected() {
		// Connected requires both the base connection and a device delivered by
		// onChromecastDeviceReady. The device is nulled in onChromecastDeviceGone.
		return (super.isChromecastConnected() && _activeChromecastDevice != null);
	}

	public boolean isChromecastBroadcasting() {
		// Broadcasting means this user controls the slideshow. It is set by ready_ack or by a play
		// broadcast from this user, and cleared when another user plays or the device goes.
		return (_broadcasting && _activeChromecastDevice != null);
	}
	
	public boolean isChromecastSlideshowPlaying() {
		return (_chromecastSlideshowPlaying && _activeChromecastDevice != null);
	}
	
	public int getActiveChromecastPhotoIndex() {
		// Returns -1 when no controller exists, the same value the controller uses for no
		// selection.
		return (_chromecastPhotoController != null ? _chromecastPhotoController.index : -1);
	}

	public String getActiveChromecastPhotoKey() {
		if(_chromecastPhotoController != null) {
			return _chromecastPhotoController.currentPhotoKey();
		}
		return null;
	}

	public boolean isActiveChromecastPhotoCollection(PhotoSet set) {
		if(_chromecastPhotoController != null) {
			CastPhotoController controller = _chromecastPhotoController;
			// Collections are matched by key, not identity, so a reloaded PhotoSet for the same
			// album still counts as active.
			if(controller.collection != null && set != null
					&& controller.collection.key.equals(set.key)) {
				return true;
			}
		}
		return false;
	}

	protected void setChromecastPhotoCollection(PhotoSet set) {
		if(isChromecastSupported() && _chromecastPhotoController != null) {
			// A new collection always starts at index 0. castPhotoToChromecast then calls
			// setChromecastPhotoIndex to move to the chosen photo.
			_chromecastPhotoController.setCollection(set, 0);
		}
	}

	public void setChromecastPhotoIndex(int index) {
		if(isChromecastSupported() && _chromecastPhotoController != null) {
			_chromecastPhotoController.setIndex(index);
		}
	}

	public int getChromecastSlideshowSpeedPercent() {
		// Maps the delay to a percent where faster is higher. 7500 ms gives 100 - (4500*100)/9000
		// = 50, 3000 gives 100 and 12000 gives 0. Integer division truncates.
		return 100 - ((_chromecastSlideshowSpeed - MIN_CHROMECAST_SLIDESHOW_SPEED) * 100) / 
				(MAX_CHROMECAST_SLIDESHOW_SPEED - MIN_CHROMECAST_SLIDESHOW_SPEED);
	}

	public void setChromecastSlideshowSpeedPercent(int percent) {
		if(isChromecastSupported() && _chromecastPhotoController != null) {
			// Inverse of getChromecastSlideshowSpeedPercent: 50 gives (50*9000/100)+3000 = 7500 ms
			// and 100 gives 3000. Rescheduling restarts the timer with the new delay and also
			// marks the slideshow as playing.
			_chromecastSlideshowSpeed = ((100 - percent) * (MAX_CHROMECAST_SLIDESHOW_SPEED - MIN_CHROMECAST_SLIDESHOW_SPEED) / 100) + MIN_CHROMECAST_SLIDESHOW_SPEED;
			scheduleNextChromecastPhoto();
		}
	}

	public void castCurrentPhotoToChromecast() {
		// Acts only after the sync handshake has finished. The toast is posted 40 ms later. The
		// photo is pushed with replace=true, which uses the shorter 625 ms fallback, and other
		// users get a cast notice over the group channel.
		if(isChromecastSupported() && isChromecastReadyToCast() && _chromecastPhotoController != null) {
			performCastPhotoAlert();
			displayCurrentChromecastPhoto(true);
			sendChromecastGroupActionCast();
		}
	}

	public void castPhotoToChromecast(PhotoSet set, int index) {
		if(isChromecastSupported() && isChromecastReadyToCast() && _chromecastPhotoController != null) {
			performCastPhotoAlert();
			setChromecastPhotoCollection(set);
			setChromecastPhotoIndex(index);
			displayCurrentChromecastPhoto(true);
			sendChromecastGroupActionCast();
		}
	}
	
	public void scalePhotoOnChromecast(float scale, float focusX, float focusY, int viewWidth, int viewHeight, int photoWidth, int photoHeight) {
		// Zoom, pan and reset are forwarded only while this user broadcasts, so an observer's
		// gestures stay on the phone.
		if(isChromecastSupported() && isChromecastReadyToCast() && isChromecastBroadcasting()) {
			sendChromecastActionScalePhoto(scale, focusX, focusY, viewWidth, viewHeight, photoWidth, photoHeight);
		}
	}
	
	public void panPhotoOnChromecast(float scale, float translateX, float translateY, int viewWidth, int viewHeight, int photoWidth, int photoHeight) {
		if(isChromecastSupported() && isChromecastReadyToCast() && isChromecastBroadcasting()) {
			sendChromecastActionPanPhoto(scale, translateX, translateY, viewWidth, viewHeight, photoWidth, photoHeight);
		}
	}

	public void resetScaleOnChromecast() {
		if(isChromecastSupported() && isChromecastReadyToCast() && isChromecastBroadcasting()) {
			sendChromecastActionResetScale();
		}
	}
	
	@Override
	public boolean isChromecastSupported() {
		// Support also requires AppUtils.isKindleDevice() to be false. Nearly every method here
		// checks this first and does nothing when it fails.
		return (super.isChromecastSupported() && !AppUtils.isKindleDevice());
	}

	@Override
	public void onChromecastRouteSelected(CastRoute route) {
		super.onChromecastRouteSelected(route);
		// Only non-default routes are remembered. _lastSelectedRouteId gates the notification and
		// lock screen remotes and is a fallback reconnect target.
		if(route != null && !route.isDefault()) {
			_lastSelectedRouteId = route.getId();
		}
	}

	@Override
	public void onChromecastDeviceReady(CastDeviceHandle device, CastSession session, String appId, String sessionId, boolean restored) {
		// Attaches the client to all three channels so they can send and holds the wake lock. It
		// also restarts the 6250 ms ready timeout, cancelling any earlier one so only the latest
		// connection is timed.
		super.onChromecastDeviceReady(device, session, appId, sessionId, restored);
		_activeChromecastDevice = device;
		_activeChromecastRouteId = device.getDeviceId();
		CastApi client = getActiveChromecastClient();
		_controlMessageStream.castSession = client;
		_groupMessageStream.castSession = client;
		_syncMessageStream.castSession = client;
		if(!_screenWakeLock.isHeld()) {
			_screenWakeLock.acquire();
		}
		// start the ready timeout
		if(_chromecastReadyTimeoutFuture != null 
			&& !_chromecastReadyTimeoutFuture.isCancelled()) {
			_chromecastReadyTimeoutFuture.cancel(true);
		}
		_chromecastReadyTimeoutFuture = SCHEDULER_SERVICE.schedule(_chromecastReadyTimeoutRunnable,
			CHROMECAST_READY_TIMEOUT, TimeUnit.MILLISECONDS);
		// save the session details so we can reconnect later
		_chromecastPhotoController.saveRouteId(_activeChromecastRouteId);
		// Persists the route and session id so restorePreviousChromecastSession can rejoin later.
		// The close-app flag is set when the last user count was 1.
		_chromecastPhotoController.saveInstanceId(sessionId);
		setCloseAppWhenEnding(_numUsers == 1);
		onChromecastDeviceConnected();
		// mark the chromecast session as active
		ShoeboxData.setChromecastActive(true);
	}

	@Override
	public void onChromecastDeviceGone(CastDeviceHandle device) {
		super.onChromecastDeviceGone(device);
		// if stale device event, do nothing
		if(_activeChromecastDevice == device
			|| _activeChromecastDevice == null) {
			// Teardown reverses onChromecastDeviceReady. The channels lose the client, the wake
			// lock is released, the remote slides closed, and the handshake, broadcast and
			// slideshow flags reset. A late event for an older device matches neither condition,
			// so a newer connection stays intact.
			_activeChromecastDevice = null;
			_controlMessageStream.castSession = null;
			_groupMessageStream.castSession = null;
			_syncMessageStream.castSession = null;
			if(_screenWakeLock.isHeld()) {
				_screenWakeLock.release();
			}
			updateExternalRemotes(false);
			closeChromecastRemote(false);
			_chromecastSlideshowPlaying = false;
			_chromecastSyncReady = false;
			_broadcasting = false;
			onChromecastDeviceDisconnected();
			ShoeboxData.setCurrentPhotoKey(null);
			ShoeboxData.setChromecastActive(false);
		}
	}

	@Override
	public void showChromecastSelectDialog() {
		super.showChromecastSelectDialog();
		// Opening the route picker re-enables the automatic rejoin on the next device list update
		// or start.
		_reconnectionAttempted = false;
	}

	@Override
	public void showChromecastDialog(boolean commandPressed) {
		super.showChromecastDialog(commandPressed);
		// Opening the cast dialog while broadcasting pauses the slideshow and shows the play
		// button.
		if(isChromecastBroadcasting()) {
			switchToPlayButton();
			if(isChromecastSlideshowPlaying()) {
				pauseChromecastSlideshow();
			}
		}
	}

	@Override
	public void onChromecastDeviceListUpdated() {
		super.onChromecastDeviceListUpdated();
		// The availability tutorial is shown only on screens whose layout includes the remote.
		if(isChromecastAvailable() && _chromecastRemote != null) {
			CastPhotoController.showTutorialOnce(this, "chromecastAvailable");
		}
		// attempt to rejoin session
		if(!isChromecastDeviceConnected() && !_reconnectionAttempted) {
			// Each device list update retries the rejoin until one attempt has been made.
			// restorePreviousChromecastSession sets the flag itself.
			restorePreviousChromecastSession();
		}
	}

	@Override
	public void onChromecastDeviceError(CastDeviceHandle device, CastErrorInfo error) {
		// Recoverable errors, and errors after a rejoin attempt, are handled silently. Saved
		// session data is cleared so no further rejoin happens, and the device is disconnected so
		// it can be picked again. Other errors show the reconnect dialog, but only on the visible
		// screen.
		if(error.isRecoverable() || _reconnectionAttempted) {
			// reset reconnection attempt
			_reconnectionAttempted = false;
			// clear the previous session info
			clearChromecastSessionData();
			// disconnect the device so it can be selected again
			disconnectChromecast(true);
			return;
		}
		// only make dialog visible to current foreground activity
		if(isCurrentForegroundActivity()) {
			showConnectionErrorDialog(device, error);
		}
		new StringBuilder("chromecast-shoebox-activity: device error =").append(error != null ? error.getDescription() : "unknown");
	}

	@Override
	public Bitmap getConnectedChromecastContentIcon() {
		// Notification icon. The tiny bitmap is returned only once no tiny load is pending or the
		// current key is cached, and never if recycled. Otherwise it returns null, for example
		// before the handshake or while observing.
		if(isChromecastReadyToCast() && isChromecastBroadcasting() && _chromecastPhotoController != null && _chromecastPhotoController.hasCollection()) {
			String currentPhotoKey = _chromecastPhotoController.currentPhotoKey();
			Bitmap bitmap = null;
			if(!_notificationPhotoPending || CastPhotoController.isTinyCached(currentPhotoKey)) {
				bitmap = CastPhotoController.getTinyBitmap();
			}
			if(bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}
		return null;
	}

	@Override
	public Bitmap getConnectedChromecastContentPhoto() {
		// Lock screen artwork follows the same rule as the icon, using the fullscreen bitmap and
		// _lockscreenPhotoPending.
		if(isChromecastReadyToCast() && isChromecastBroadcasting() && _chromecastPhotoController != null && _chromecastPhotoController.hasCollection()) {
			String currentPhotoKey = _chromecastPhotoController.currentPhotoKey();
			Bitmap bitmap = null;
			if(!_lockscreenPhotoPending || CastPhotoController.isFullscreenCached(currentPhotoKey)) {
				bitmap = CastPhotoController.getFullscreenBitmap();
			}
			if(bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}
		return null;
	}

	@Override
	public String getConnectedChromecastContentTitle() {
		if(isChromecastReadyToCast() && isChromecastBroadcasting() && _chromecastPhotoController != null && _chromecastPhotoController.hasCollection()) {
			// Index 0 in a 12-photo collection gives "Photo 1 of 12". Without a collection, or
			// while not broadcasting, the title falls back to the device name.
			int size = _chromecastPhotoController.getCollectionSize();
			return ("Photo " + (_chromecastPhotoController.index + 1) + " of " + size);
		}
		return getConnectedChromecastName();
	}

	@Override
	public String getConnectedChromecastContentDescription() {
		boolean broadcasting = isChromecastBroadcasting();
		String description = "Ready to cast";
		// Checks run in order: not ready yet, this user casting, a named broadcaster, then an
		// unnamed one. The default "Ready to cast" remains only when broadcasting without a
		// collection.
		if(!isChromecastReadyToCast()) {
			description = "Connecting...";
		} else if(broadcasting && _chromecastPhotoController != null && _chromecastPhotoController.hasCollection()) {
			description = "Casting to " + getConnectedChromecastName();
		} else if(!broadcasting && _broadcasterName != null) {
			description = _broadcasterName + " is casting";
		} else if(!broadcasting) {
			description = "Someone else is casting";
		}
		return description;
	}

	@Override
	public void showCurrentChromecastContent() {
		if(_chromecastPhotoController == null) return;
		CastPhotoController controller = _chromecastPhotoController;
		// open the single photo screen at the currently casted photo
		Intent intent = new Intent(controller.context, SinglePhotoScreenActivity.class);
		// The intent starts from the controller's application context, which needs
		// FLAG_ACTIVITY_NEW_TASK. The collection and index are published in ShoeboxData first, so
		// the single photo screen opens on the cast photo.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppUtils.setAnalyticsName(intent, "Sharing-Chromecast");
		Bundle extras = new Bundle();
		extras.putBoolean("chromecastView", true);
		extras.putBoolean("defaultClose", true);
		intent.putExtras(extras);
		PhotoSet collection = controller.collection;
		int index = controller.index;
		ShoeboxData.setCurrentCollection(collection);
		ShoeboxData.setSelectedIndex(index);
		controller.context.startActivity(intent);
	}

	@Override
	public boolean isChromecastReadyToCast() {
		// Readiness needs the base readiness plus the ready_ack handshake. It stays false from
		// device-ready until RX_READY, and again after any close or device loss.
		return (super.isChromecastReadyToCast() && _chromecastSyncReady);
	}
	
	@Override
	public boolean disconnectChromecast(boolean explicitEnd) {
		// On an explicit end, the close-app flag must be set before the base disconnect reads it.
		// Index, previous index and collection are reset so a later connection starts empty.
		if(explicitEnd) {
			// if this dude is the last user, then just disconnect the app
			setCloseAppWhenEnding(_numUsers == 1);
			// reset the session collection/index
			if(_chromecastPhotoController != null) {
				_chromecastPhotoController.index = -1;
				_chromecastPhotoController.previousIndex = -1;
				_chromecastPhotoController.collection = null;
			}
		}
		boolean ok = super.disconnectChromecast(explicitEnd);
		// Saved session data is cleared after disconnecting, so no later start or device list
		// update tries to rejoin the ended session.
		if(explicitEnd) {
			clearChromecastSessionData();
			// reset reconnection attempt
			_reconnectionAttempted = false;
		}
		return ok;
	}

	@Override
	public void closeChromecast() {
		// Full teardown. Listeners, flags and every scheduled future are dropped, the notification
		// receiver is unregistered and emptied, and the lock screen client is released. The photo
		// controller's shared views and cache reference are nulled. handleChromecastOnStart
		// rebuilds whatever is null on the next start.
		super.closeChromecast();
		updateExternalRemotes(false);
		ShoeboxData.setLockScreenState(null);
		_controlMessageStream.removeListener(this);
		_groupMessageStream.removeListener(this);
		_syncMessageStream.removeListener(this);
		_chromecastSlideshowPlaying = false;
		_chromecastSyncReady = false;
		_broadcasting = false;
		
		if(_chromecastReadyTimeoutFuture != null 
			&& !_chromecastReadyTimeoutFuture.isCancelled()) {
			_chromecastReadyTimeoutFuture.cancel(true);
			_chromecastReadyTimeoutFuture = null;
		}
		if(_chromecastBurnInTimeoutFuture != null 
			&& !_chromecastBurnInTimeoutFuture.isCancelled()) {
			_chromecastBurnInTimeoutFuture.cancel(true);
			_chromecastBurnInTimeoutFuture = null;
		}
		if(_chromecastSlideshowFuture != null
			&& !_chromecastSlideshowFuture.isDone()) {
			_chromecastSlideshowFuture.cancel(true);
			_chromecastSlideshowFuture = null;
		}
		if(_chromecastNotificationReceiver != null) {
			NotificationReceiver receiver = _chromecastNotificationReceiver;
			// Unregistering is wrapped because the platform throws IllegalArgumentException for a
			// receiver that is not registered.
			if(receiver.active) {
				try {
					receiver.active = false;
					receiver.context.unregisterReceiver(receiver);
				} catch(IllegalArgumentException e) {
					new StringBuilder("chromecast-shoebox-activity: error unregistering receiver ").append(e.getMessage());
				}
			}
			// drop all notification listeners
			Iterator<NotificationReceiver.NotificationActions> iterator = receiver.listeners.iterator();
			// Listeners are removed through the iterator, emptying the shared list in place.
			while(iterator.hasNext()) {
				iterator.next();
				iterator.remove();
			}
			receiver.context = null;
			receiver.active = false;
			_chromecastNotificationReceiver = null;
		}
		if(_chromecastLockscreenClient != null) {
			_chromecastLockscreenClient.release();
			_chromecastLockscreenClient = null;
		}
		if(_chromecastPhotoController != null) {
			CastPhotoController controller = _chromecastPhotoController;
			// imageDisplayer, fullscreenView, tinyView and imageCache are static on
			// CastPhotoController, so they are cleared here. Pending image requests are cancelled
			// before the displayer is dropped.
			if(CastPhotoController.imageDisplayer != null) {
				CastPhotoController.imageDisplayer.cancelPendingRequests();
				CastPhotoController.imageDisplayer = null;
			}
			if(CastPhotoController.fullscreenView != null) {
				CastPhotoController.fullscreenView.setImageBitmap(null);
				CastPhotoController.fullscreenView = null;
			}
			if(CastPhotoController.tinyView != null) {
				CastPhotoController.tinyView.setImageBitmap(null);
				CastPhotoController.tinyView = null;
			}
			controller.listener = null;
			CastPhotoController.imageCache = null;
			controller.context = null;
			controller.collection = null;
			controller.index = -1;
			_chromecastPhotoController = null;
		}
	}

	/**
	 * Listen for messages from remote devices.
	 */
	@Override
	public void onActionReceived(CastMessageStream source, String action, JSONObject data) {
		// no need to handle action if we aren't actively connected
		if(_activeChromecastDevice == null) {
			return;
		}
		// Messages are routed by channel identity. A JSONException from a missing or mistyped
		// field is caught here, so the rest of that message is skipped.
		try {
			if(source == _syncMessageStream) {
				handleSyncActionReceived(action, data);
			} else if(source == _controlMessageStream) {
				handleControlActionReceived(action, data);
			} else if(source == _groupMessageStream) {
				handleGroupActionReceived(action, data);
			}
		} catch(JSONException e) {
			new StringBuilder("chromecast-shoebox-activity: error decoding action=").append(e.getMessage());
		}
	}

	public void onMessageError(CastMessageStream source, String action, JSONObject data) {
		String errorData = (data != null ? data.toString() : "");
		new StringBuilder("chromecast-shoebox-activity: error received=").append(action).append("; payload=").append(errorData);
	}

	protected void onChromecastDeviceActionReceived(int action) {
		switch (action) {
		case CHROMECAST_SYNC_ACTION_RX_READY:
		{
			// The handshake is finished. Readiness unblocks isChromecastReadyToCast, the close-app
			// flag is turned off and the remote is refreshed. The toast and dialog dismissal go
			// through runOnUiThread, whichever thread delivered the message.
			_chromecastSyncReady = true;
			setCloseAppWhenEnding(false);
			updateChromecastState();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String chromecastName = _activeChromecastDevice.getName();
					String msg = "Connected to " + chromecastName;
					Toast.makeText(ChromecastShoeboxActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
			if(_chromecastErrorDialog != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_chromecastErrorDialog.dismiss();
					}
				});
			}
			break;
		}
		case CHROMECAST_GROUP_ACTION_RX_PLAY:
		{
			// Play takes effect only when this user became broadcaster. The button shows pause,
			// the external remotes refresh, the current photo is pushed and the slideshow timer
			// starts.
			if(isChromecastBroadcasting()) {
				switchToPauseButton();
				updateChromecastRemoteControl();
				updateExternalRemotes(true);
				displayCurrentChromecastPhoto(true);
				refreshActiveChromecastPhoto();
				scheduleNextChromecastPhoto();
			}
			break;
		}
		case CHROMECAST_GROUP_ACTION_RX_PAUSE:
		{
			// Pause applies when another user took over. handleGroupActionReceived clears
			// _broadcasting just before calling, so the slideshow stops and the remote shows play.
			if(!isChromecastBroadcasting()) {
				switchToPlayButton();
				pauseChromecastSlideshow();
				updateChromecastRemoteControl();
				updateExternalRemotes(true);
			}
			break;
		}
		default:
			break;
		}
	}

	protected void requestOpenChromecastRemote(boolean selectPhoto) {
		// selectPhoto also decides whether the remote appears instantly or slides in. Broadcaster
		// controls are enabled only after the handshake; otherwise the observer panel shows.
		openChromecastRemote(selectPhoto);
		if(isChromecastReadyToCast()) {
			enableChromecastRemote();
		} else {
			disableChromecastRemote();
		}
	}

	protected void requestCloseChromecastRemote(boolean animate) {
		closeChromecastRemote(animate);
	}

	protected void updateChromecastRemoteControl() {
		updateChromecastState();
	}

	protected void displayCurrentChromecastPhoto() {
		displayCurrentChromecastPhoto(false);
	}

	/**
	 * Pushes the controller's current photo to the receiver and to the local previews. With no key
	 * yet, it polls every 1250 ms. Otherwise it marks images pending, refreshes or loads the
	 * fullscreen and tiny views, and sends a cache request unless that thumbnail is already active
	 * or pending. It then arms a fallback show.
	 */
	public void displayCurrentChromecastPhoto(boolean replace) {
		if(_chromecastPhotoController == null) return;
		// check if there is photo to display
		String photoKey = _chromecastPhotoController.currentPhotoKey();
		if(photoKey == null) {
			// clear currently displayed photo urls
			_chromecastActivePhotoUrl = null;
			// Clearing both URLs lets the same photo be sent again once a key appears. The retry
			// is removed before reposting, so at most one is queued on the remote view.
			_chromecastPendingPhotoUrl = null;
			// post retry photo key discovery
			_chromecastRemote.removeCallbacks(_chromecastPhotoKeyRunnable);
			_chromecastRemote.postDelayed(_chromecastPhotoKeyRunnable, DEFAULT_REFRESH_INTERVAL);
			return;
		}
		// update image views
		_lockscreenPhotoPending = true;
		_notificationPhotoPending = true;
		// The remotes are refreshed right after the pending flags are set, so they show
		// "loading..." and withhold old bitmaps until ChromecastPhotoListener reports the new
		// ones.
		updateExternalRemotes(true);
		// update full-screen view (kitkat and above)
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2
		    && CastPhotoController.fullscreenView != null 
			&& CastPhotoController.imageCache != null
			&& _chromecastPhotoController.listener != null) {
			// Reached only above API 18 and with a fullscreen view, cache and listener present.
			// There are three cases. If the view already shows this key with its load complete,
			// the listener is called directly to refresh the remotes. If the photo is cached, the
			// view is tagged not-complete and display starts. Otherwise the photo is queued for
			// download.
			Object completed = CastPhotoController.fullscreenView.getTag(R.id.tag_update_complete);
			boolean updateComplete = Boolean.TRUE.equals(completed);
			String viewData = (String) CastPhotoController.fullscreenView.getTag(R.id.tag_photo_key);
			if(updateComplete && photoKey.equals(viewData)) {
				try {
					// send update manually
					_chromecastPhotoController.listener.onFullscreenLoaded();
				} catch(Exception e) {
					new StringBuilder("chromecast-controller: error notifying listener - ").append(e.getMessage());
				}
			} else if(CastPhotoController.imageCache.hasPhoto(photoKey, PhotoSize.FULLSCREEN)) {
				CastPhotoController.fullscreenView.setTag(R.id.tag_photo_key, photoKey);
				CastPhotoController.fullscreenView.setTag(R.id.tag_update_complete, Boolean.FALSE);
				CastPhotoController.display(photoKey, CastPhotoController.fullscreenView, PhotoSize.FULLSCREEN);
			} else {
				CastPhotoController.imageCache.enqueuePhoto(_chromecastPhotoController.collection, photoKey, PhotoSize.FULLSCREEN, true);
			}
		}
		// update tiny view (all versions)
		if(CastPhotoController.tinyView != null 
			&& CastPhotoController.imageCache != null
			&& _chromecastPhotoController.listener != null) {
			// The same three cases apply to the tiny view, which feeds the notification and the
			// remote's preview.
			Object completed = CastPhotoController.tinyView.getTag(R.id.tag_update_complete);
			boolean updateComplete = Boolean.TRUE.equals(completed);
			String viewData = (String) CastPhotoController.tinyView.getTag(R.id.tag_photo_key);
			if(updateComplete && photoKey.equals(viewData)) {
				try {
					// send update manually
					_chromecastPhotoController.listener.onTinyLoaded();
				} catch(Exception e) {
					new StringBuilder("chromecast-controller: error notifying listener - ").append(e.getMessage());
				}
			} else if(CastPhotoController.imageCache.hasPhoto(photoKey, PhotoSize.TINY)) {
				CastPhotoController.tinyView.setTag(R.id.tag_photo_key, photoKey);
				CastPhotoController.tinyView.setTag(R.id.tag_update_complete, Boolean.FALSE);
				CastPhotoController.display(photoKey, CastPhotoController.tinyView, PhotoSize.TINY);
			} else {
				CastPhotoController.imageCache.enqueuePhoto(_chromecastPhotoController.collection, photoKey, PhotoSize.TINY, true);
			}
		}
		// Skipping a thumbnail that is active or already awaiting cache_ready avoids resending a
		// cache request on repeated calls for the same photo.
		String thumbUrl = MediaItem.getThumbnailUrl(photoKey);
		// check if this photo is currently being displayed
		if(thumbUrl.equals(_chromecastActivePhotoUrl)
				|| thumbUrl.equals(_chromecastPendingPhotoUrl)) return;
		// cache the photo
		_chromecastShowPhotoPending = true;
		// The pending flag and URL let handleControlActionReceived match the cache_ready reply. If
		// no matching reply clears the flag first, the fallback runnable shows the photo anyway.
		_chromecastPendingPhotoUrl = thumbUrl;
		sendChromecastActionCachePhoto(thumbUrl);
		// store the current photo key
		ShoeboxData.setCurrentPhotoKey(photoKey);
		// refresh displayed photo after timeout
		int interval = (replace ? DEFAULT_REFRESH_INTERVAL / 2 : DEFAULT_REFRESH_INTERVAL * 2);
		_chromecastRemote.removeCallbacks(_chromecastShowCurrentPhotoRunnable);
		_chromecastRemote.postDelayed(_chromecastShowCurrentPhotoRunnable, interval);
	}

	/**
	 * Loads the video through the media channel of the base class's active client, and does
	 * nothing when no client is active.
	 */
	protected void playChromecastVideo(String url, String title, int orientation) {
		// get the active chromecast media player
		MediaPlayerController player = getActiveChromecastMediaPlayer();
		if(player == null) {
			return;
		}
		MediaInfo media = createVideoMediaInfo(url, title, orientation);
		player.load(media);
		// update the lock screen controls
		updateExternalRemotes(false);
	}

	protected void stopChromecastVideo() {
		// get the active chromecast media player
		MediaPlayerController player = getActiveChromecastMediaPlayer();
		if(player == null) {
			return;
		}
		player.stop();
	}

	protected boolean addChromecastMediaPlayerListener(MediaPlayerController.MediaStatusListener listener) {
		// get the active chromecast media player
		MediaPlayerController player = getActiveChromecastMediaPlayer();
		if(player == null) {
			return false;
		}
		player.addListener(listener);
		return true;
	}

	protected boolean removeChromecastMediaPlayerListener(MediaPlayerController.MediaStatusListener listener) {
		// get the active chromecast media player
		MediaPlayerController player = getActiveChromecastMediaPlayer();
		if(player == null) {
			return false;
		}
		player.removeListener(listener);
		return true;
	}

	private boolean sendChromecastActionShowPhoto(String imageUrl) {
		return sendChromecastActionShowPhoto(imageUrl, null);
	}
	
	private boolean sendChromecastActionShowPhoto(String imageUrl, String caption) {
		// Every photo show first stops any video on the receiver's media player.
		stopChromecastVideo();
		return _controlMessageStream.showPhoto(imageUrl, caption);
	}

	private boolean sendChromecastActionCachePhoto(String imageUrl) {
		return _controlMessageStream.cachePhoto(imageUrl);
	}

	private boolean sendChromecastActionScalePhoto(float scale, float focusX, float focusY, int viewWidth, int viewHeight, int photoWidth, int photoHeight) {
		return _controlMessageStream.scalePhoto(scale, focusX, focusY, viewWidth, viewHeight, photoWidth, photoHeight);
	}
	
	private boolean sendChromecastActionPanPhoto(float scale, float translateX, float translateY, int viewWidth, int viewHeight, int photoWidth, int photoHeight) {
		return _controlMessageStream.panPhoto(scale, translateX, translateY, viewWidth, viewHeight, photoWidth, photoHeight);
	}
	
	private boolean sendChromecastActionResetScale() {
		return _controlMessageStream.resetScale();
	}

	private boolean sendChromecastGroupActionPlay() {
		// Group messages carry this device's hashed id and subscription name, so receivers of the
		// broadcast can tell who acted.
		return _groupMessageStream.sendPlay(getChromecastUserId(), getUserName());
	}

	private boolean sendChromecastGroupActionCast() {
		return _groupMessageStream.sendCast(getChromecastUserId(), getUserName());
	}

	private boolean sendChromecastGroupActionSync() {
		// Sync also reports whether this user broadcasts; receivers use it to learn the
		// broadcaster's name.
		return _groupMessageStream.sendSync(getChromecastUserId(), getUserName(), isChromecastBroadcasting());
	}

	private MediaPlayerController getActiveChromecastMediaPlayer() {
		// get the active chromecast client
		CastApi client = super.getActiveChromecastClient();
		if(client == null) {
			return null;
		}
		return client.getChannel();
	}

	private MediaInfo createVideoMediaInfo(String url, String title, int orientation) {
		// create custom data for the rotation of the android device
		JSONObject customData = null;
		// The device orientation travels to the receiver as custom data under video_rotation.
		try {
			customData = new JSONObject();
			customData.put("video_rotation", orientation);
		} catch(JSONException e) {
			new StringBuilder("chromecast-shoebox-activity: error creating custom video data=").append(e.getMessage());
		}
		// create media metadata with video title
		MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		// A movie metadata type with the title, content type video/mp4 and a buffered stream type
		// describe a progressive MP4 for the receiver's player.
		metadata.putString(MediaMetadata.KEY_TITLE, title);
		// create media info for the receiver to play
		MediaInfo output = new MediaInfo.Builder(url)
			.setContentType("video/mp4")
	    	.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
			.setMetadata(metadata)
			.setCustomData(customData)
			.build();
		return output;
	}

	private void handleSyncActionReceived(String action, JSONObject data) throws JSONException {
		// ignore message if not from foreground activity
		if(!isCurrentForegroundActivity()) return;
		// The receiver's init is answered with ready. ready_ack carries usercount and always makes
		// this user the broadcaster. The user's own name becomes the broadcaster name only when it
		// is alone.
		if("init".equals(action)) {
			// send ready message
			_syncMessageStream.sendReady();
		} else if("ready_ack".equals(action)
			&& data != null) {
			// parse user count
			_numUsers = data.getInt("usercount");
			// assume that someone is broadcasting
			_broadcasting = true;
			// if only user, set broadcaster name
			if(_numUsers == 1) {
				_broadcasterName = getUserName();
			}
			onChromecastDeviceActionReceived(CHROMECAST_SYNC_ACTION_RX_READY);
		}
	}

	private void handleGroupActionReceived(String action, JSONObject data) throws JSONException {
		// ignore message if not from foreground activity
		if(!isCurrentForegroundActivity()) return;
		// update reports the user count. When others are present and this user broadcasts, a sync
		// message tells them who the broadcaster is.
		if("update".equals(action)
			&& data != null) {
			// parse the current user count
			_numUsers = data.getInt("usercount");
			if(_numUsers > 1
				&& isChromecastBroadcasting()) {
				// sync if this user is broadcasting
				sendChromecastGroupActionSync();
			}
		} else if("broadcast".equals(action)
			&& data != null) {
			// get the sender information and broadcaster action
			String senderId = data.getString("sender_id");
			// isUser compares the sender with this device's hashed id, telling this user's own
			// echoed actions apart from other users' actions.
			final String senderName = data.getString("sender_name");
			String broadcastAction = data.getString("action");
			boolean isUser = senderId.equals(getChromecastUserId());
			// A play from this user makes it the broadcaster, while a play from anyone else
			// demotes it. Only the most recent player controls the slideshow.
			if("play".equals(broadcastAction)) {
				if(isUser) {
					_broadcasting = true;
					onChromecastDeviceActionReceived(CHROMECAST_GROUP_ACTION_RX_PLAY);
				} else {
					_broadcasting = false;
					onChromecastDeviceActionReceived(CHROMECAST_GROUP_ACTION_RX_PAUSE);
				}
				// set the name of the broadcaster
				_broadcasterName = senderName;
			} else if("cast".equals(broadcastAction)) {
				// show the user that someone else is casting a photo
				if(!isUser) {
					// When another user cast a photo while this user broadcasts, the flag captions
					// the next shown photo. A running slideshow's timer restarts, giving that
					// photo a full interval.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String msg = senderName + " casted a photo.";
							Toast.makeText(ChromecastShoeboxActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					});
					// if broadcasting, make current photo was cast by observer
					if(isChromecastBroadcasting()) {
						_observerCastedPhoto = true;
						if(isChromecastSlideshowPlaying()) {
							scheduleNextChromecastPhoto();
						}
					}
				}
			} else if("sync".equals(broadcastAction)) {
				// Only a sender that reports broadcasting updates the broadcaster name.
				boolean broadcasting = data.getBoolean("broadcasting");
				if(broadcasting) {
					_broadcasterName = senderName;
				}
			}
		} else if("broadcast_ack".equals(action)) {
			// nothing to do
		}
	}

	private void handleControlActionReceived(String action, JSONObject data) throws JSONException {
		// ignore message if not from foreground activity
		if(!isCurrentForegroundActivity()) return;
		// The receiver names the photo it cached. The photo is shown only if a show is pending and
		// the URL equals the current index's thumbnail. Replies for neighbouring pre-cached photos
		// are acknowledged but not shown.
		if("cache_ready".equals(action)) {
			String thumbUrl = data.getString("photo_url");
			// acknowledge that cache is ready
			_controlMessageStream.sendCacheReadyAck();
			String desiredPhotoUrl = getChromecastPhotoUrl(_chromecastPhotoController.index);
			// store the cached url and show the cached photo
			if(_chromecastShowPhotoPending
				&& thumbUrl.equals(desiredPhotoUrl)) {
				_chromecastShowPhotoPending = false;
				_chromecastActivePhotoUrl = thumbUrl;
				String caption = null;
				boolean broadcasting = isChromecastBroadcasting();
				// The caption "Casted by" plus this user's name is added when observing. A
				// broadcaster adds it once after another user's cast, and the flag is reset after
				// that one photo.
				if(!broadcasting || _observerCastedPhoto) {
					caption = "Casted by " + getUserName();
				}
				if(broadcasting) {
					_observerCastedPhoto = false;
				}
				sendChromecastActionShowPhoto(thumbUrl, caption);
				// schedule the next photo if slideshow is playing
				if(isChromecastSlideshowPlaying()) {
					// Each shown photo restarts the slideshow timer. A broadcaster also queues
					// pre-caching of the neighbour photo 450 ms later, replacing any queued run.
					scheduleNextChromecastPhoto();
				}
				// if broadcasting, cache the previous and next photos
				if(broadcasting) {
					_chromecastRemote.removeCallbacks(_chromecastCacheNextPhotosRunnable);
					_chromecastRemote.postDelayed(_chromecastCacheNextPhotosRunnable, 450);
				}
			}
		} else if("play_video_ack".equals(action)) {
			// acknowledgements need no handling
		} else if("show_photo_ack".equals(action)) {
			
		} else if("cache_photo_ack".equals(action)) {
			
		} else if("scale_photo_ack".equals(action)) {
			
		} else if("reset_scale_ack".equals(action)) {
			
		} else if("pan_photo_ack".equals(action)) {
			
		}
	}

	private int getSlideshowInterval() {
		return _chromecastSlideshowSpeed;
	}

	private boolean isCurrentForegroundActivity() {
		// Compares class names, so two live instances of the same screen class both pass.
		return getClass().getName().equals(_foregroundActivityName);
	}

	private String getChromecastUserId() {
		if(_userId == null) {
			// The id is the hex form of the device id's hashCode, computed once and kept
			// statically; for example, a hashCode of 255 gives "ff".
			_userId = Integer.toHexString(AppUtils.getDeviceId(this).hashCode());
		}
		return _userId;
	}

	private String getUserName() {
		if(_userName == null) {
			// The name comes from the cached subscription info. If that is absent, the name stays
			// null and is looked up again on the next call.
			UserQuota quota = ShoeboxData.getSubscriptionInfo();
			_userName = (quota != null ? quota.userName : null);
		}
		return _userName;
	}

	private boolean isChromecastRemoteVisible() {
		return (_chromecastRemote != null && _chromecastRemote.getVisibility() == View.VISIBLE);
	}
	
	private String getChromecastPhotoUrl(int index) {
		// Returns null when no photo is selected (-1), when there is no controller, or when the
		// controller has no key yet for that index.
		if(index == -1
			|| _chromecastPhotoController == null
			|| _chromecastPhotoController.getPhotoKey(index) == null) {
			return null;
		}
		String key = (index != -1 ? _chromecastPhotoController.getPhotoKey(index) : null);
		return ((key != null) ? MediaItem.getThumbnailUrl(key) : null);
	}

	private void updateChromecastState() {
		// Does nothing before the handshake. A single photo screen only shows the current photo.
		// Other screens slide the remote open when there is a collection. A broadcaster then gets
		// the broadcaster controls with the matching play/pause icon; anyone else gets the
		// observer panel.
		if(!isChromecastReadyToCast() || _chromecastPhotoController == null) return;
		boolean hasCollection = _chromecastPhotoController.hasCollection();
		if(hasCollection && isSinglePhotoScreen()) {
			// show the current photo
			displayCurrentChromecastPhoto();
			refreshActiveChromecastPhoto();
			return;
		} else if(hasCollection) {
			openChromecastRemote(false);
		}
		if(isChromecastBroadcasting() && hasCollection) {
			displayCurrentChromecastPhoto();
			refreshActiveChromecastPhoto();
			enableChromecastRemote();
			if(isChromecastSlideshowPlaying()) {
				switchToPauseButton();
			} else {
				switchToPlayButton();
			}
		} else {
			disableChromecastRemote();
		}
	}

	private void cacheNextChromecastPhotos() {
		if(_chromecastPhotoController == null) return;
		int index = _chromecastPhotoController.index;
		// determine direction of sliding
		int direction = 0;
		// Direction is the last step, index minus previous index, so moving to 4 from 5 gives -1.
		// With either index unset, it counts as forward.
		if(_chromecastPhotoController.index != -1
			&& _chromecastPhotoController.previousIndex != -1) {
			direction = _chromecastPhotoController.index - _chromecastPhotoController.previousIndex;
		}
		// calculate ideal range
		int before = Math.max((direction >= 0 ? index + 1 : index - 1), 0);
		int after = Math.min((direction >= 0 ? index + 1 : index - 1), _chromecastPhotoController.getCollectionSize() - 1);
		int start = (direction >= 0 ? before : after);
		// cache photos and find out if they are in cache
		boolean hasEmptyPhoto = false;
		// Walks from start in the step direction, staying within both bounds.
		for(int i = start; i >= before && i <= after; i += (direction >= 0 ? 1 : -1)) {
			String key = _chromecastPhotoController.getPhotoKey(i);
			if(key != null) {
				String photoUrl = MediaItem.getThumbnailUrl(key);
				sendChromecastActionCachePhoto(photoUrl);
			} else {
				hasEmptyPhoto = true;
			}
		}
		// preload keys if cache is missing
		if(hasEmptyPhoto) {
			// A null key means that part of the collection is not loaded yet. Up to 100 more keys
			// in the step direction are preloaded, clamped to 0 or size-1; forward from neighbour
			// 6 in a 500-photo set preloads 6..106.
			if(direction < 0) {
				before -= 100;
				before = Math.max(before, 0);
			}
			if(direction >= 0) {
				after += 100;
				after = Math.min(after, _chromecastPhotoController.getCollectionSize() - 1);
			}
			_chromecastPhotoController.preload(before, after);
		}
	}
	
	private void scheduleNextChromecastPhoto() {
		// Cancels any pending tick so only one slideshow timer exists, then schedules the next
		// tick after the current delay on the scheduler thread. It also marks the slideshow as
		// playing, which is why play, speed changes and each shown photo all use it.
		if(_chromecastSlideshowFuture != null
			&& !_chromecastSlideshowFuture.isDone()) {
			_chromecastSlideshowFuture.cancel(true);
		}
		_chromecastSlideshowFuture = SCHEDULER_SERVICE.schedule(_chromecastSlideshowRunnable,
			getSlideshowInterval(), TimeUnit.MILLISECONDS);
		_chromecastSlideshowPlaying = true;
		updateExternalRemotes(true);
	}
	
	private void pauseChromecastSlideshow() {
		// Cancels the pending tick and clears the playing flag. A tick already running then finds
		// the flag false and does not advance.
		if(_chromecastSlideshowFuture != null
			&& !_chromecastSlideshowFuture.isDone()) {
			_chromecastSlideshowFuture.cancel(true);
			_chromecastSlideshowFuture = null;
		}
		_chromecastSlideshowPlaying = false;
		updateExternalRemotes(true);
	}
	
	private void switchToPlayButton() {
		// Posted on the button so the drawable changes on the UI thread, whichever thread the
		// caller runs on.
		_chromecastRemotePlayPauseBtn.post(new Runnable() {
			@Override
			public void run() {
				int playResId = (useChromecastRemoteLightTheme() ? R.drawable.chromecast_button_play_light : R.drawable.chromecast_button_play);
				Drawable playDrawable = getResources().getDrawable(playResId);
				AppUtils.setBackgroundCompat(_chromecastRemotePlayPauseBtn, playDrawable);
			}
		});
	}
	
	private void switchToPauseButton() {
		_chromecastRemotePlayPauseBtn.post(new Runnable() {
			@Override
			public void run() {
				int pauseResId = (useChromecastRemoteLightTheme() ? R.drawable.chromecast_button_pause_light : R.drawable.chromecast_button_pause);
				Drawable pauseDrawable = getResources().getDrawable(pauseResId);
				AppUtils.setBackgroundCompat(_chromecastRemotePlayPauseBtn, pauseDrawable);
			}
		});
	}

	private void performCastPhotoAlert() {
		// The toast is posted through the remote view 40 ms later so it appears on the UI thread.
		_chromecastRemote.postDelayed(new Runnable() {
			@Override
			public void run() {
				String name = getConnectedChromecastName();
				String msg = "Casting to " + name + "...";
				Toast.makeText(ChromecastShoeboxActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}, 40);
	}

	private void openChromecastRemote(boolean immediately) {
		// Returns early if this layout has no remote or it is already visible, so repeated calls
		// do not restart the slide-in animation.
		if(_chromecastRemote == null
			|| _chromecastRemote.getVisibility() == View.VISIBLE) return;
		if(immediately) {
			_chromecastRemote.setVisibility(View.VISIBLE);
		} else {
			animateChromecastRemoteOpen(_chromecastRemote);
		}
		updateExternalRemotes(true);
	}

	private void closeChromecastRemote(boolean immediately) {
		if(_chromecastRemote == null
				|| _chromecastRemote.getVisibility() == View.GONE) return;
		if(immediately) {
			// The immediate hide is posted so it runs on the UI thread. Otherwise the close
			// animation hides the remote when it ends.
			_chromecastRemote.post(new Runnable() {
				@Override
				public void run() {
					_chromecastRemote.setVisibility(View.GONE);
				}
			});
		} else {
			animateChromecastRemoteClose(_chromecastRemote);
		}
	}

	private void enableChromecastRemote() {
		// The broadcaster panel replaces the observer panel.
		_chromecastObserverRemote.setVisibility(View.GONE);
		_chromecastBroadcasterRemote.setVisibility(View.VISIBLE);
		refreshActiveChromecastPhoto();
	}

	private void disableChromecastRemote() {
		// show and hide remote flipper containers
		_chromecastBroadcasterRemote.setVisibility(View.GONE);
		_chromecastObserverRemote.setVisibility(View.VISIBLE);
		// On the single photo screen, observers get the cast-photo and request-cast buttons
		// instead of the status icon and text. INVISIBLE keeps the hidden items' space in the
		// layout.
		if(isSinglePhotoScreen()) {
			_chromecastRemoteCastIcon.setVisibility(View.INVISIBLE);
			_chromecastRemoteStatusText.setVisibility(View.INVISIBLE);
			_chromecastRemoteCastPhotoBtn.setVisibility(View.VISIBLE);
			_chromecastRemoteRequestCastBtn.setVisibility(View.VISIBLE);
		} else {
			_chromecastRemoteCastIcon.setVisibility(View.VISIBLE);
			_chromecastRemoteStatusText.setVisibility(View.VISIBLE);
			_chromecastRemoteCastPhotoBtn.setVisibility(View.INVISIBLE);
			_chromecastRemoteRequestCastBtn.setVisibility(View.INVISIBLE);
		}
		// The status text is set in a post so it runs on the UI thread, with the description
		// computed at that moment.
		_chromecastRemote.post(new Runnable() {
			@Override
			public void run() {
				String description = getConnectedChromecastContentDescription();
				_chromecastRemoteStatusText.setText(description);
			}
		});
	}

	private void animateChromecastRemoteOpen(final View view) {
		// The remote slides up from an offset equal to its own height into place. If it has not
		// been laid out yet, its height is 0 and it appears without moving.
		int top = view.getHeight();
		Resources res = getResources();
		int duration = res.getInteger(R.integer.chromecast_remote_animation_speed);
		Animation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,
				0, // fromXDelta
				Animation.RELATIVE_TO_SELF,
				0, // toXDelta
				Animation.ABSOLUTE,
				top, // fromYDelta
				Animation.RELATIVE_TO_SELF,
				0); // toYDelta
		anim.setDuration(duration);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		// With fill disabled the view returns to its layout position after the animation.
		// Visibility is set before starting so the slide is visible.
		anim.setFillEnabled(false);
		view.setVisibility(View.VISIBLE);
		view.clearAnimation();
		view.startAnimation(anim);
	}

	private void animateChromecastRemoteClose(final View view) {
		int top = view.getHeight();
		Resources res = getResources();
		int duration = res.getInteger(R.integer.chromecast_remote_animation_speed);
		Animation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,
				0, // fromXDelta
				Animation.RELATIVE_TO_SELF,
				0, // toXDelta
				Animation.RELATIVE_TO_SELF,
				0, // fromYDelta
				Animation.ABSOLUTE,
				top); // toYDelta
		anim.setDuration(duration);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillEnabled(false);
		// The view is hidden only when the slide-down ends. Without fill it would otherwise jump
		// back into place.
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				view.setVisibility(View.GONE);
			}
		});
		view.clearAnimation();
		view.startAnimation(anim);
	}

	/**
	 * Rebinds the shared cast machinery to this instance. It finds this layout's remote views,
	 * swaps the previous screen's notification and lock screen listeners for new ones, and
	 * recreates the runnables so they act on this instance. It then refreshes the remote state and
	 * may try a rejoin.
	 */
	private void handleChromecastOnStart() {
		// ignore calls when cast is not supported
		if(!isChromecastSupported()) return;
		// set this activity as a listener for the message streams
		_controlMessageStream.addListener(this);
		_groupMessageStream.addListener(this);
		_syncMessageStream.addListener(this);
		// get references to the chromecast remote views
		if(_chromecastRemote == null) {
			// Views are looked up once per instance; screens without a chromecastRemote in their
			// layout leave these fields null.
			_chromecastRemote = findViewById(R.id.chromecastRemote);
			if(_chromecastRemote != null) {
				_chromecastRemotePhotoPreview = (ImageView) _chromecastRemote.findViewById(R.id.chromecastRemotePhotoPreview);
				_chromecastRemotePrevBtn = _chromecastRemote.findViewById(R.id.chromecastRemotePrevBtn);
				_chromecastRemotePlayPauseBtn = _chromecastRemote.findViewById(R.id.chromecastRemotePlayPauseBtn);
				_chromecastRemoteNextBtn = _chromecastRemote.findViewById(R.id.chromecastRemoteNextBtn);
				_chromecastRemoteSettingsBtn = _chromecastRemote.findViewById(R.id.chromecastRemoteSettingsBtn);
				_chromecastObserverRemote = _chromecastRemote.findViewById(R.id.chromecastRemoteObserving);
				_chromecastBroadcasterRemote = _chromecastRemote.findViewById(R.id.chromecastRemoteBroadcasting);
				_chromecastRemoteCastIcon = _chromecastRemote.findViewById(R.id.chromecastRemoteObserveCastIcon);
				_chromecastRemoteCastPhotoBtn = _chromecastRemote.findViewById(R.id.chromecastRemoteCastPhotoBtn);
				_chromecastRemoteRequestCastBtn = _chromecastRemote.findViewById(R.id.chromecastRemoteRequestCastBtn);
				_chromecastRemoteStatusText = (TextView) _chromecastRemote.findViewById(R.id.chromecastRemoteStatusText);
				setupChromecastRemote();
			}
		}
		// The slideshow delay defaults to 7500 ms, the 50% setting, the first time any screen
		// starts.
		if(_chromecastSlideshowSpeed == 0) {
			_chromecastSlideshowSpeed = 7500;
		}
		// stop listening for notification receiver events
		if(_chromecastNotificationReceiver != null
				&& _chromecastNotificationListener != null) {
			// The static listener fields still hold the previous screen's inner-class listeners,
			// which call into that screen. They are removed before new ones bound to this instance
			// are added.
			NotificationReceiver receiver = _chromecastNotificationReceiver;
			NotificationControlListener listener = _chromecastNotificationListener;
			// Listener lists are changed while holding the lock of the object that owns them.
			synchronized(receiver) {
				receiver.listeners.remove(listener);
			}
		}
		// stop listening from remote control controller events
		if(_chromecastLockscreenClient != null
				&& _chromecastLockscreenListener != null) {
			RemoteControlController client = _chromecastLockscreenClient;
			LockscreenControlListener listener = _chromecastLockscreenListener;
			synchronized(client) {
				client.listeners.remove(listener);
			}
		}
		if(_chromecastPhotoController == null) {
			// The shared objects get the application context rather than this activity, since they
			// outlive any one screen.
			_chromecastPhotoController = new CastPhotoController(getApplicationContext());
		}
		if(_chromecastLockscreenClient == null) {
			_chromecastLockscreenClient = new RemoteControlController(getApplicationContext(), LockscreenRemoteControlReceiver.class.getName());
		}
		if(_chromecastNotificationReceiver == null) {
			_chromecastNotificationReceiver = new NotificationReceiver(getApplicationContext());
		}
		_chromecastControllerListener = new ChromecastPhotoListener();
		_chromecastPhotoController.listener = _chromecastControllerListener;
		// setup the notification receiver
		_chromecastNotificationListener = new NotificationControlListener();
		NotificationReceiver notificationReceiver = _chromecastNotificationReceiver;
		NotificationControlListener notificationListener = _chromecastNotificationListener;
		synchronized(notificationReceiver) {
			notificationReceiver.listeners.add(notificationListener);
		}
		NotificationReceiver receiverToRegister = _chromecastNotificationReceiver;
		// The receiver is registered only while its active flag is false, matching the unregister
		// in closeChromecast.
		if(!receiverToRegister.active) {
			try {
				receiverToRegister.context.registerReceiver(receiverToRegister, receiverToRegister.intentFilter);
				receiverToRegister.active = true;
			} catch(IllegalArgumentException e) {
				new StringBuilder("chromecast-shoebox-activity: error registering receiver ").append(e.getMessage());
			}
		}
		// setup the lock screen controller
		_chromecastLockscreenListener = new LockscreenControlListener();
		RemoteControlController lockscreenClient = _chromecastLockscreenClient;
		LockscreenControlListener lockscreenListener = _chromecastLockscreenListener;
		synchronized(lockscreenClient) {
			lockscreenClient.listeners.add(lockscreenListener);
		}
		// create chromecast runnables
		_chromecastSlideshowRunnable = new Runnable() {
			// Runs on the scheduler thread and stops if the controller is gone or its future was
			// cancelled. While a show is pending or the screen disallows slideshows, it
			// reschedules itself after 1250 ms instead of advancing. Otherwise a broadcaster with
			// a playing slideshow advances on the UI thread. The following tick is scheduled when
			// the new photo is shown.
			@Override
			public void run() {
				if(_chromecastPhotoController == null
						|| (_chromecastSlideshowFuture != null && _chromecastSlideshowFuture.isCancelled())) return;
				// keep checking if the photo is showing yet
				boolean isChromecastReadyForSlideshow = (!_chromecastShowPhotoPending && isChromecastSlideshowAllowed());
				if(!isChromecastReadyForSlideshow) {
					// use a shorter interval to resume slideshow play
					int interval = DEFAULT_REFRESH_INTERVAL;
					if(_chromecastSlideshowFuture != null
						&& !_chromecastSlideshowFuture.isDone()) {
						_chromecastSlideshowFuture.cancel(true);
					}
					_chromecastSlideshowFuture = SCHEDULER_SERVICE.schedule(_chromecastSlideshowRunnable,
						interval, TimeUnit.MILLISECONDS);
					return;
				}
				// go to the next photo if slideshow is playing
				if(isChromecastBroadcasting() && isChromecastSlideshowPlaying()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Rechecked on the UI thread, since closeChromecast may have nulled
							// the controller in the meantime.
							if(_chromecastPhotoController == null) return;
							_chromecastPhotoController.next();
							displayCurrentChromecastPhoto();
							refreshActiveChromecastPhoto();
						}
					});
				}
			}
		};
		_chromecastPhotoKeyRunnable = new Runnable() {
			@Override
			public void run() {
				// check if there is a photo to show and return immediately if there is
				if(_chromecastPhotoController == null) return;
				// Keeps polling every 1250 ms until the controller reports a key, then displays
				// that photo.
				String currentKey = _chromecastPhotoController.currentPhotoKey();
				if(currentKey != null) {
					// update the display of the current photo
					displayCurrentChromecastPhoto();
					refreshActiveChromecastPhoto();
					return;
				}
				// retry photo key discovery
				_chromecastRemote.postDelayed(this, DEFAULT_REFRESH_INTERVAL);
			}
		};
		// Fallback for when no matching cache_ready arrived in time. If a show is still pending,
		// it shows the current index's thumbnail directly. It then does the same timer and
		// pre-caching follow-up as the cache_ready path.
		_chromecastShowCurrentPhotoRunnable = new Runnable() {
			@Override
			public void run() {
				// display the current chromecast photo if there is a pending show photo request
				// execute the show photo command against the chromecast
				if(!_chromecastShowPhotoPending
					|| _chromecastPhotoController == null) return;
				_chromecastShowPhotoPending = false;
				String photoUrl = getChromecastPhotoUrl(_chromecastPhotoController.index);
				if(photoUrl != null) {
					sendChromecastActionShowPhoto(photoUrl);
					// schedule the next photo if slideshow is playing
					if(isChromecastSlideshowPlaying()) {
						scheduleNextChromecastPhoto();
					}
					if(isChromecastBroadcasting() && _chromecastRemote != null) {
						_chromecastRemote.removeCallbacks(_chromecastCacheNextPhotosRunnable);
						_chromecastRemote.postDelayed(_chromecastCacheNextPhotosRunnable, 450);		
					}
				}
			}
		};
		// Pre-caching runs only for the broadcaster, checked again when the delayed run fires.
		_chromecastCacheNextPhotosRunnable =  new Runnable() {
			@Override
			public void run() {
				// cache the next photos in the gallery
				if(!isChromecastBroadcasting()) {
					return;
				}
				cacheNextChromecastPhotos();
			}
		};
		_chromecastReadyTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				// if chromecast is not ready in specific amount of time, might need to restart
				if(_chromecastPhotoController == null
						|| (_chromecastReadyTimeoutFuture != null && _chromecastReadyTimeoutFuture.isCancelled())) return;
				// If the handshake has not finished while a device is still active, the saved
				// session is cleared so a rejoin does not repeat the failure. The error is
				// reported on the UI thread.
				if(!isChromecastReadyToCast()
					&& _activeChromecastDevice != null) {
					clearChromecastSessionData();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String message = "Error preparing photos for display on Chromecast. Please try again.";
							reportChromecastError(message);
						}
					});
				}
			}
		};
		// check if the chromecast device is connected or ready for connection
		boolean connected = isChromecastDeviceConnected();
		// Brings a screen started mid-session up to date. It refreshes the remote if ready, hides
		// it if not connected, and mirrors its visibility to the external remotes.
		boolean chromecastReady = isChromecastReadyToCast();
		if(chromecastReady) {
			updateChromecastState();
		}
		if(!connected && _chromecastRemote != null) {
			_chromecastRemote.setVisibility(View.GONE);
		}
		updateExternalRemotes(isChromecastRemoteVisible());
		// attempt to rejoin session
		if(!connected && !_reconnectionAttempted) {
			restorePreviousChromecastSession();
		}
		// show the tutorial banner once
		if(isChromecastAvailable() && _chromecastRemote != null
				&& CastPhotoController.shouldShowTutorial(this, "chromecastAvailable")) {
			// The tutorial banner is posted 2500 ms after start, and only while shouldShowTutorial
			// still allows it.
			_chromecastRemote.postDelayed(new Runnable() {
				@Override
				public void run() {
					CastPhotoController.showTutorialOnce(ChromecastShoeboxActivity.this, "chromecastAvailable");
				}
			}, 2500);
		}
	}

	private void setupChromecastRemote() {
		// A click listener makes the remote background consume taps, so they do not reach views
		// underneath.
		_chromecastRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing when the background gets clicked
			}
		});
		_chromecastRemotePhotoPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCurrentChromecastContent();
			}
		});
		_chromecastRemotePrevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleRemotePrevPress();
			}
		});
		// Both play/pause and request-cast call handleRemotePlayPausePress. For an observer, that
		// sends a play request to the group.
		_chromecastRemotePlayPauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleRemotePlayPausePress();
			}
		});
		_chromecastRemoteNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleRemoteNextPress();
			}
		});
		_chromecastRemoteSettingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showChromecastInfoDialog();
			}
		});
		_chromecastRemoteCastPhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				castCurrentPhotoToChromecast();
			}
		});
		_chromecastRemoteRequestCastBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleRemotePlayPausePress();
			}
		});
	}
	
	private void showConnectionErrorDialog(final CastDeviceHandle device, CastErrorInfo error) {
		// Only one error dialog exists at a time; either button clears the field.
		if(_chromecastErrorDialog != null) {
			return;
		}
		final String title = AppUtils.getStringRes(this, R.string.chromecast_error_dialog_title);
		String deviceName = ((device != null) ? device.getName() : "Chromecast");
		Resources res = getResources();
		final String message = res.getString(R.string.chromecast_error_dialog_message, deviceName, error.getDescription());
		final String reconnectBtn = AppUtils.getStringRes(this, R.string.chromecast_error_dialog_accept);
		final DialogInterface.OnClickListener reconnectCallback = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_chromecastErrorDialog = null;
				// if still connected disconnect first before attempting new connection
				if(isChromecastDeviceConnected()) {
					disconnectChromecast(true);
				}
				// get the route ID to reconnect towards
				String routeId = (_activeChromecastRouteId != null ? _activeChromecastRouteId : _lastSelectedRouteId);
				if(routeId != null) {
					CastRoute route = getChromecastRoute(routeId);
					if(route != null) {
						selectChromecastRoute(route);
					}
				}
			}
		};
		final String declineBtn = AppUtils.getStringRes(this, R.string.chromecast_error_dialog_decline);
		final DialogInterface.OnClickListener declineCallback = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_chromecastErrorDialog = null;
				dialog.dismiss();
			}
		};
		// The dialog is built and shown on the UI thread because device errors may arrive on
		// another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_chromecastErrorDialog = AppUtils.showAlertDialog(ChromecastShoeboxActivity.this, title, message,
						reconnectBtn, reconnectCallback, declineBtn, declineCallback);
				_chromecastErrorDialog.show();
			}
		});
	}
	
	private void restorePreviousChromecastSession() {
		// Reads the route and instance id saved in shared preferences through the controller's
		// context; without both, the attempt is marked done. If the route is known now, it
		// restores the controller's session, sets join info and selects the route. Otherwise it
		// retries once after 5000 ms on the scheduler thread, selecting on the UI thread if the
		// route has appeared.
		if(_reconnectionAttempted) return;
		final String routeId = _chromecastPhotoController.context
				.getSharedPreferences("com.milelix.shoeboxchromecastSession", AppUtils.getPreferencesMode())
				.getString("castSessionRouteId", null);
		final String instanceId = _chromecastPhotoController.context
				.getSharedPreferences("com.milelix.shoeboxchromecastSession", AppUtils.getPreferencesMode())
				.getString("castSessionInstanceId", null);
		boolean castSessionSaved = (routeId != null && instanceId != null);
		if(!castSessionSaved) {
			_reconnectionAttempted = true;
			return;
		}
		// try to reconnect to the chromecast session
		CastRoute route = getChromecastRoute(routeId);
		if(route != null) {
			_reconnectionAttempted = true;
			_chromecastPhotoController.restoreSession();
			setJoinSessionInfo(true, instanceId);
			selectChromecastRoute(route);
		} else {
			Runnable tryConnect = new Runnable() {
				@Override
				public void run() {
					_reconnectionAttempted = true;
					final CastRoute route = getChromecastRoute(routeId);
					if(route != null) {
						_chromecastPhotoController.restoreSession();
						setJoinSessionInfo(true, instanceId);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								selectChromecastRoute(route);
							}
						});
					}
					
				}
			};
			SCHEDULER_SERVICE.schedule(tryConnect, 5000, TimeUnit.MILLISECONDS);
		}
	}
	
	private void clearChromecastSessionData() {
		// Clears everything restorePreviousChromecastSession reads: join info is turned off, and
		// the saved route, instance and collection are cleared, with the index set to -1.
		setJoinSessionInfo(false, null);
		_chromecastPhotoController.saveRouteId(null);
		_chromecastPhotoController.saveInstanceId(null);
		_chromecastPhotoController.saveSessionCollection((PhotoSet) null);
		_chromecastPhotoController.saveSessionIndex(-1);
	}
	
	private void updateExternalRemotes(boolean connected) {
		// connected is passed through as given, while broadcasting and playing are read fresh.
		// Callers that change those flags call this afterwards, as scheduleNextChromecastPhoto and
		// pauseChromecastSlideshow do.
		boolean broadcasting = isChromecastBroadcasting();
		boolean slideshowPlaying = isChromecastSlideshowPlaying();
		updateNotificationRemote(connected, broadcasting, slideshowPlaying);
		updateLockScreenRemote(connected, broadcasting, slideshowPlaying);
	}
	
	private void updateNotificationRemote(boolean connected, boolean broadcasting, boolean slideshowPlaying) {
		// No notification remote is shown until a non-default route has been selected in this
		// process.
		if(_lastSelectedRouteId == null) return;
		Bitmap icon = getConnectedChromecastContentIcon();
		String title = getConnectedChromecastContentTitle();
		String description = getConnectedChromecastContentDescription();
		// update title and check if icon is currently being loaded
		if(_notificationPhotoPending && _chromecastPhotoController != null) {
			// While the tiny image is pending and not yet cached, the title reads "loading..."
			// instead of the photo count.
			String photoKey = _chromecastPhotoController.currentPhotoKey();
			if(photoKey != null
				&& !CastPhotoController.isTinyCached(photoKey)) {
				title = "loading...";
			}
		}
		NotificationReceiver.show(this, connected, getPackageName(), icon, title, description, broadcasting, slideshowPlaying);
	}
	
	private void updateLockScreenRemote(boolean connected, boolean broadcasting, boolean slideshowPlaying) {
		if(_lastSelectedRouteId == null) return;
		// get the data to display on the lockscreen
		Bitmap photo = getConnectedChromecastContentPhoto();
		String title = getConnectedChromecastContentTitle();
		String description = getConnectedChromecastContentDescription();
		// update title and check if photo is currently being loaded
		if(_lockscreenPhotoPending && _chromecastPhotoController != null) {
			String photoKey = _chromecastPhotoController.currentPhotoKey();
			if(photoKey != null
				&& !CastPhotoController.isFullscreenCached(photoKey)) {
				title = "loading...";
			}
		}
		// The lock screen client is published in ShoeboxData before updating; closeChromecast sets
		// it back to null.
		ShoeboxData.setLockScreenState(_chromecastLockscreenClient);
		RemoteControlController.update(_chromecastLockscreenClient, connected, photo, title, description, slideshowPlaying);
	}
	
	/**
	 * A single thread runs every scheduled task (slideshow ticks, ready timeout, delayed rejoin),
	 * so these tasks never overlap each other.
	 */
	private static final ScheduledExecutorService SCHEDULER_SERVICE = Executors.newScheduledThreadPool(1);

	/**
	 * Channels and session flags are static, so all screens share one cast session; the instance
	 * fields below hold only this screen's views.
	 */
	private static List<CastMessageChannel> _messageStreams;
	private static ControlChannel _controlMessageStream;
	private static GroupChannel _groupMessageStream;
	private static SyncChannel _syncMessageStream;

	private static String _userId;
	private static String _userName;
	private static String _broadcasterName;
	
	/**
	 * Makes onCreate build the channels and wake lock once per process.
	 */
	private static boolean _init;
	private static boolean _broadcasting;
	/**
	 * The last usercount from ready_ack or update; a value of 1 sets the close-app-when-ending
	 * flag.
	 */
	private static int _numUsers;
	private static CastDeviceHandle _activeChromecastDevice;
	/**
	 * Class name of the most recently resumed screen; the message handlers act only in that
	 * screen.
	 */
	private static String _foregroundActivityName;

	private static PowerManager.WakeLock _screenWakeLock;
	private static String _activeChromecastRouteId;

	/**
	 * Views of this screen's remote, looked up in handleChromecastOnStart; null when the layout
	 * has no remote.
	 */
	private View _chromecastRemote;

	private View _chromecastRemotePrevBtn;
	private View _chromecastRemotePlayPauseBtn;
	private View _chromecastRemoteNextBtn;
	private View _chromecastRemoteSettingsBtn;

	private View _chromecastRemoteCastPhotoBtn;
	private View _chromecastRemoteRequestCastBtn;
	
	private TextView _chromecastRemoteStatusText;
	private View _chromecastRemoteCastIcon;

	private ImageView _chromecastRemotePhotoPreview;
	private View _chromecastObserverRemote;
	private View _chromecastBroadcasterRemote;

	private AlertDialog _chromecastErrorDialog;
	
	/**
	 * Holds the cast collection, index and previous index. It survives screen changes, is nulled
	 * by closeChromecast and is rebuilt on the next start.
	 */
	private static CastPhotoController _chromecastPhotoController;
	private static ChromecastPhotoListener _chromecastControllerListener;
	private static NotificationReceiver _chromecastNotificationReceiver;
	private static NotificationControlListener _chromecastNotificationListener;

	private static RemoteControlController _chromecastLockscreenClient;
	private static LockscreenControlListener _chromecastLockscreenListener;

	/**
	 * Recreated on every start so they call into the newest screen; the futures are the pending
	 * scheduler runs.
	 */
	private static Runnable _chromecastSlideshowRunnable;
	private static Runnable _chromecastPhotoKeyRunnable;
	private static Runnable _chromecastShowCurrentPhotoRunnable;
	private static Runnable _chromecastCacheNextPhotosRunnable;
	private static ScheduledFuture<?> _chromecastSlideshowFuture;

	private static Runnable _chromecastReadyTimeoutRunnable;
	private static ScheduledFuture<?> _chromecastReadyTimeoutFuture;

	private static ScheduledFuture<?> _chromecastBurnInTimeoutFuture;

	/**
	 * Set by ready_ack and cleared on close or device loss; it gates isChromecastReadyToCast.
	 */
	private static boolean _chromecastSyncReady;
	private static boolean _chromecastSlideshowPlaying;
	/**
	 * Delay in ms between slides, ranging from 3000 to 12000; it is 0 until the first start sets
	 * 7500.
	 */
	private static int _chromecastSlideshowSpeed;
	
	/**
	 * Set when another user cast while this user broadcasts, so that the next shown photo gets a
	 * caption.
	 */
	private static boolean _observerCastedPhoto;

	/**
	 * Set when a new photo is requested and cleared by ChromecastPhotoListener when the tiny or
	 * fullscreen load completes. While set, uncached images are withheld and titles show
	 * "loading...".
	 */
	private static boolean _notificationPhotoPending;
	private static boolean _lockscreenPhotoPending;
	/**
	 * The active URL is the thumbnail last shown and the pending URL is the one awaiting
	 * cache_ready; both block duplicate cache requests.
	 */
	private static String _chromecastActivePhotoUrl;
	private static String _chromecastPendingPhotoUrl;
	/**
	 * True from a cache request until the photo is shown by cache_ready or the fallback runnable;
	 * the slideshow waits while it is set.
	 */
	private static boolean _chromecastShowPhotoPending;
	private static String _lastSelectedRouteId;
	
	/**
	 * Limits automatic rejoin to one attempt until the picker is opened, an explicit disconnect
	 * happens or a handled error resets it.
	 */
	private static boolean _reconnectionAttempted;

	/**
	 * Called by the photo controller when images finish loading. It clears the matching pending
	 * flag so the loaded bitmap is used, then refreshes that remote.
	 */
	final class ChromecastPhotoListener implements CastPhotoController.PhotoListener {
		@Override
		public void onFullscreenLoaded() {
			_lockscreenPhotoPending = false;
			updateLockScreenRemote(isChromecastDeviceConnected(),
					isChromecastBroadcasting(), isChromecastSlideshowPlaying());
		}
		@Override
		public void onTinyLoaded() {
			_notificationPhotoPending = false;
			updateNotificationRemote(isChromecastDeviceConnected(),
					isChromecastBroadcasting(), isChromecastSlideshowPlaying());
			// update the tiny image preview on the chromecast remote
			if(_chromecastRemotePhotoPreview != null
					&& _chromecastPhotoController != null) {
				String photoKey = _chromecastPhotoController.currentPhotoKey();
				if(photoKey != null) {
					// Tagged not-complete before display, the same way the other views are marked
					// while a load runs.
					_chromecastRemotePhotoPreview.setTag(R.id.tag_update_complete, Boolean.FALSE);
					CastPhotoController.display(photoKey, _chromecastRemotePhotoPreview, PhotoSize.TINY);
				}
			}
		}
	}

	/**
	 * Notification buttons map to the same handlers as the on-screen remote; close ends the
	 * session explicitly and marks the remotes disconnected.
	 */
	final class NotificationControlListener implements NotificationReceiver.NotificationActions {
		@Override
		public void onPrevious() {
			handleExternalPrevRequest();
		}
		@Override
		public void onNext() {
			handleExternalNextRequest();
		}
		@Override
		public void onPlayPause() {
			handleExternalPlayPauseRequest();
		}
		@Override
		public void onDisconnect() {
			showCurrentChromecastContent();
		}
		@Override
		public void onClose() {
			disconnectChromecast(true);
			updateExternalRemotes(false);
		}
		@Override
		public void onScreenOff() {
			if(!isChromecastSlideshowPlaying()) {
				updateLockScreenRemote(isChromecastDeviceConnected(),
						isChromecastBroadcasting(), true);
			}
		}
		@Override
		public void onScreenOn() {
			updateLockScreenRemote(isChromecastDeviceConnected(),
					isChromecastBroadcasting(), isChromecastSlideshowPlaying());
		}
	}

	/**
	 * Lock screen transport controls, forwarded the same way as the notification buttons.
	 */
	final class LockscreenControlListener implements RemoteControlController.ControlListener {
		@Override
		public void previous() {
			handleExternalPrevRequest();
		}
		@Override
		public void next() {
			handleExternalNextRequest();
		}
		@Override
		public void playPause() {
			handleExternalPlayPauseRequest();
		}
	}

	protected void requestChromecastSlideshowPlay() {
		// Both requests do nothing when already in the requested state, because the underlying
		// handler toggles.
		if(isChromecastSlideshowPlaying()) return;
		handleRemotePlayPausePress();
	}

	protected void requestChromecastSlideshowPause() {
		if(!isChromecastSlideshowPlaying()) return;
		handleRemotePlayPausePress();
	}

	protected void handleExternalPrevRequest() {
		handleRemotePrevPress();
	}

	protected void handleExternalNextRequest() {
		handleRemoteNextPress();
	}

	protected void handleExternalPlayPauseRequest() {
		handleRemotePlayPausePress();
	}
	
	private void handleRemotePrevPress() {
		// Remote and external prev/next act only for the broadcaster and, unlike the volume keys,
		// leave the slideshow running.
		if(isChromecastBroadcasting() && _chromecastPhotoController != null) {
			_chromecastPhotoController.previous();
			displayCurrentChromecastPhoto(true);
			refreshActiveChromecastPhoto();
		}
	}

	private void handleRemoteNextPress() {
		if(isChromecastBroadcasting() && _chromecastPhotoController != null) {
			_chromecastPhotoController.next();
			displayCurrentChromecastPhoto(true);
			refreshActiveChromecastPhoto();
		}
	}

	private void handleRemotePlayPausePress() {
		// chromecastPlaying is the requested new state, the inverse of the current one. A
		// broadcaster toggles its own timer and button. An observer can only ask to play by
		// sending a group play message; a pause request from an observer does nothing.
		boolean chromecastPlaying = !isChromecastSlideshowPlaying();
		if(isChromecastBroadcasting()) {
			if(chromecastPlaying) {
				switchToPauseButton();
				scheduleNextChromecastPhoto();
			} else {
				switchToPlayButton();
				pauseChromecastSlideshow();
			}
			return;
		}
		if(chromecastPlaying) {
			sendChromecastGroupActionPlay();
		}
	}
}
