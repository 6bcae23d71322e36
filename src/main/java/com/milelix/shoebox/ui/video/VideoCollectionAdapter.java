package com.milelix.shoebox.ui.video;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.SequentialCollection;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;

import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;

/**
 * List adapter showing the videos of a collection together with their backup status.
 */
public class VideoCollectionAdapter extends BaseAdapter
{
	private static final String logTag = "a";
	
	/** Number of pages to pre-load around the visible range */
	static final int preloadCount = (AppUtils.hasLowMemory() ? 8 : 12);
	
	/** The current user session */
	private UserQuota session;
	
	/** Current activity context */
	private VideoScreenCollectionListActivity activity;
	
	/** Cache for video metadata and thumbnails */
	PhotoCache mediaCache;
	
	/** The LayoutInflater used to generate views */
	private LayoutInflater inflater;
	
	/** The PhotoSet this collection adapter is attached to */
	PhotoSet videoCollection;
	
	/** List view for displaying videos */
	ListView listView;
	
	/** True when the collection is a sequential collection */
	private boolean sequentialCollection;
	
	/** Adapter for data source change events */
	AdapterDataListener listener;
	
	private String currentSyncPath;
	
	private int minutesNeeded;
	
	/**
	 * A single shared Runnable lets schedulePrefetch cancel a pending run by identity before
	 * posting again.
	 */
	private Runnable prefetchTask;
	
	public VideoCollectionAdapter(VideoScreenCollectionListActivity activity, UserQuota session,
			ListView listView, PhotoCache mediaCache,
			LayoutInflater inflater, PhotoSet videoCollection, String currentSyncPath, int minutesNeeded)
	{
		this.activity = activity;
		this.session = session;
		this.listView = listView;
		this.inflater = inflater;
		this.videoCollection = videoCollection;
		this.mediaCache = mediaCache;
		this.sequentialCollection = (this.videoCollection instanceof SequentialCollection);

		// Create the data source listener
		this.listener = new AdapterDataListener();
		
		// Add the listener for updates
		this.videoCollection.addListener(this.listener);
		
		this.minutesNeeded = minutesNeeded;
		this.currentSyncPath = currentSyncPath;
		
		prefetchTask = new Runnable() {
			public void run()
			{
				// Do we have any videos in the current collection?
				if (videoCollection.hasPhotos()) {
					// Capture the current scroll range
					final int firstVisible = listView.getFirstVisiblePosition();
					// getChildCount is the number of rows currently on screen. When nothing is
					// laid out it is 0, so lastVisible falls below firstVisible and the scan loop
					// does not run.
					final int visibleCount = listView.getChildCount();
					final int lastVisible = firstVisible + visibleCount - 1;
					
					// Run through each of the visible items, checking views for cached thumbs
					boolean foregroundComplete = true;
					
					int index = firstVisible;
					// Last position whose thumbnail was found cached, else the first visible position
					int lastCached = firstVisible;
					// The forward scan stops at the first row with no key or no cached TINY
					// thumbnail. Every row before it gets rebound through onPhotoReady.
					while (index <= lastVisible) {
						String photoKey = videoCollection.getPhotoKey(index);
						if ((photoKey == null) || !mediaCache.hasPhoto(photoKey, PhotoSize.TINY)) {
							foregroundComplete = false;
							break;
						}
						// Dispatch photo loaded event
						listener.onPhotoReady(videoCollection.key, photoKey, PhotoSize.TINY);
						lastCached = index;
						index++;
					}
					
					if (!foregroundComplete) {
						// Generate the queue of missing thumbnails work
						LinkedList<String> backgroundQueue = new LinkedList<String>();
						
						// Collect the keys still to load; a missing key means its metadata isn't loaded yet
						boolean foregroundExpired = false;
						index = lastCached;
						while (index <= lastVisible) {
							String photoKey = videoCollection.getPhotoKey(index);
							if (photoKey != null) {
								backgroundQueue.add(photoKey);
							} else {
								// We encountered a "hole" in the collection. Arrange for a metadata load.
								foregroundExpired = true;
							}
							index++;
						}
						
						// Missing keys?
						if (foregroundExpired) {
							// Enqueue a metadata request immediately since we have "holes" in the visible collection
							int start = Math.max(firstVisible - visibleCount, 0);
							// auto pre-load all media that is (M pages forward) + (1 page behind) around the selected position
							int end = Math.min((lastVisible + (visibleCount * preloadCount) + (visibleCount * 2)), videoCollection.total - 1);
							// Example with firstVisible 10, visibleCount 5, lastVisible 14 and
							// preloadCount 12: start = 5 and end = 14 + 60 + 10 = 84, capped at
							// total - 1.
							mediaCache.enqueueMetadata(videoCollection, start, end, true);
						}
						
						if (backgroundQueue.size() > 0) {
							// Thumbnails are queued only for keys already known. Holes wait for
							// the metadata request above.
							mediaCache.enqueueThumbnails(videoCollection, backgroundQueue);
						}
					}
				} else if (!videoCollection.visible) {
					// No videos yet: request the first page of videos
					mediaCache.enqueueMetadata(videoCollection, 0, 16, true);
				}
			}
		};
	}
	
