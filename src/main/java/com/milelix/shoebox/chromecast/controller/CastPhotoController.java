/*
 * Tracks which photo of which PhotoSet a cast session shows, and keeps two statically shared image
 * views that load the tiny and fullscreen bitmaps, read back through getTinyBitmap and
 * getFullscreenBitmap. Photo events go from the collection to the single SessionListener, which
 * loads the matching view through the static ImageLoader. The view's setImageBitmap override then
 * tells the PhotoListener. display and preload do nothing until setCollection creates the shared
 * PhotoCache and ImageLoader. Collection and index are written to a session preferences file on
 * each change and read back by restoreSession.
 */
package com.milelix.shoebox.chromecast.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.widget.ImageView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.ImageLoader;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps the state of a cast session: the current collection,
 * the current photo index and the image views that load the
 * photos to be cast. The session is saved to and restored
 * from shared preferences.
 */
public class CastPhotoController {

	private static final String TAG = "a";

	/**
	 * These are shared by all controllers and created together on the first setCollection call.
	 * display, preload and the cache checks do nothing while they are null.
	 */
	public static ImageLoader imageDisplayer;
	public static PhotoCache imageCache;

	private static SessionListener sessionListener;
	/**
	 * These views act as load targets whose drawables the bitmap getters read back. They keep the
	 * context of the controller that created them.
	 */
	public static AppCompatImageView fullscreenView;
	public static AppCompatImageView tinyView;

	public PhotoSet collection;
	/**
	 * index is the current position, and a negative value means none. previousIndex is the
	 * position before the last real setIndex change, or -1 right after setCollection.
	 */
	public int index, previousIndex;

	/**
	 * Told when either view gets a bitmap for the current photo. While it is null, neither
	 * callback fires.
	 */
	public PhotoListener listener;
	public Context context;

	public CastPhotoController(Context context)
	{
		this.context = context;

		// The listener is shared by all managers. As an inner class it stays bound to the manager
		// that created it first, and its checks read that manager's collection and listener.
		if (sessionListener == null)
		{
			sessionListener = new SessionListener();
		}

		if (CastPhotoController.fullscreenView == null)
		{
			// Both views are created once and kept statically. Their overrides read the listener
			// and current index of the manager that created them.
			CastPhotoController.fullscreenView = new AppCompatImageView(context)
			{
				@Override
				public final void setImageBitmap(Bitmap bm)
				{
					super.setImageBitmap(bm);

					// SessionListener sets this tag before starting the load, so it names the
					// photo this bitmap was requested for.
					String photoKey = (String) getTag(R.id.tag_photo_key);

					// Fires only for the photo that is still current. A bitmap arriving late for a
					// photo the user has moved past is shown but not reported.
					if (listener != null
							&& bm != null
							&& isCurrentPhoto(photoKey))
					{
						listener.onFullscreenLoaded();
					}
				}
			};
		}

		if (CastPhotoController.tinyView == null)
		{
			CastPhotoController.tinyView = new AppCompatImageView(context)
			{
				@Override
				public final void setImageBitmap(Bitmap bm)
				{
					super.setImageBitmap(bm);

					String photoKey = (String) getTag(R.id.tag_photo_key);

					if (listener != null
							&& bm != null
							&& isCurrentPhoto(photoKey))
					{
						// This is the same current-photo check as the fullscreen view, reported
						// through onTinyLoaded.
						listener.onTinyLoaded();
					}
				}
			};
		}
	}

	/**
	 * Returns true only on the first call for a key, because a key that was never written reads
	 * true and is written false here.
	 */
	public static boolean showTutorialOnce(Context ctx, String tutorialKey)
	{
		// The flag is cleared before the tutorial starts, so the tutorial shows at most once even
		// if starting it fails.
		boolean firstTime = shouldShowTutorial(ctx, tutorialKey);

		if (firstTime)
		{
			// SharedPreferences
			SharedPreferences.Editor sharedPreferences = ctx.getSharedPreferences("com.milelix.shoeboxchromecastSettings", AppUtils.getPreferencesMode())
				.edit();
			// This is the settings file, separate from the session file. apply writes to disk
			// later but updates the in-memory copy at once, so an immediate shouldShowTutorial
			// already returns false.
			sharedPreferences.putBoolean(tutorialKey, false);
			sharedPreferences.apply();

			// Tutorial data
			String tutorialTitle = null;
			String tutorialText = null;
			int iconResId = -1;

			Resources res = ctx.getResources();

			// Only this key has content. Any other key still clears its flag and starts the
			// tutorial with null texts and icon -1.
			if ("chromecastAvailable".equals(tutorialKey))
			{
				tutorialTitle = res.getString(R.string.chromecast_available_tutorial_title);
				tutorialText = res.getString(R.string.chromecast_available_tutorial_text);
				iconResId = R.drawable.ic_chromecast_off_large;
			}

			// Start tutorial
			AppUtils.startTutorial(ctx, iconResId, tutorialTitle, tutorialText);
		}

		return firstTime;
	}

