package com.milelix.shoebox.ui.video;

import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.common.ChoiceDialog;
import com.milelix.shoebox.ui.common.CustomListView;
import com.milelix.shoebox.ui.common.ImageLoader;

/**
 * Displays a list of videos in a specific collection.
 * 
 */
public class VideoScreenCollectionListActivity extends ShoeboxBaseActivity
{
	/**
	 * Tag for logging output
	 */
	private static final String logTag = VideoScreenCollectionListActivity.class
		.getSimpleName();
	
	/** API client held for the lifetime of this screen */
	private ShoeboxApiClient screenTracker;

	/** List showing the videos of the collection */
	CustomListView videoList;
	/** Loads cached thumbnails into the list rows */
	ImageLoader imageLoader;
	
	/**
	 * Adapter for list view display
	 */
	private VideoCollectionAdapter adapter;
	
	/** True when adapter is attached */
	private boolean adapterAttached;
	
	/** Cache for video metadata and thumbnail */
	private PhotoCache mediaCache;
	
	/** collection whose videos need to show */
	private PhotoSet videoCollection;
	
	/**
	 * Sync connection to be used after clicking on the retry button
	 * on failure dialog
	 */
	ServiceConnection syncConnection;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// always call superclass first!!!
		super.onCreate(savedInstanceState);
		
		// The whole screen depends on a current collection. Without one the activity finishes and
		// returns before any listener, loader or adapter is set up, so onDestroy finds those
		// fields still null.
		videoCollection = ShoeboxData.getCurrentCollection();
		
		if (videoCollection == null) {
			finish();
			return;
		}
		
		// create the api client instance
		this.screenTracker = new ShoeboxApiClient(this);
		
		// The listener added here is removed in onDestroy. Both calls must stay paired.
		mediaCache = PhotoCache.getInstance(this);
		
		// Add an event listener for photo updates
        mediaCache.addListener(this);
        
        // Create the image loader
        Looper uiLooper = Looper.getMainLooper( );
        // The loader is bound to the main looper because it updates ImageViews.
        imageLoader = new ImageLoader( uiLooper, mediaCache );
		
		// set the content view
		setContentView(R.layout.view_videocollectionscreen);

		// Record the analytics screen view

		sendAnalyticsView(videoCollection.getTitle());
		
		// get a reference to the video collection list
		videoList = (CustomListView) findViewById(R.id.videoCollectionList);
		// Set a new color
		videoList.setDivider(new ColorDrawable(AppUtils.getColor(this, R.color.videoscreen_list_entry_divider)));
		// Set a new divider height
		videoList.setDividerHeight(1);
		