	/**
	 * Hands a cached thumbnail to the activity's image loader.
	 * 
	 * @param position
	 * @param photoKey
	 * @param tinyThumbView 
	 */
	private void loadThumbnail(final int position, final String photoKey, final ImageView tinyThumbView)
	{
		if (tinyThumbView == null) {
			new StringBuilder("update image view: key=").append(photoKey).append("; pos=").append(position)
				.append("; image view not found");
		}
		
		// The last argument is true when Chromecast is unsupported or not ready to cast.
		if (activity.imageLoader != null && photoKey != null && tinyThumbView != null) {
			activity.imageLoader.loadImage(photoKey, tinyThumbView, PhotoSize.TINY, (!activity.isChromecastSupported() || !activity.isChromecastReadyToCast()) );
		}
	}
		
	/**
	 * The count includes rows whose metadata is not loaded yet. Those rows render as loading
	 * placeholders.
	 */
	@Override
	public int getCount()
	{
		// return the total number of entries in this video collection
		return videoCollection.total;
	}
	
	@Override
	public Object getItem(int position)
	{
		String photoKey = videoCollection.getPhotoKey(position);
		// Every row without a key yields -1, so all unloaded rows share the same item id.
		return (photoKey != null) ? Integer.valueOf(photoKey.hashCode()) : -1;
	}
	
	@Override
	public long getItemId(int position)
	{
		// Integer.hashCode returns the value itself, so the id is the key's hash, or -1 for an
		// unloaded row.
		return ((Integer)getItem(position)).hashCode();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		
		// has a view been provided to recycle?
		if (view == null) {
			// inflate a fresh video collection entry view
			view = inflater.inflate(R.layout.item_video_list_entry, null);
		}
		
		// bind the data from this position to the view
		bindView(view, position);
		
		// return the bound view to the list/grid renderer
		return view;
	}
	