	/**
	 * A read-only check that never changes the stored flag.
	 */
	public static boolean shouldShowTutorial(Context ctx, String tutorialKey)
	{
		SharedPreferences sharedPreferences = ctx.getSharedPreferences("com.milelix.shoeboxchromecastSettings", AppUtils.getPreferencesMode());
		return sharedPreferences.getBoolean(tutorialKey, true);
	}

	public interface PhotoListener {
		void onFullscreenLoaded();

		void onTinyLoaded();
	}

	//*************************************************************************
	// Public Properties
	//*************************************************************************

	public final String currentPhotoKey() {
		String photoKey = null;
		if (hasCollection()) {
			photoKey = getPhotoKey(index);
		}
		return photoKey;
	}

	public final boolean isCurrentPhoto(String photoKey) {
		boolean isCurrent = false;
		String curPhotoKey = currentPhotoKey();

		// A null current key never matches, even when photoKey is also null.
		if (curPhotoKey != null && curPhotoKey.equals(photoKey)) {
			isCurrent = true;
		}

		return isCurrent;
	}

	public final boolean hasCollection() {
		// A negative index counts as no collection, so currentPhotoKey() returns null until a
		// valid index is set.
		boolean hasCollection = collection != null && index >= 0;
		return hasCollection;
	}

	public final int getCollectionSize() {
		int collectionSize = 0;
		if (collection != null) {
			// This uses the collection's total field, not a count of keys loaded so far.
			collectionSize = collection.total;
		}
		return collectionSize;
	}

	public final String getPhotoKey(int i) {
		String photoKey = null;
		if (collection != null) {
			photoKey = collection.getPhotoKey(i);
		}
		return photoKey;
	}

	/**
	 * Wraps around at the end: with 5 photos, index 4 goes to 0. With an empty collection the size
	 * check gives -1, so the index becomes 0.
	 */
	public final void next() {
		int nextIndex = index + 1;

		if (nextIndex > (getCollectionSize() - 1)) {
			nextIndex = 0;
		}

		setIndex(nextIndex);
	}

	/**
	 * Stops at 0 instead of wrapping, unlike next().
	 */
	public final void previous() {
		int prevIndex = index - 1;

		if (prevIndex < 0) {
			prevIndex = 0;
		}

		// setIndex records a move only when the index really changes, so previous() at index 0
		// leaves previousIndex untouched.
		setIndex(prevIndex);
	}

	public static boolean isFullscreenCached(String photoKey) {
		// Returns false until setCollection has created the cache.
		boolean isCached = imageCache != null &&
							imageCache.hasPhoto(photoKey, PhotoSize.FULLSCREEN);
		return isCached;
	}

	public static boolean isTinyCached(String photoKey) {
		boolean isCached = imageCache != null &&
							imageCache.hasPhoto(photoKey, PhotoSize.TINY);
		return isCached;
	}

	public static Bitmap getFullscreenBitmap() {
		Bitmap bitmap = null;

		// Returns null before any controller has been constructed.
		if (fullscreenView == null) {
			return null;
		}

		Drawable drawable = fullscreenView.getDrawable();
		// Only a bitmap-backed drawable gives a bitmap. Another drawable type, or none, returns
		// null.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		}
		return bitmap;
	}