		// set an on-item scroll listener
		videoList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// Both scroll callbacks only reschedule the prefetch. schedulePrefetch collapses
			// bursts of these events into a single run.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Now that the scroll state has changed, reschedule the pre-fetch
				if (adapter != null) adapter.schedulePrefetch();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Reschedule the pre-fetch due to the current scroll position
				if (adapter != null) adapter.schedulePrefetch();
			}
		});
		
		// The list position is used directly as the collection index. Rows whose key or metadata
		// is not loaded yet ignore the tap.
		videoList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String photoKey = videoCollection.getPhotoKey(position);
				MediaItem video = (photoKey != null) ? mediaCache.getPhoto(photoKey) : null;
				
				if ((video != null) && video.isVideo()) {
					// Attempt to resolve the sourceId (source path)
					final String sourceId = video.sourceId;
										
					// Is the current video blacklisted?
					final boolean videoIsBlacklisted = ((sourceId != null) && ShoeboxSyncService.isBlacklisted(VideoScreenCollectionListActivity.this, sourceId));
					// A null sourceId counts as neither blacklisted nor known, so such a video
					// always plays directly.
					final boolean isKeyKnown = ((sourceId != null) && ShoeboxSyncService.isKeyKnown(VideoScreenCollectionListActivity.this, sourceId));
					
					// Check if the video can be played, or failed to back up
					if (!videoIsBlacklisted && !isKeyKnown) {
						// Play the video directly
						ShoeboxData.setCurrentAlbum(video);
						// The return skips the failure dialog for videos with no sync problem.
						startActivityWithNoAnimation(VideoUtils.createPlayerIntent(VideoScreenCollectionListActivity.this));
						return;
					}
					
					String failureMessage = null;
					if (videoIsBlacklisted) {
						// Video is blacklisted
						failureMessage = "Video failed during sync";
					} else if (isKeyKnown) {
						// key couldn't be retrieved from server
						failureMessage = "Video failed sync preparation";
					}
					
					// Use the cached thumbnail if present, otherwise build one from the video
					byte[] thumbData = mediaCache.getPhotoBytes(video.key, PhotoSize.TINY);
					// This prefers the cached TINY thumbnail and builds one from the video only
					// when nothing is cached.
					Bitmap thumbnail = (thumbData != null)
						? BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length)
						: VideoUtils.getThumbnailForVideo(VideoScreenCollectionListActivity.this, video, false);
					
					// Let the user retry the backup or play the video anyway.
					// Option ids: 2 = retry backup, 0 = play video
					ChoiceDialog dialog = new ChoiceDialog(VideoScreenCollectionListActivity.this, "Backup Failure", thumbnail, failureMessage, new String[] { "Retry Backup", "Play Video" }, new int[] { 2, 0 }) {						
						@Override
						public void onItemSelected(int which) {
							switch (which) {
								case 2: {
									// Clear the master blacklist
									ShoeboxSyncService.removeBlacklistEntry(VideoScreenCollectionListActivity.this, sourceId);
									
									// Clear the master "known" list
									ShoeboxSyncService.clearTranscodeFailure(VideoScreenCollectionListActivity.this, sourceId);
									
									// The first retry binds the sync service and keeps the
									// connection so onDestroy can unbind it.
									if (syncConnection == null) {
										// Start a main sync
										syncConnection = ShoeboxSyncService.bindIfAccountSet(VideoScreenCollectionListActivity.this);
									} else {
										ShoeboxSyncService.requestStatus(syncConnection);
									}
									
									// View refresh
									if (videoList != null) {
										videoList.invalidateViews();
									}
									
									// Dismiss runs before finish so the dialog is not left
									// attached to a finishing activity.
									dismiss();
									
									// Back to video home screen
									finish();
								}
								break;
								
								case 0: {
									// playback video immediately
									ShoeboxData.setCurrentAlbum(video);
									startActivityWithNoAnimation(VideoUtils.createPlayerIntent(VideoScreenCollectionListActivity.this));
								}
							}
						}
						@Override
						public void onCancelled() {
							ShoeboxData.setCurrentAlbum(null);
						}
					};
					// The pending video is set before the dialog shows. Cancelling the dialog
					// clears it again.
					ShoeboxData.setCurrentAlbum(video);
					dialog.show();
				}
				return;
			}
		});
		
		// Get the current user session data
		UserQuota session = ShoeboxData.getSubscriptionInfo();
		
		// A missing "minutesNeeded" extra gives -1, which the adapter treats as no minute limit.
		String currentSyncPath = getIntent().getStringExtra("currentSyncPath");
		int minutesNeeded = getIntent().getIntExtra("minutesNeeded", -1);
		
		// Retrieve the system layout inflater service
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Get the currently selected collection to use
		PhotoSet photoSet = ShoeboxData.getCurrentCollection();
		
		// Create the video list adapter
		adapter =
			new VideoCollectionAdapter(this, session, videoList,
				mediaCache, inflater, photoSet, currentSyncPath, minutesNeeded);
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume()
	{
		// always call through first
		super.onResume();
		
		// has the adapter been attached?
		if (!adapterAttached) {
			// attach our list adapter to the video list
			videoList.post(new Runnable() {
				@Override
				public void run() {
					// Posting runs setAdapter from the view's queue rather than inside onResume
					// itself.
					videoList.setAdapter(adapter);
				}
			});
			
			// Schedule the pre-fetch for 100ms (to allow adapter binding to complete first)
			videoList.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The adapter may have been nulled by onDestroy before this delayed task runs.
					if (adapter != null) adapter.schedulePrefetch();
				}
			}, 100);
			
			// flag that the adapter has been attached
			adapterAttached = true;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy()
	{		
		// always call through first
		super.onDestroy();
		
		// release the api client
		if (screenTracker != null) {
			// free the api client
			screenTracker = null;
		}
		
		// Detach from media manager
		if (mediaCache != null) {
			// Detach from media manager
			mediaCache.removeListener(this);
		}
			
		// Destroy the image loader
		if (imageLoader != null) {
			// Disable the loaders active requests
			imageLoader.cancelPendingRequests();
			imageLoader = null;
		}
		
		// Destroy the video collection adapter
		if (adapter != null) {
			// Unregister the adapter's data listener
			adapter.videoCollection.removeListener(adapter.listener);
			// The listener was added in the adapter's constructor. Without this removal the
			// collection keeps calling into a dead adapter.
			adapter = null;
		}
		
		if (syncConnection != null) {
			// The reference is cleared after unbinding so the same connection is never unbound
			// twice.
			unbindService(syncConnection);
			syncConnection = null;
		}
	}
	
}