	/**
	 * Binds the video at the given position to a list row.
	 * 
	 * @param view
	 * @param idx
	 */
	private void bindView(View view, final int idx)
	{
		int position = idx;
		String photoKey = videoCollection.getPhotoKey(position);
		MediaItem video = (photoKey != null) ? mediaCache.getPhoto(photoKey) : null;
		ImageView thumbView = (ImageView)view.findViewById(R.id.videoListEntryThumb);
		TextView durationView = (TextView)view.findViewById(R.id.videoListEntryDuration);
		TextView statusView = (TextView)view.findViewById(R.id.videoListEntryStatus);
		
		// Start by resetting the current view meta-data
		boolean thumbReady = ((photoKey != null)
			&& mediaCache.hasPhoto(photoKey, PhotoSize.TINY));
		// Recycled rows would otherwise keep the previous item's thumbnail.
		if (!thumbReady) {
			// Clear any recycled thumbnail until this item's thumbnail is cached
			thumbView.setImageBitmap(null);
		}
		
		if (video == null) {
			// Indicate that we are loading the detailed video info
			durationView.setTextColor(AppUtils.getColor(activity, R.color.activity_loading_text));
			durationView.setText(R.string.activity_title_content_loading);
			statusView.setText(null);
		} else {
			// Bind the duration and status lines
			bindDuration(video, durationView);
			bindStatus(position, video, statusView);

			// Check if thumbnail is cached up front so we don't attempt a queue
			// operation for thumbnails we already have cached.
			if (mediaCache.hasPhoto(photoKey, PhotoSize.TINY)) {
				// Only cached thumbnails are loaded here. Uncached ones arrive through the
				// prefetch and onPhotoReady.
				loadThumbnail(position, photoKey, thumbView);
			}
		}
	}
	
	/**
	 * @param item
	 * @param durationView
	 */
	private void bindDuration(MediaItem item, TextView durationView)
	{
		long seconds = item.getDurationSeconds();
		long minutes = (seconds / 60);
		long leftOver = (seconds % 60);
		// The timestamp is multiplied by 1000, so it is taken as seconds. This date is shown only
		// when the duration is zero.
		String duration = item.formatDate(1000L * item.timestamp);
		
		// For example, 577 seconds gives "9 minutes, 37 seconds", 300 gives "5 minutes" and 49
		// gives "49 seconds".
		if ((minutes > 0) && (leftOver > 0)) { // 9 minutes, 37 seconds
			duration = ((minutes == 1) ? "1 minute" : (minutes + " minutes"))
				+ ", "
				+ ((leftOver == 1) ? "1 second" : (leftOver + " seconds"));
		} else if (minutes > 0) { // 5 minutes
			duration = ((minutes == 1) ? "1 minute" : (minutes + " minutes"));
		} else if (leftOver > 0) { // 49 seconds
			duration = ((leftOver == 1) ? "1 second" : (leftOver + " seconds"));
		}
		
		durationView.setText(duration);
		durationView.setTextColor(AppUtils.getColor(activity, R.color.videoscreen_list_entry_line_one));
		
	}
	