	public static Bitmap getTinyBitmap() {
		Bitmap bitmap = null;

		if (tinyView == null) {
			return null;
		}

		Drawable drawable = tinyView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		}
		return bitmap;
	}

	//*************************************************************************
	// Public Methods
	//*************************************************************************

	public static void display(String photoKey, ImageView imageView, PhotoSize photoSize) {
		// The load is skipped without notice before the first setCollection, because the loader
		// does not exist yet.
		if (imageDisplayer != null) {
			imageDisplayer.loadImage(photoKey, imageView, photoSize, false);
		}
	}

	public final void setCollection(PhotoSet collection, int index) {
		// The cache and the ui thread image displayer
		// are created on first use.
		if (CastPhotoController.imageCache == null) {
			// In this class both are always set in the same step, so a non-null imageCache means
			// imageDisplayer exists too.
			CastPhotoController.imageCache = PhotoCache.getInstance(context);
			CastPhotoController.imageDisplayer = new ImageLoader(Looper.getMainLooper(), imageCache);
		}

		// Disconnect the old collection. We're
		// no longer interested in its events.
		if (this.collection != null) {
			// The old collection is detached before the field is replaced. Otherwise its events
			// would still reach the shared listener.
			this.collection.removeListener(sessionListener);
		}

		this.collection = collection;
		// This is assigned directly rather than through setIndex, so ShoeboxData's selected index
		// and the saved index are not updated here.
		this.index = index;
		// A new collection has no previous photo.
		this.previousIndex = -1;

		// Only the collection is written here. The index is stored only by setIndex or
		// saveSessionIndex.
		saveSessionCollection(this.collection);

		// Listen for photo events of the new collection.
		if (this.collection != null) {
			this.collection.addListener(sessionListener);
		}
	}

	/**
	 * A call with the current index changes nothing and is not saved.
	 */
	public final void setIndex(int index) {
		if (this.index != index) {
			// Example: at index 2, setIndex(3) sets previousIndex to 2, publishes 3 and saves 3.
			this.previousIndex = this.index;
			this.index = index;

			// Set selected index
			ShoeboxData.setSelectedIndex(this.index);

			// apply writes asynchronously, so rapid next() calls each queue their own write and
			// the last one wins.
			saveSessionIndex(this.index);
		}
	}

	/**
	 * Returns null when no collection was saved, for example after a random-order or album
	 * collection cleared the keys. A missing total reads as -1.
	 */
	private PhotoSet loadSessionCollection() {
		PhotoSet collection = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.milelix.shoeboxchromecastSession", AppUtils.getPreferencesMode());

		// Load data from shared preferences
		if (sharedPreferences.contains("castSessionCollectionId"))
		{
			String id, title, subtitle, dateFormat;
			int total;
			Set<String> filters;

			id = sharedPreferences.getString("castSessionCollectionId", null);
			title = sharedPreferences.getString("castSessionCollectionTitle", null);
			subtitle = sharedPreferences.getString("castSessionCollectionSubtitle", null);
			dateFormat = sharedPreferences.getString("castSessionCollectionHeader", null);
			total = sharedPreferences.getInt("castSessionCollectionTotal", -1);
			filters = AppUtils.getStringSet(sharedPreferences, "castSessionCollectionFilters");

			// Convert filters to query params for the collection
			List<NameValuePair> queryParams = new LinkedList<>();

			// Each entry is expected in the name:value form written by saveSessionCollection().
			if (!filters.isEmpty())
			{
				for (String s : filters)
				{
					// The limit of 2 keeps any further colons in the value. For example, "tag:a:b"
					// gives the name "tag" and the value "a:b".
					String[] kv = s.split(":", 2);
					queryParams.add(new BasicNameValuePair(kv[0], kv[1]));
				}
			}

			// The original order of the query params is not kept, because the filters were stored
			// as a set.
			collection = ShoeboxData.newPhotoSet(id, title, subtitle, dateFormat, queryParams, total);
		}

		return collection;
	}

	public final void saveSessionCollection(PhotoSet collection)
	{
		SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("com.milelix.shoeboxchromecastSession", AppUtils.getPreferencesMode())
			.edit();

		// Random-order and album collections are not saved. Saving one clears the stored
		// collection, so restoreSession() then finds nothing to restore.
		if (collection != null && !collection.isRandomOrder() && !collection.isAlbum())
		{
			String id, title, subtitle, dateFormat;
			int total;
			List<NameValuePair> queryParams;

			id = collection.key;
			title = collection.getTitle();
			// basePath is stored under the subtitle key and dateFormatPattern under the header
			// key. loadSessionCollection passes them back to newPhotoSet in the same positions.
			subtitle = collection.basePath;
			dateFormat = collection.dateFormatPattern;
			queryParams = collection.queryParams;
			total = collection.total;

			// Collection is valid. Store.
			sharedPreferences.putString("castSessionCollectionId", id);
			sharedPreferences.putString("castSessionCollectionTitle", title);
			sharedPreferences.putString("castSessionCollectionSubtitle", subtitle);
			sharedPreferences.putString("castSessionCollectionHeader", dateFormat);
			sharedPreferences.putInt("castSessionCollectionTotal", total);

			// Serialize filters in query params. Format:
			// [filterName]:[filterValue]
			if (queryParams != null && !queryParams.isEmpty())
			{
				Set<String> filters = new HashSet<>();

				for (NameValuePair nvp : queryParams)
				{
					// Example: a param named a with value b is stored as "a:b", and identical
					// pairs collapse into one entry.
					filters.add(nvp.getName() + ":" + nvp.getValue());
				}

				AppUtils.putStringSet(sharedPreferences, "castSessionCollectionFilters", filters);
			}
			else
			{
				// An empty filter list is stored as null, replacing any filters from an earlier
				// collection.
				AppUtils.putStringSet(sharedPreferences, "castSessionCollectionFilters", null);
			}
		}
		else
		{
			// Collection invalid. Clear.
			sharedPreferences.remove("castSessionCollectionId");
			sharedPreferences.remove("castSessionCollectionTitle");
			sharedPreferences.remove("castSessionCollectionSubtitle");
			sharedPreferences.remove("castSessionCollectionHeader");
			sharedPreferences.remove("castSessionCollectionTotal");
			sharedPreferences.remove("castSessionCollectionFilters");
		}

		// Commit
		sharedPreferences.apply();
	}

	private int loadSessionIndex()
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.milelix.shoeboxchromecastSession", AppUtils.getPreferencesMode());
		return sharedPreferences.getInt("castSessionCollectionIndex", 0);
	}

	public final void saveSessionIndex(int index)
	{
		SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("com.milelix.shoeboxchromecastSession", AppUtils.getPreferencesMode())
				.edit();
		// This key is separate from the collection keys, and the clearing branch of
		// saveSessionCollection leaves it in place.
		sharedPreferences.putInt("castSessionCollectionIndex", index);
		sharedPreferences.apply();
	}

	public final void saveRouteId(String routeId) {

		SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("com.milelix.shoeboxchromecastSession", AppUtils.getPreferencesMode())
				.edit();
		// It is kept in the session file beside the collection keys, and each call overwrites the
		// previous value.
		sharedPreferences.putString("castSessionRouteId", routeId);
		sharedPreferences.apply();
	}

	public final void saveInstanceId(String instanceId) {

		SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("com.milelix.shoeboxchromecastSession", AppUtils.getPreferencesMode())
				.edit();
		sharedPreferences.putString("castSessionInstanceId", instanceId);
		sharedPreferences.apply();
	}

	public final void restoreSession() {
		// A missing index reads as 0. A negative stored index is clamped to 0 below.
		int index = loadSessionIndex();
		PhotoSet collection = loadSessionCollection();

		// When no collection was saved, nothing changes and the current collection and index stay
		// as they were.
		if (collection != null) {
			// setCollection() saves the collection again and resets previousIndex to -1.
			setCollection(collection, Math.max(index, 0));

			// Preload a range of cached metadata
			// around the current index.
			if (imageCache != null)
			{
				// this.collection now holds the restored set, which gets the cache as its source
				// before preload queues metadata for it.
				this.collection.setSource(imageCache);

				// Preloads up to five photos on each side, clamped to the collection. For index 3
				// of 20 this gives 0..8. For index 18 of 20 it gives 13..19.
				int startIndex = Math.max(this.index - 5, 0);
				// A total read as -1 from a missing key gives endIndex -2 here.
				int endIndex = Math.min(this.index + 5, collection.total - 1);
				preload(startIndex, endIndex);
			}
		}
	}

	public final void preload(int startIndex, int endIndex) {
		if (imageCache != null) {
			// The range goes to the cache as given, with no clamping in this method.
			imageCache.enqueueMetadata(collection, startIndex, endIndex, true);
		}
	}

	//*************************************************************************
	// Subclasses
	//*************************************************************************

	final class SessionListener extends PhotoSet.PhotoSetListenerAdapter {

		private SessionListener() {
			// Not publicly instantiable.
		}

		@Override
		public final void onPhotoReady(String collectionKey, String photoKey, PhotoSize size) {
			// Be sure we're processing events for the current collection.
			String currentCollectionKey = collection != null? collection.key : null;

			// Events from a collection that was replaced are ignored. The key is compared first
			// because the listener can outlive collection changes.
			if (collectionKey.equals(currentCollectionKey)) {
				// Second, make sure the photo just downloaded
				// is the current photo and not an old download.
				if (listener != null && isCurrentPhoto(photoKey)) {

					// Any of the smaller sizes refreshes the tiny view. The larger sizes refresh
					// the fullscreen view.
					switch (size) {

					case TINY:
					case MEDIUM:
					case LARGE:
						tinyView.setTag(R.id.tag_photo_key, photoKey);
						// The key tag lets setImageBitmap() check that the bitmap still belongs to
						// the current photo.
						tinyView.setTag(R.id.tag_update_complete, Boolean.FALSE);
							// The tiny view always requests the TINY size, even when the event was
							// for MEDIUM or LARGE.
							display(photoKey, tinyView, PhotoSize.TINY);
						break;

					case FULLSCREEN:
					case ORIGINAL:
						// Fullscreen images are loaded only on API levels above JELLY_BEAN_MR2. On
						// older devices only the tiny view is filled.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
						{
							fullscreenView.setTag(R.id.tag_photo_key, photoKey);
							fullscreenView.setTag(R.id.tag_update_complete, Boolean.FALSE);
							// FULLSCREEN is requested even when the event reported ORIGINAL.
							display(photoKey, fullscreenView, PhotoSize.FULLSCREEN);
						}
						break;
					}
				}
			}
		}
	}
}
