package com.milelix.shoebox.alarm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.lockscreen.MediaSessionController;
import com.milelix.shoebox.lockscreen.RemoteControlController;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.ImageLoader;

import java.util.Date;
import java.util.List;
import java.util.Random;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LockscreenPhotoController {

	private static final String TAG = "a";

	private ImageView imageView;
	private ImageLoader imageLoader;
	private PhotoCache cache;
	private DataManager homefeed;
	private DataManager.DataListener homefeedListener;
	private PhotoChangeListener photoListener;
	private Handler handler;
	private Context context;

	private int startIndex;
	boolean playing;
	private List<PhotoSet> items;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	private Runnable autoAdvance;
	private boolean noFallback;
	private boolean ready;
	private static final Date today = new Date();
	/**
	 * Static, so every controller shares one wake lock. destroy releases it only if held and keeps
	 * the object for the next controller.
	 */
	private static PowerManager.WakeLock wakeLock;

	// MediaServer
	private MediaSessionController modernLockscreen;
	private RemoteControlController legacyLockscreen;

	// Current State
	private int currentIndex;
	String currentPhotoKey;
	private PhotoSet currentItem;
	private String pendingPhotoKey;
	private boolean requestPending;
	private boolean transitioning;

	public LockscreenPhotoController(Context context,
									 ImageView imageView,
									 AudioManager.OnAudioFocusChangeListener focusListener,
									 PhotoCache cache) {
		this.context = context;
		this.handler = new Handler();
		this.photoListener = new PhotoChangeListener();
		this.cache = cache;
		this.imageLoader = new ImageLoader(Looper.getMainLooper(), this.cache);
		this.focusListener = focusListener;
		this.imageView = imageView;

		// Initialize lockscreen depending on supported android
		if (MediaSessionController.isSupported()) {
			this.modernLockscreen = new MediaSessionController(this.context,
				ShoeboxAlarmReceiver.class.getName(), this.focusListener);
		} else {
			this.legacyLockscreen = new RemoteControlController(this.context,
				ShoeboxAlarmReceiver.class.getName(), this.focusListener);
		}

		autoAdvance = new Runnable() {
			@Override
			public void run() {
				showNextPhoto(false);
			}
		};

		// Wake lock that keeps the screen on while playing
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
		}

		homefeedListener = new HomefeedUpdates();
		homefeed = DataManager.getInstance(this.context);
		homefeed.addListener(homefeedListener);
	}

	/**
	 * Sets the photo sets to show and shows a photo of a randomly chosen set
	 * @param items - list of PhotoSets to be added
	 * @param cache - PhotoCache to be assigned to the PhotoSets
	 */
	public final void setPhotos(List<PhotoSet> items, PhotoCache cache) {
		if (items != null) {
			for (PhotoSet item : items) {
				item.removeListener(photoListener);
				item.setSource(null);
			}
		}

		this.items = items;

		// ShowPhoto is called at the end of this method. Reset these flags so it can
		// properly manage requesting of photos.
		startIndex = 0;
		// ready stays false while sets attach. A set that reports ready during setSource then
		// makes the listener call showPhoto(startIndex) itself.
		ready = false;

		// Pick an item randomly
		int total = this.items != null ? this.items.size() : 0;
		if (total > 0) {
			Random random = new Random();
			startIndex = random.nextInt(total);
		}

		if (items != null) {
			for (PhotoSet item : items) {
				item.addListener(photoListener);
				item.setSource(cache);
			}
		}

		ready = true;
		showPhoto(startIndex);
	}

	/**
	 * Shows a photo of the photoSet at the given index. If that set has no photo, falls back
	 * to an earlier set and requests more homefeed items.
	 * @param index - index to target
	 */
	public final void showPhoto(int index) {
		if (items == null) return;

		int total = items.size();
		// An out-of-range index keeps the previous currentItem but still stores the index.
		if (index >= 0 && index < total) {
			currentItem = items.get(index);
		}
		currentIndex = index;

		// Pick a photo key of the current item
		currentPhotoKey = currentItem != null ? pickPhotoKey(currentItem) : null;
		if (currentPhotoKey != null) {
			// Load the photo itself
			loadCurrentPhoto();
		} else if (!noFallback) {
			refresh();

			// Fall back to an earlier item that has a photo
			int endIndex = Math.min(total, currentIndex);
			for (int i = endIndex - 1; i >= 0; i--) {
				currentIndex = i;

				currentItem = items.get(currentIndex);
				currentPhotoKey = currentItem != null ? currentItem.pickRandomPhoto() : null;
				if (currentPhotoKey != null) break;
			}

			// Request a new homefeed
			if (!requestPending && !noFallback) {
				// Request 12 events
				int count = 12;
				requestPending = true;
				homefeed.refreshHomefeed(currentIndex, count, StoryPreview.previewTypes,
					StoryPreview.navActionTypes, false);
			}
		}
	}

	/**
	 * Sets the play/paused state. While playing, the next photo is shown after 7s and the
	 * wake lock is held; while paused, the auto-advance callback is removed.
	 * Notifies Lockscreen for an immediate update.
	 * @param playing - determines whether next photo will auto-advance (slideshow mode)
	 */
	@SuppressLint("Wakelock")
	public final void setPlaying(boolean playing) {
		this.playing = playing;
		// Removing first keeps at most one auto-advance pending. Without a handler, which is the
		// case after destroy, playing is forced to false.
		if (handler != null) {
			handler.removeCallbacks(autoAdvance);
			if (this.playing) {
				handler.postDelayed(autoAdvance, 7000);
			}
		} else {
			this.playing = false;
		}

		// The wake lock is held exactly while playing.
		if (this.playing && !wakeLock.isHeld()) {
			wakeLock.acquire();
		} else if (!this.playing && wakeLock.isHeld()) {
			wakeLock.release();
		}
		updateLockscreen(true, this.playing);
	}

	/**
	 * Releases everything this controller holds.
	 */
	public final void destroy() {
		// Clear lockscreen
		updateLockscreen(false, false);

		if (imageLoader != null) {
			imageLoader.cancelPendingRequests();
			imageLoader = null;
		}

		// Reset image view
		if (imageView != null) {
			imageView.removeCallbacks(autoAdvance);
			imageView.setImageBitmap(null);
			imageView = null;
		}

		if (items != null) {
			// Now recycle the data, removing the listener and photos
			for (PhotoSet item : items) {
				item.removeListener(photoListener);
				item.setSource(null);
			}
			items = null;
		}

		if (legacyLockscreen != null) {
			legacyLockscreen.release();
			legacyLockscreen = null;
		}

		if (modernLockscreen != null) {
			modernLockscreen.release();
			modernLockscreen = null;
		}

		if (homefeed != null) {
			homefeed.removeListener(homefeedListener);
		}

		// Release the wake lock if held
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		// Drop the handler
		if (handler != null) {
			handler = null;
		}

		// Clear all state goodies
		playing = false;
		currentPhotoKey = null;
		// A currentIndex of -1 makes loadCurrentPhoto return at once.
		currentIndex = -1;
	}

	/**
	 * Loads the current photo into the image view, or queues it in the cache if it is not
	 * available yet.
	 */
	public final void loadCurrentPhoto() {
		if (imageView == null || cache == null || currentPhotoKey == null || currentIndex == -1
			|| currentItem == null) return;

		// Determine if current key, tag and filename are equal
		String photoKey = currentPhotoKey;
		boolean updated = Boolean.TRUE.equals(imageView.getTag(R.id.tag_update_complete));
		String lastPhotoKey = (String) imageView.getTag(R.id.tag_photo_key);
		// If the same key is already fully shown, only the lockscreen is refreshed. A cached photo
		// is loaded into the view. Otherwise the photo is queued, and pendingPhotoKey stops the
		// same key from being queued again until onPhotoReady clears it.
		if (updated && photoKey.equals(lastPhotoKey)) {
			refresh(); // we don't animate, just refresh
		} else if (cache.hasPhoto(photoKey, PhotoSize.FULLSCREEN)) {
			imageView.setTag(R.id.tag_photo_key, photoKey);
			imageView.setTag(R.id.tag_update_complete, Boolean.FALSE);
			loadPhoto(photoKey, imageView, PhotoSize.FULLSCREEN);
		} else if (pendingPhotoKey == null || !pendingPhotoKey.equals(photoKey)) {
			pendingPhotoKey = photoKey;
			cache.enqueuePhoto(currentItem, photoKey, PhotoSize.FULLSCREEN, false);
		}
		cache.photoThread.wake();
	}

	/**
	 * Returns bitmap from source image view
	 *
	 * @return bitmap of source image view
	 */
	private Bitmap getDisplayedBitmap() {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
		}
		return null;
	}

	/**
	 * Issues a lockscreen update depending on the available lockscreen controller.
	 */
	private void updateLockscreen(boolean active, boolean playing) {
		// Nothing is pushed while audio plays, and transitioning is left unchanged.
		if (AppUtils.isAudioPlaying(context)) {
			// Audio is playing, leave the lockscreen alone
			return;
		}

		Bitmap overlay = currentBitmap();
		String title = currentTitle();
		String subtitle = appName();

		try {
			if (modernLockscreen != null) {
				MediaSessionController.update(modernLockscreen, active, overlay, title, subtitle, playing);
			} else if (legacyLockscreen != null) {
				RemoteControlController.update(legacyLockscreen, active, overlay, title, subtitle, playing);
			}
		} catch(RuntimeException e) {
			if (this.playing) {
				setPlaying(false);
			}
		}
		// transitioning lasts for a single pushed update, so the title shows "loading..." once.
		transitioning = false;
	}

	/**
	 * Load a photo from the specified store
	 * @param photoKey key of the photo that needs to be loaded
	 * @param target imageView of the fullscreen photo
	 * @param size size of photo
	 */
	private void loadPhoto(String photoKey, final ImageView target, final PhotoSize size) {
		if (imageLoader != null) {
			imageLoader.loadImageOptions(photoKey, target, size, false, false);
		}
	}

	/**
	 * Go to next photo, randomly chooses a photo from the next PhotoSet
	 * @param loading - whether to show the loading state while the photo is not cached yet
	 */
	public final void showNextPhoto(boolean loading) {
		if (items == null || items.isEmpty()) return;

		int total = items.size();

		int targetIndex = currentIndex + 1;
		PhotoSet targetItem = targetIndex >= 0 && targetIndex < total ?
			items.get(targetIndex) : null;
		String photoKey = targetItem != null ? targetItem.pickRandomPhoto() : null;

		if (photoKey == null) {
			// No photos in this set, loop around to 0
			PhotoSet item = items.get(0);
			photoKey = item != null ? item.pickRandomPhoto() : null;
			if (targetIndex >= total) targetIndex = total - 1;

			int startIndex = 0;
			while (startIndex != targetIndex && photoKey == null) {
				if (++startIndex == total) startIndex = 0;
				photoKey = items.get(startIndex).pickRandomPhoto();
			}
			targetIndex = startIndex;
		}

		// The loading title is shown only when the photo is not cached yet. Previous always shows
		// it in that case.
		boolean transitioning = loading && (photoKey == null ||
			!cache.hasPhoto(photoKey, PhotoSize.FULLSCREEN));
		showPhoto(targetIndex);

		if (transitioning) {
			this.transitioning = true;
			updateLockscreen(true, playing);
		}

		// Start the handler for next images
		if (playing && handler != null) {
			handler.removeCallbacks(autoAdvance);
			handler.postDelayed(autoAdvance, 7000);
		}
	}

	/**
	 * Switches between playing and paused.
	 */
	public final void togglePlayPause() {
		setPlaying(!playing);
	}

	/**
	 * Go to previous photo, randomly chooses a photo from the previous PhotoSet.
	 */
	public final void showPreviousPhoto() {
		if (items == null || items.isEmpty()) return;
		// There is no step back from the first set.
		if ( currentIndex == 0 ) return;

		int total = items.size();

		int targetIndex = currentIndex - 1;
		PhotoSet targetItem = targetIndex >= 0 && targetIndex < total ?
			items.get(targetIndex) : null;
		String photoKey = targetItem != null ? targetItem.pickRandomPhoto() : null;

		if (photoKey == null) {
			// No photos in this set, search backwards, wrapping around to the end of items
			photoKey = items.get(0).pickRandomPhoto();
			int startIndex = 0;
			while (startIndex != targetIndex && photoKey == null) {
				--startIndex;
				if (startIndex == -1) startIndex = total - 1;
				photoKey = items.get(startIndex).pickRandomPhoto();
			}
			targetIndex = startIndex;
		}

		boolean transitioning = (photoKey == null || !cache.hasPhoto(photoKey, PhotoSize.FULLSCREEN));
		showPhoto(targetIndex);

		// Show transition
		if (transitioning) {
			this.transitioning = true;
			updateLockscreen(true, playing);
		}
	}

	/**
	 * Returns the currently displayed fullscreen bitmap, if any.
	 *
	 * @return bitmap of current fullscreen imageView
	 */
	private Bitmap currentBitmap() {
		Bitmap overlay = getDisplayedBitmap();
		if (overlay != null && !overlay.isRecycled()) {
			return overlay;
		}
		return null;
	}

	/**
	 * Returns the current title of the selected photoSet
	 * @return title of the current title of the selected photoSet
	 */
	private String currentTitle() {
		if (currentPhotoKey == null || transitioning) {
			return "loading...";
		}
		// The label is 1-based: index 0 gives Photo 1.
		return currentItem != null ? currentItem.getTitle() : "Photo " + (currentIndex + 1);
	}

	/**
	 * Returns application name
	 * @return application name
	 */
	private String appName() {
		return AppUtils.getStringRes(context, R.string.app_name);
	}

	public final void refresh() {
		notifyLockscreen(playing);
	}

	/**
	 * Notifies only Lockscreen for an immediate update. Does not do anything else.
	 *
	 * @param playing - determines whether next photo will auto-advance (slideshow mode)
	 */
	public final void notifyLockscreen(boolean playing) {
		try {
			updateLockscreen(true, playing);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses a random photo from the queried PhotoSet
	 *
	 * @param item - queried PhotoSet
	 * @return photo key of randomly selected photo
	 */
	private static String pickPhotoKey(PhotoSet item) {
		int size = item.total;
		// Math.random() is below 1, so the index is in 0..total-1. For example, total 5 gives 0 to
		// 4. A null key at that index falls back to pickRandomPhoto.
		int index = (int) (Math.random() * size);

		// Choose randomly
		String key = item.getPhotoKey(index);
		if (key != null) {
			return key;
		}
		return item.pickRandomPhoto();
	}

	/**
	 * Reacts to photo set events: shows the first photo once ready and reloads the
	 * current photo when it becomes available.
	 */
	final class PhotoChangeListener extends PhotoSet.PhotoSetListenerAdapter {
		@Override
		public void onApiCacheLoaded() {
			// Shows the start photo once, when a set first reports ready after setPhotos.
			if (!ready) {
				showPhoto(startIndex);
				ready = true;
			}
		}

		@Override
		public void onPhotoReady(String photoSetKey, String photoKey, PhotoSize size) {
			// Only care about fullscreen photo changes
			if (size != PhotoSize.FULLSCREEN) return;

			// Determine if we need to redraw the image
			boolean currentItemMatch = currentItem == null ? false : currentItem.key.equals(photoSetKey);
			// Only a fullscreen photo for the set and key currently shown reloads the view.
			// Resetting tag_update_complete makes loadCurrentPhoto load the image instead of only
			// refreshing.
			if (currentItemMatch && currentPhotoKey != null && currentPhotoKey.equals(photoKey) &&
				imageView != null) {
				// Update tag to force image refresh
				imageView.setTag(R.id.tag_photo_key, photoKey);
				imageView.setTag(R.id.tag_update_complete, Boolean.FALSE);
				loadCurrentPhoto();

				if (pendingPhotoKey != null && pendingPhotoKey.equals(photoKey)) {
					pendingPhotoKey = null;
				}
			}
		}
	}

	/**
	 * Controller listens to DataManager and listener related events of Homefeed
	 */
	/* package */ final class HomefeedUpdates extends DataManager.EmptyDataListener {

		@Override
		public void onHomefeedUpdate(int count, int skipped, List<StoryPreview> cards, boolean outdated, boolean error) {
			requestPending = false;
			// After one successful, current online update, noFallback stays true for this
			// controller.
			if (AppUtils.isOnline(context) && !error && !outdated) {
				noFallback = true;
			}
			// requestPending is cleared even for empty or failed updates, so a later fallback can
			// ask again.
			if (cards == null || cards.size() == 0) return;

			// Add new cards to the items
			for (StoryPreview story : cards) {
				PhotoSet store = StoryHelper.createStoryPreview(story, story.getActionCount());
				store.addListener(photoListener);
				store.setSource(cache);
				items.add(store);
			}

			// Display a new random photo from the newly loaded list
			if (currentIndex >= 0 && currentIndex < cards.size()) {
				currentItem = items.get(currentIndex);
				currentPhotoKey = pickPhotoKey(currentItem);
				loadCurrentPhoto();
			}
		}
	}
}