	private void bindStatus(final int position, final MediaItem item, TextView status)
	{
		// Branches that don't set a colour keep this critical colour. That includes the Wi-Fi,
		// power and battery waiting states.
		int statusColor = R.color.videoscreen_list_entry_line_two_critical;
		
		String statusText = null;
		
		// Videos outside a sequential collection always count as backed up
		final String sourceId = item.sourceId;
		// Outside a sequential collection every video is reported as backed up, and no other check
		// runs.
		boolean videoBackedUp = ((!sequentialCollection) ||
			ShoeboxSyncService.hasBlacklistEntry(activity, sourceId));
		
		if (videoBackedUp) {
			// Yes, display backed-up text
			statusText = "Video safely backed up";
			statusColor = R.color.videoscreen_list_entry_line_two;
		} else {
			// Video is not backed up ensure it's not in 'known' errant state
			boolean videoTooLong = (item.getDurationSeconds() > session.photoCount);
			// All conditions are evaluated up front, but only the first match in the chain below
			// sets the text. The order sets the precedence.
			final boolean videoIsBlacklisted = ShoeboxSyncService.isBlacklisted(activity, sourceId);
			final boolean isKeyKnown = ShoeboxSyncService.isKeyKnown(activity, sourceId);
			final boolean hasWiFiConnection = AppUtils.hasActiveConnection(activity);
			boolean isPluggedIn = AppUtils.isPluggedIn(activity);
			boolean batteryLow = AppUtils.isBatteryLow(activity);
			final boolean hasFreeSpace = VideoUtils.hasEnoughFreeSpace(AppUtils.getVideoTempDir());
			// Only a remaining quota of exactly zero counts as no minutes left.
			final boolean noMinutesRemaining = (session.getRemainingQuota() == 0);
			
			boolean notEnoughMinutes;
			// With minutesNeeded = 3, rows 3 and beyond show "Not Enough Minutes". A value of -1
			// disables this check.
			if ((minutesNeeded != -1) && (position >= minutesNeeded)) {
				notEnoughMinutes = true;
			} else {
				notEnoughMinutes = false;
			}
			// A null sync path never matches, so no row shows as currently syncing.
			boolean isThisPathSyncing = (currentSyncPath != null && currentSyncPath.equals(sourceId));
			
			// Check if video is blacklisted?
			if (isKeyKnown) {
				statusText = "Backup Failed: Video failed sync preparation. Tap to retry.";
				statusColor = R.color.videoscreen_list_entry_line_two_critical;
			} else if (videoIsBlacklisted) {
				statusText = "Backup Failed: Video failed during sync. Tap to retry.";
				statusColor = R.color.videoscreen_list_entry_line_two_critical;
			} else if (videoTooLong) {
				// Integer division truncates the limit, so 930 is shown as "15 minutes or less".
				statusText = "Video Too Long: duration must be " + (session.photoCount / 60) + " minutes or less";
				statusColor = R.color.videoscreen_list_entry_line_two_critical;
			} else if (noMinutesRemaining) {
				statusText = "No Minutes Left: buy more minutes to backup this video";
				statusColor = R.color.videoscreen_list_entry_line_two_critical;	
			} else if (notEnoughMinutes) {
				statusText = "Not Enough Minutes: buy more minutes to backup this video";
				statusColor = R.color.videoscreen_list_entry_line_two_critical;	
			} else if(!hasWiFiConnection){
				statusText = "Waiting for Wi-Fi to start sync";
			} else if(!isPluggedIn){
				statusText = "Waiting for Power to start sync";
			} else if(batteryLow){
				statusText = "Battery Low: keep charging and sync will start soon";
			} else if (!hasFreeSpace) {
				statusText = "Device Full: free up some space to start video backup";
				statusColor = R.color.videoscreen_list_entry_line_two_critical;
			} else {
				if (isThisPathSyncing) {
					statusText = "Currently syncing video";
					statusColor = R.color.videoscreen_list_entry_line_two;	
				} else {
					statusText = "Video backup will start soon";
					statusColor = R.color.videoscreen_list_entry_line_two;
				}
			}
		}
		
		status.setText(statusText);
		status.setTextColor(AppUtils.getColor(activity, statusColor));
	}
	
	public final void schedulePrefetch()
	{
		// Removing the pending run first means only the last call within 50 ms triggers a
		// prefetch.
		listView.removeCallbacks(prefetchTask);
		listView.postDelayed(prefetchTask, 50);
	}
	
	/**
	 * This class implements the PhotoSet data source change listener methods,
	 * providing an interface for the PhotoSet class to notify us when data
	 * changes are available. This allows us to decouple the UI layer from the
	 * PhotoSet class, as well as keep the handling of such notifications in one
	 * place.
	 */
	final class AdapterDataListener extends PhotoSet.PhotoSetListenerAdapter
	{
		/** {@inheritDoc} */
		@Override
		public void onChanged(String photoSetKey)
		{
			// Check to ensure this message is for our PhotoSet
			// (Otherwise, ignore it)
			if (matchesCollection(photoSetKey)) {
				try {
					// Update the PhotoSet view on the UI thread
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Inform any observers that the backing photo set has
							// been updated.
							VideoCollectionAdapter.this.notifyDataSetChanged();
						}
					});
				} catch (ConcurrentModificationException cme) {
					// Just in case...
				}
			}
		}
		
		/** {@inheritDoc} */
		@Override
		public void onTotalChanged(String photoSetKey)
		{
			// Check to ensure this message is for our PhotoSet
			// (Otherwise, ignore it)
			if (matchesCollection(photoSetKey)) {
				try {
					// Update the PhotoSet view on the UI thread
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Inform any observers that the backing photo set has
							// been updated.
							VideoCollectionAdapter.this.notifyDataSetChanged();
						}
					});
				} catch (ConcurrentModificationException cme) {
					// Just in case...
				}
			}
		}
		
		/** {@inheritDoc} */
		@Override
		public void onPhotoAdded(String photoSetKey, int position, String photoKey)
		{
			// Check to ensure this message is for our PhotoSet
			// (Otherwise, ignore it)
			if (matchesCollection(photoSetKey)) {
				try {
					// Update the PhotoSet view on the UI thread
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Inform any observers that the backing photo set has
							// been updated.
							VideoCollectionAdapter.this.notifyDataSetChanged();
						}
					});
				} catch (ConcurrentModificationException cme) {
					// Just in case...
				}
			}
		}
		
		/** {@inheritDoc} */
		@Override
		public void onPhotosRemoved(String photoSetKey, String[] photoKeys)
		{
			// A removal is handled like a total change, with a full refresh of the list.
			onTotalChanged(photoSetKey);
		}
		
		/** {@inheritDoc} */
		@Override
		public void onPhotoMetadataChanged(String photoSetKey, final int position, String photoKey)
		{
			// Check to ensure this message is for our PhotoSet
			// (Otherwise, ignore it)
			if (matchesCollection(photoSetKey)) {
				// Check to ensure that the position that changed
				// is within the currently visible range.
				// If not, ignore it.
				final int firstVisible = listView.getFirstVisiblePosition();
				final int visibleCount = listView.getChildCount();
				final int lastVisible = firstVisible + visibleCount - 1;
				// Off-screen rows are skipped. They are bound fresh by getView when they scroll
				// into view.
				if ((position >= firstVisible) && (position <= lastVisible)) {
					// Extract the associated list view-port item view to update via UI thread
					final View childView = listView.getChildAt(position - firstVisible);
					if (childView != null) {
						// Update this view's contents on the UI thread
						activity.runOnUiThread(new Runnable()  {
							public void run() {
								bindView(childView, position);
							}
						});
					}
				}
			}
		}
		
		/** {@inheritDoc} */
		@Override
		public void onPhotoReady(String collectionPhotoSetKey, String photoKey, PhotoSize size)
		{
			// Only tiny thumbnails are shown in this list
			if (size != PhotoSize.TINY) return;
			
			// Check to ensure this message is for our PhotoSet
			// (Otherwise, ignore it)
			if (!matchesCollection(collectionPhotoSetKey)) return;
			
			// Find the index of the specified thumbnail (if present in our PhotoSet)
			final int position = videoCollection.indexOf(photoKey);
			// A return of -1 means the key is not in this collection, so there is nothing to
			// rebind.
			if (position != -1) {
				// Check to ensure that position is between our active view range
				final int firstVisible = listView.getFirstVisiblePosition();
				final int visibleCount = listView.getChildCount();
				final int lastVisible = firstVisible + visibleCount - 1;
				if ((position >= firstVisible) && (position <= lastVisible)) {
					// Extract the associated list view-port item view to update via UI thread
					final View childView = listView.getChildAt(position - firstVisible);
					if (childView != null) {
						// Update this view's contents on the UI thread
						activity.runOnUiThread(new Runnable()  {
							public void run() {
								bindView(childView, position);
							}
						});
					}
				}
			}
		}
		
		/** Determine if the specified PhotoSet key matches this collection or not */
		private boolean matchesCollection(String photoSetKey) { return videoCollection.key.equals(photoSetKey); }
	}
}
