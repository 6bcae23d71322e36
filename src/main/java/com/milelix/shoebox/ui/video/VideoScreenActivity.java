/*
 * Shows the user's videos in a scrolling grid, with a collapsible details panel that summarizes
 * backup status and remaining video minutes. onCreate finds the views, wires the click handlers
 * and binds to ShoeboxSyncService, giving it a Messenger backed by SyncStatusHandler. The first
 * onResume waits until videosView has a measured size, then builds the video PhotoSet and the grid
 * and calls refreshStatus. refreshCollections runs on a worker thread: it resizes the set to the
 * quota, groups local videos by upload status into count fields, and posts UI updates back to the
 * main thread. Sync progress messages are de-duplicated in handleMessage before updateStatusPanel
 * redraws the panel, and VideoGridCallbacks turns selection events into menu rebuilds and title
 * changes.
 */
package com.milelix.shoebox.ui.video;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.SequentialCollection;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.CollectionIds;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.sync.queue.UploadStatus;
import com.milelix.shoebox.sync.queue.UploadStatusStore;
import com.milelix.shoebox.sync.queue.UploadStatusStore.UploadState;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;
import com.milelix.shoebox.ui.common.PhotoSelection;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.setup.VideoBetaScreenSetupActivity;
import com.milelix.shoebox.ui.singlephoto.SinglePhotoScreenActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VideoScreenActivity extends ShoeboxBaseActivity {

	/**
	 * Source of user info; registered as a listener in onCreate and removed in onDestroy.
	 */
	private DataManager statusManager;
	private ImageLoader thumbnailCache;
	/**
	 * Thumbnail and photo cache shared by the grid, the video set and the sub-collections built in
	 * refreshCollections.
	 */
	PhotoCache thumbnailLoader;
	/**
	 * Also serves as an "activity alive" flag: onDestroy nulls it, which stops the title retry
	 * loop in updateTitleForRange.
	 */
	private ShoeboxApiClient tracker;
	/**
	 * Last orientation this screen laid out for; compared in onResume and onConfigurationChanged
	 * to detect rotation.
	 */
	int orientation;
	/**
	 * Kept from onCreateOptionsMenu so that VideoGridCallbacks can rebuild the menu when selection
	 * starts; null until the menu is first created.
	 */
	private Menu optionsMenu;
	private View videosView;
	private View loadingView;
	private View emptyView;
	/**
	 * True when refreshCollections found any uploaded or pending video; picks the "pending"
	 * empty-screen message over the info message.
	 */
	private boolean hasPending;
	/**
	 * True when the quota has a positive upload limit or any used time; together with the video
	 * beta flag it decides whether the grid or the empty view shows.
	 */
	private boolean hasVideos;
	private View tryBackupButton;
	private TextView emptyMessage;
	/**
	 * False until the first onResume, which builds the grid; later resumes only restore scroll
	 * position and refresh status.
	 */
	private boolean resumed;
	private TextView actionBarTitle;
	/**
	 * Last title handed to setActionBarTitle; repeats of it are ignored.
	 */
	private String currentTitle;
	private LinearLayout gridContainer;
	PhotoCollectionLayout photoGrid;
	PhotoSelection selectionController;
	/**
	 * Set by a long press and cleared when selection mode ends; it gates the multi-delete menu
	 * item.
	 */
	private boolean selectionActive;
	/**
	 * First visible grid index recorded by scrollRunnable, used to restore the scroll position
	 * after rotation.
	 */
	private int firstVisiblePosition;
	private TaggedRunnable scrollRunnable;
	private TaggedRunnable longPressRunnable;
	private View detailsTitleView;
	private View detailsContent;
	private View detailsContainer;
	/**
	 * Whether the details panel is expanded; toggleDetails flips it, and layoutDetails and back
	 * handling depend on it.
	 */
	private boolean detailsExpanded;
	/**
	 * Taken from the "expandVideoInfo" intent extra; used once to expand the panel after the first
	 * status refresh.
	 */
	private boolean expandOnStart;
	/**
	 * Height of the collapsed panel's title strip in pixels; set in the first onResume runnable
	 * before any layout uses it.
	 */
	private int titleHeight;
	private TextView statusIcon;
	private TextView statusTitle;
	private TextView statusMessage;
	private SyncStatusHandler syncHandler;
	private ServiceConnection syncConnection;
	private TextView backedUpCountText;
	private TextView notBackedUpCountText;
	private TextView tooLongCountText;
	private TextView failedBackupText;
	private TextView timeUsedText;
	private TextView timeLeftText;
	/**
	 * Total duration of pending videos in seconds, raised to at least 60 when nonzero; compared
	 * against remaining quota in updateStatusPanel.
	 */
	private int pendingSeconds;
	private View buyTimeButton;
	/**
	 * Cached top margin of detailsContainer so that setDetailsTopMargin can skip redundant layout
	 * passes.
	 */
	private int detailsTopMargin;
	private TextView backedUpLabel;
	private TextView notBackedUpLabel;
	private TextView tooLongLabel;
	private TextView failedBackupLabel;
	private TextView timeUsedLabel;
	private TextView timeLeftLabel;
	private int backedUpCount;
	private int notBackedUpCount;
	private int tooLongCount;
	private int failedCount;
	private View backedUpContainer;
	private View notBackedUpContainer;
	private View tooLongContainer;
	private View failedContainer;
	PhotoSet videos;
	private PhotoSet backedUpCollection;
	private PhotoSet readyCollection;
	private PhotoSet tooLongCollection;
	private PhotoSet failedCollection;
	/**
	 * Index in the pending list where the running duration first exceeds the remaining quota, or
	 * -1 if it never does; sent as the "minutesNeeded" extra.
	 */
	private int overflowIndex = -1;
	/**
	 * File URL of the video being uploaded or transcoded, as last applied by SyncStatusHandler;
	 * null in other states.
	 */
	private String currentSyncPath;

	/**
	 * Selection callbacks for the video grid: menu rebuilds, title updates and mapping of photo
	 * keys to grid indexes, all over the videos set.
	 */
	final class VideoGridCallbacks extends PhotoSelection {

		/* (non-Javadoc)
		 * @see com.milelix.shoebox.ui.common.PhotoSelection#getContext()
		 */
		@Override
		public Context getContext() {
			return VideoScreenActivity.this;
		}

		/* (non-Javadoc)
		 * @see com.milelix.shoebox.ui.common.PhotoSelection#onSelectionStarted()
		 */
		@Override
		public void onSelectionStarted() {
			// optionsMenu is null until the menu has been created once; rebuilding it lets
			// onPrepareOptionsMenu apply the selection-mode visibility.
			if (optionsMenu != null) {
				optionsMenu.clear();
				onCreateOptionsMenu(optionsMenu);
				onPrepareOptionsMenu(optionsMenu);
			}
		}

		/* (non-Javadoc)
		 * @see com.milelix.shoebox.ui.common.PhotoSelection#onSelectionUpdated()
		 */
		@Override
		public void onSelectionUpdated() {
			// While selecting, the title shows how many items are selected; once selection has
			// ended it goes back to the visible date range.
			if (selecting) {
				if (!selectionController.selecting) {
					updateVisibleRange();
				} else {
					// Posted, so the count is read after the current selection update has
					// finished.
					photoGrid.post(new Runnable() {
						@Override
						public void run() {
							Resources resources = getResources();
							// With nothing selected the title uses the "select photos" prompt; any
							// count above zero uses the formatted "selected" string.
							String newTitle = resources.getString(R.string.galleryscreen_select_photos_empty);
							int selectedCount = selectionController.selectedCount();		
							if (selectedCount > 0) {
								newTitle = resources.getString(R.string.galleryscreen_selected_photos, selectedCount);
							}		
							setActionBarTitle(newTitle);
						}
					});
				}
			} else {
				updateVisibleRange();
			}
			
			// Labels are refreshed in every branch so that selection marks match the new state.
			photoGrid.refreshLabels();		
		}

		/* (non-Javadoc)
		 * @see com.milelix.shoebox.ui.common.PhotoSelection#getCollection()
		 */
		@Override
		public PhotoSet getCollection() {
			return videos;
		}

		/* (non-Javadoc)
		 * @see com.milelix.shoebox.ui.common.PhotoSelection#clearSelection()
		 */
		@Override
		public void clearSelection() {
			// selectionActive survives a clear made during selection mode; it resets only once
			// selection mode is over.
			super.clearSelection();
			if (!selecting) {
				selectionActive = false;
			}
		}

		/* (non-Javadoc)
		 * @see com.milelix.shoebox.ui.common.PhotoSelection#onSelectionChanged(java.lang.String)
		 */
		@Override
		public void onSelectionChanged(String selectedPhotoKey) {
			// Converts the photo key into its grid index in the videos set before selecting that
			// cell.
			int selectedPhotoIndex = videos.indexOf(selectedPhotoKey);
			photoGrid.selectItem(selectedPhotoIndex);
			photoGrid.refreshLabels();
		}

		private VideoGridCallbacks() {
		}

	}

	/**
	 * Main-looper handler that receives upload status replies from the sync service and redraws
	 * the panel only when something visible changed.
	 */
	final class SyncStatusHandler extends Handler {
			
		/**
		 * Set in onDestroy so that messages still queued after teardown are ignored.
		 */
		boolean released;
		
		/**
		 * The code, title and message last sent to updateStatusPanel; kept so the panel can be
		 * redrawn on demand.
		 */
		private int lastStatusCode;
		
		private String lastStatusTitle;
		
		private String lastStatusMessage;
		
		SyncStatusHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Redraws the panel with the last applied status; layoutDetails and toggleDetails call it
		 * after changing the panel.
		 */
		private void notifyStatusChanged() {
			updateStatusPanel(lastStatusCode, lastStatusTitle, lastStatusMessage);
		}

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			if (released) {
				return;
			}

			// Only message code 4, the status update, is handled; any other code is ignored.
			if (msg.what == 4) {
				try {
					Bundle data = msg.getData();
					String currentPhotoPath = data.getString("com.milelix.shoebox.CurrentPhotoPath");
					long sentBytes = data.getLong("com.milelix.shoebox.CurrentPhotoSentBytes");
					long totalBytes = data.getLong("com.milelix.shoebox.CurrentPhotoTotalBytes");
					int photosSynced = data.getInt("com.milelix.shoebox.SyncedPhotoCount");
					int videosSynced = data.getInt("com.milelix.shoebox.SyncedVideoCount");

					// A missing status array drops the message; when present, its first five ints
					// go to the UploadStatus constructor.
					int[] statusData = AppUtils.getIntArraySafe(data, "com.milelix.shoebox.UploadStatusData");
					if (statusData == null) {
						return;
					}
					UploadStatus status = new UploadStatus(statusData[0], statusData[1], statusData[2],
							statusData[3], statusData[4], currentPhotoPath, sentBytes, totalBytes);
					status.syncedPhotoCount = photosSynced;
					status.syncedVideoCount = videosSynced;

					int code = status.state;

					String statusTitle = UploadStatusStore.getStatusTitle(VideoScreenActivity.this, status);
					// Titles are upper-cased with the default locale, matching the upper-case
					// titles set in updateStatusPanel.
					statusTitle = statusTitle.toUpperCase(Locale.getDefault());
					String statusMessage = UploadStatusStore.getStatusMessage(VideoScreenActivity.this, status);
					// A single trailing period is removed, so "Uploading." becomes "Uploading".
					if (statusMessage != null && statusMessage.charAt(statusMessage.length() - 1) == '.') {
						statusMessage = statusMessage.substring(0, statusMessage.length() - 1);
					}
					
					// Uploading and transcoding states keep the file URL as the current path;
					// loading, invalid and stopped states keep their own title and message with no
					// path.
					UploadState state = UploadState.fromCode(code);
					String newPath = null;
					switch (state) {		
						case UPLOADING_VIDEOS:
						case TRANSCODING_VIDEOS:
							newPath = status.fileUrl;
							break;
						case INVALID:
						case LOADING_VIDEOS:
						case STOPPED_VIDEOS:
						case STOPPED_WIFI:
						case STOPPED_BATTERY:
						case STOPPED_POWER:
						case STOPPED_COVERAGE:
						case STOPPED_STORAGE:
							break;
						// Every state not listed above is treated as finished.
						default:
							// Any other state is shown as done
							code = UploadState.DONE_NO_UPDATE.code;
							statusTitle = AppUtils.getStringRes(VideoScreenActivity.this, R.string.upload_status_title_done_no_update);
							statusTitle = statusTitle.toUpperCase(Locale.getDefault());
							statusMessage = null;
							break;
					}

					// Only refresh the panel when the code, title, message or path changed
					boolean statusChanged = lastStatusCode != code;

					// The title is compared null-safely; in this branch statusTitle is already
					// non-null because toUpperCase was just called on it.
					if (!statusChanged && !statusTitle.equals(lastStatusTitle)) {
						statusChanged = true;
						if (lastStatusTitle != null) {
							boolean equals = lastStatusTitle.equals(statusTitle);
							statusChanged = !equals;
						} else if (statusTitle != null) {
							boolean equals = statusTitle.equals(lastStatusTitle);
							statusChanged = !equals;
						}
					}

					if (!statusChanged) {
						// Null-safe comparison of the messages: two nulls count as equal, and a
						// single null counts as different.
						boolean different = (lastStatusMessage != null || statusMessage != null);
						if (different) {
							if (lastStatusMessage != null) {
								boolean equals = lastStatusMessage.equals(statusMessage);
								different = !equals;
							} else if (statusMessage != null) {
								boolean equals = statusMessage.equals(lastStatusMessage);
								different = !equals;
							}
						}
						
						statusChanged = different;
					}
					
					if (!statusChanged) {
						// The same null-safe comparison is applied to the file path, so a new
						// video in the same state still counts as a change.
						boolean different = (currentSyncPath != null || newPath != null);
						if (different) {
							if (currentSyncPath != null) {
								boolean equals = currentSyncPath.equals(newPath);
								different = !equals;
							} else if (newPath != null) {
								boolean equals = newPath.equals(currentSyncPath);
								different = !equals;
							}
						}
						
						statusChanged = different;
					}
					
					// All four values are stored together so that later comparisons and
					// notifyStatusChanged use what is actually on screen.
					if (statusChanged) {
						lastStatusCode = code;
						lastStatusTitle = statusTitle;
						lastStatusMessage = statusMessage;
						currentSyncPath = newPath;
						notifyStatusChanged();
					}
				} catch (IllegalArgumentException ex) {
					// An IllegalArgumentException thrown while reading or classifying the status
					// is logged, and the update is dropped.
					AppUtils.logException(ex);
				}
			}
		}	
		
	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers this screen with the data and photo caches; both listeners are removed in
		// onDestroy.
		super.onCreate(savedInstanceState);
		
		tracker = new ShoeboxApiClient(this);
		
		statusManager = DataManager.getInstance(this);
		statusManager.addListener(this);
		
		thumbnailLoader = PhotoCache.getInstance(this);
		thumbnailLoader.addListener(this);
		
		// Records the starting orientation so that later lifecycle calls can tell whether a
		// rotation happened.
		orientation = getResources().getConfiguration().orientation;

		// Image loads are delivered on the main looper, and onDestroy cancels any still pending.
		thumbnailCache = new ImageLoader(Looper.getMainLooper(), thumbnailLoader);	
		selectionController = new VideoGridCallbacks();
		
		Intent intent = getIntent();
		// A missing intent or a missing extra both mean the panel starts collapsed.
		expandOnStart = intent != null && intent.getBooleanExtra("expandVideoInfo", false);
		
		setContentView(R.layout.view_videoscreen);
		
		View toolbar = AppUtils.createDefaultToolbar(this, AppUtils.getStringRes(this, R.string.activity_title_videos));
		actionBarTitle = (TextView) toolbar.findViewById(R.id.actionbarTitle);

		emptyView = findViewById(R.id.emptyVideosView);
		tryBackupButton = findViewById(R.id.tryVideoBackupBtn);
		emptyMessage = (TextView) emptyView.findViewById(R.id.emptyVideosMessage);

		videosView = findViewById(R.id.videos);
		loadingView = findViewById(R.id.videoLoadingView);

		detailsTitleView = findViewById(R.id.videoDetailsTitleView);
		gridContainer = (LinearLayout) findViewById(R.id.videoGridContainer);
		detailsContainer = findViewById(R.id.videoDetailsContainer);
		detailsContent =  findViewById(R.id.videoDetailsContent);

		statusTitle = (TextView) findViewById(R.id.videoDetailsStatusTitle);
		statusIcon = (TextView) findViewById(R.id.videoDetailsStatusIcon);
		statusMessage = (TextView) findViewById(R.id.videoDetailsStatusMessage);

		backedUpCountText = (TextView) findViewById(R.id.videoDetailsBackedUp);
		notBackedUpCountText = (TextView) findViewById(R.id.videoDetailsNotBackedUp);
		tooLongCountText = (TextView) findViewById(R.id.videoDetailsTooLong);
		failedBackupText = (TextView) findViewById(R.id.videoDetailsFailedBackup);
		timeUsedText = (TextView) findViewById(R.id.videoDetailsTimeUsed);
		timeLeftText = (TextView) findViewById(R.id.videoDetailsTimeLeft);
		buyTimeButton = findViewById(R.id.videoDetailsBuyTimeBtn);
		
		backedUpLabel = (TextView) findViewById(R.id.videoDetailsBackedUpLabel);
		notBackedUpLabel = (TextView) findViewById(R.id.videoDetailsNotBackedUpLabel);
		tooLongLabel = (TextView) findViewById(R.id.videoDetailsTooLongLabel);
		failedBackupLabel = (TextView) findViewById(R.id.videoDetailsFailedBackupLabel);
		timeUsedLabel = (TextView) findViewById(R.id.videoDetailsTimeUsedLabel);
		timeLeftLabel = (TextView) findViewById(R.id.videoDetailsTimeLeftLabel);
		
		backedUpContainer = findViewById(R.id.videoDetailsBackedUpContainer);
		notBackedUpContainer = findViewById(R.id.videoDetailsNotBackedUpContainer);
		tooLongContainer = findViewById(R.id.videoDetailsTooLongContainer);
		failedContainer = findViewById(R.id.videoDetailsFailedContainer);
		
		TouchFeedback.setOnClickWithFeedback(tryBackupButton, R.color.button_green_background, new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent launchIntent = new Intent(VideoScreenActivity.this, VideoBetaScreenSetupActivity.class);
				startActivityWithSlideLeftAnimation(launchIntent);		
			}
		});
		
		detailsTitleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleDetails();
			}			
		});
		
		backedUpContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the list screen on the whole video set, handed over through ShoeboxData
				// rather than the intent.
				ShoeboxData.setCurrentCollection(videos);
				Intent launchIntent = new Intent(VideoScreenActivity.this, VideoScreenCollectionListActivity.class);
				startActivityWithSlideLeftAnimation(launchIntent);		
			}			
		});
		
		notBackedUpContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Does nothing until refreshCollections has counted pending videos and built
				// readyCollection on its worker thread.
				if (notBackedUpCount == 0 || readyCollection == null) {
					return;
				}
				
				ShoeboxData.setCurrentCollection(readyCollection);
				Intent launchIntent = new Intent(VideoScreenActivity.this, VideoScreenCollectionListActivity.class);
				// Passes overflowIndex under the "minutesNeeded" key and the path of the video now
				// syncing, so the list screen can tell which pending items fit the quota.
				launchIntent.putExtra("minutesNeeded", overflowIndex);
				launchIntent.putExtra("currentSyncPath", currentSyncPath);
				startActivityWithSlideLeftAnimation(launchIntent);		
			}			
		});
		
		tooLongContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same guard as above: no list until a non-empty collection has been built.
				if (tooLongCount == 0 || tooLongCollection == null) {
					return;
				}	
				
				ShoeboxData.setCurrentCollection(tooLongCollection);
				Intent launchIntent = new Intent(VideoScreenActivity.this, VideoScreenCollectionListActivity.class);
				startActivityWithSlideLeftAnimation(launchIntent);		
			}			
		});
		
		failedContainer.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) {
				if (failedCount == 0 || failedCollection == null) {
					return;
				}	
				
				ShoeboxData.setCurrentCollection(failedCollection);
				Intent launchIntent = new Intent(VideoScreenActivity.this, VideoScreenCollectionListActivity.class);
				startActivityWithSlideLeftAnimation(launchIntent);		
			}			
		});
		
		TouchFeedback.setOnClickWithFeedback(buyTimeButton, R.color.button_green_background, new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent launchIntent = new Intent(VideoScreenActivity.this, VideoTimePurchaseActivity.class);
				startActivityWithSlideLeftAnimation(launchIntent);		
			}
		});
		
		// Runs after grid scrolls: it updates the date-range title and records the first visible
		// position for restoring after rotation.
		scrollRunnable = new TaggedRunnable() {
			@Override
			public void run() {
				int startIndex = photoGrid.getFirstVisiblePosition();
				int endIndex = photoGrid.getLastVisiblePosition();
				updateTitleForRange(startIndex, endIndex);
				firstVisiblePosition = startIndex;
			}
		};

		// A long press starts multi-selection on the pressed item, except when the screen was
		// opened to pick photos or for a messenger request.
		longPressRunnable = new TaggedRunnable() {
			@Override
			public void run() {
				if (isSelectPhotoRequest() || isFacebookMessengerRequest()) {
					return;
				}
				
				// The grid sets tag to the pressed item's photo key; without a key there is
				// nothing to select.
				String photoKey = tag;
				if (photoKey == null) {
					return;
				}
				
				selectionActive = true;
				selectionController.reselect(photoGrid, photoKey);
			}
		};
		
		// Status replies arrive through this Messenger on the main looper, so handleMessage can
		// touch views directly.
		syncHandler = new SyncStatusHandler(Looper.getMainLooper());
		Messenger messenger = new Messenger(syncHandler);
		syncConnection = ShoeboxSyncService.bindWithReplyTo(this, messenger);		
		// Status is requested 750 ms later on the main thread; the null check skips the request
		// once onDestroy has cleared syncHandler.
		statusTitle.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (syncHandler != null) {
					ShoeboxSyncService.requestStatus(syncConnection);
				}
			}
		}, 750);
	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (!resumed) {
			// Posted so the grid is built only after videosView has been laid out and reports its
			// real width and height.
			videosView.post(new Runnable() {
				@Override
				public void run() {
					titleHeight = AppUtils.getDimensionPx(VideoScreenActivity.this, R.dimen.videoscreen_details_title_height);
					if (videos == null) {
						// A missing subscription gives -1, and any limit of zero or less falls
						// back to 1000000, so the set is never created with an empty total.
						UserQuota sub = ShoeboxData.getSubscriptionInfo();
						int uploadLimit = sub != null ? sub.uploadLimit : -1;
						uploadLimit = uploadLimit > 0 ? uploadLimit : 1000000;
						Resources res = getResources();
						String videoCollectionTitle = res.getString(R.string.activity_title_videos);
						
						String collectionId = CollectionIds.VIDEO_COLLECTION_ID;

						List<NameValuePair> parameters = new LinkedList<NameValuePair>();
						// The set is built from a query with type=video, dates are formatted as
						// month and year, and thumbnails for the first 200 items are prefetched.
						parameters.add(new BasicNameValuePair("type", "video"));				
						videos = ShoeboxData.newPhotoSet(collectionId, videoCollectionTitle, null, "%B %Y", parameters, uploadLimit);
						videos.setSource(thumbnailLoader);
						
						thumbnailLoader.enqueuePrefetch(videos, 0, 200, true);
					}

					int gridWidth = videosView.getWidth();
					int gridHeight = videosView.getHeight();

					PhotoSet photos = videos;
					boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
					// Column count, minimum rows and spacing come from resources chosen by
					// orientation, with tablet values replacing phone values.
					int initialCols = AppUtils.getInteger(VideoScreenActivity.this,
							portrait ? R.integer.timelinescreen_timeline_num_columns : R.integer.timelinescreen_timeline_num_columns_landscape);
					int minRows = AppUtils.getInteger(VideoScreenActivity.this,
							portrait ? R.integer.timelinescreen_timeline_num_rows : R.integer.timelinescreen_timeline_num_rows_landscape);
					int cellMargin = AppUtils.getInteger(VideoScreenActivity.this, R.integer.timelinescreen_cell_spacing);
					
					if (AppUtils.isTablet(VideoScreenActivity.this)) {
						initialCols = AppUtils.getInteger(VideoScreenActivity.this,
								portrait ? R.integer.tablet_timelinescreen_timeline_num_columns : R.integer.tablet_timelinescreen_timeline_num_columns_landscape);
						minRows = AppUtils.getInteger(VideoScreenActivity.this,
								portrait ? R.integer.tablet_timelinescreen_timeline_num_rows : R.integer.tablet_timelinescreen_timeline_num_rows_landscape);
						cellMargin = AppUtils.getInteger(VideoScreenActivity.this, R.integer.tablet_timelinescreen_cell_spacing);
					}
					// Integer division: for example, a 1080-pixel-wide grid with 4 columns gives
					// 270-pixel cells, and any remainder is dropped.
					int cellWidth = gridWidth / initialCols;
					
					photoGrid = new PhotoCollectionLayout(VideoScreenActivity.this, thumbnailLoader, photos, thumbnailCache, 
							null, null, cellWidth, gridWidth, gridHeight, minRows, initialCols, cellMargin) {	
						
						@Override
						public boolean isSelectable() {
							return true;
						}
						
						@Override
						public void onItemClicked(int index) {
							// Click handling goes in this order: a single-pick request returns the
							// key and closes; selection mode or a multi-pick request toggles the
							// item; otherwise the item opens in the full-screen viewer.
							String photoKey = videos.getPhotoKey(index);
							if (photoKey == null) {
								return;
							}
							
							if (isSelectSinglePhotoRequest()) {
								ShoeboxData.setSelectedPhotoKey(photoKey);
								finish();
								return;
							}
							
							// While selecting, the title shows the selected count; when the toggle
							// ends selection mode, it goes back to the date range.
							if (selectionController.selecting || isSelectMultiPhotoRequest()) {
								selectionController.toggleSelection(photoGrid, photoKey);
								if (!selectionController.selecting) {
									updateVisibleRange();
								} else {
									photoGrid.post(new Runnable() {
										@Override
										public void run() {
											Resources res = VideoScreenActivity.this.getResources();
											String newTitle = res.getString(R.string.galleryscreen_select_photos_empty);
											int selectedCount = selectionController.selectedCount();		
											if (selectedCount > 0) {
												newTitle = res.getString(R.string.galleryscreen_selected_photos, selectedCount);
											}		
											setActionBarTitle(newTitle);		
										}
									});
								}
								
								return;
							}
							
							Context context = VideoScreenActivity.this;
							// The viewer receives the collection and position through ShoeboxData,
							// plus initialIndex in the intent.
							ShoeboxData.setLastPosition(index);
							ShoeboxData.setCurrentCollection(videos);
							Intent singlePhotoIntent = new Intent(context, SinglePhotoScreenActivity.class);
							AppUtils.setAnalyticsName(singlePhotoIntent, "Sharing-Videos");
							
							// The tiny version is queued ahead of time when it is not cached, so
							// the viewer has a small image to start with.
							if (photoKey != null && !thumbnailLoader.hasPhoto(photoKey, PhotoSize.TINY)) {
								thumbnailLoader.enqueuePhoto(videos, photoKey, PhotoSize.TINY, true);
							}
							
							// Orientation is recorded now so that a rotation while the viewer is
							// open is detected in onResume.
							orientation = VideoScreenActivity.this.getResources().getConfiguration().orientation;
							Bundle bundle = new Bundle();
							bundle.putInt("initialIndex", index);
							singlePhotoIntent.putExtras(bundle);
							startActivityWithNoAnimation(singlePhotoIntent);
						}
					};
					
					photoGrid.setPhotoGridViewSelector(selectionController);
					photoGrid.setTag(R.id.tag_analytics_category, "Videos");
					photoGrid.setTag(R.id.tag_analytics_action, "Tapped On Video");
					
					photoGrid.setGridSize(gridWidth, gridHeight);
					photoGrid.setCustomScrollRunnable(scrollRunnable);
					photoGrid.setCustomLongPressRunnable(longPressRunnable);
					photoGrid.setClickSelectionEnabled(false);
					photoGrid.setOnlyLoadInitialData(false);

					// Removes any earlier grid so that the container holds only this one.
					gridContainer.removeAllViews();
					gridContainer.addView(photoGrid);

					// Scrolls to the top and refreshes the grid, then positions the collapsed
					// panel and loads status, which reveals the grid or the empty view.
					photoGrid.scrollToPosition(0);
					photoGrid.gridView.refreshGrid();
					layoutDetails();

					refreshStatus();
				}
			});			
			resumed = true;		
		} else {
			if (photoGrid != null) {
				// Later resumes drop any selection left from before the pause.
				photoGrid.resetSelection();
			}
				
			if (videos != null && videos.hasPhotos()) {
				// When the item last viewed elsewhere (ShoeboxData's selected index) is
				// off-screen, the grid scrolls back to it.
				int selectedPhotoIndex = ShoeboxData.getSelectedIndex();
				int firstPhotoIndex = photoGrid.getFirstVisiblePosition();
				int lastPhotoIndex = photoGrid.getLastVisiblePosition();
				boolean visible = true;
				if (selectedPhotoIndex == -1) {
					visible = false;
				} else if (selectedPhotoIndex >= firstPhotoIndex && selectedPhotoIndex <= lastPhotoIndex) {
					visible = true;
				} else {
					visible = false;
				}
				
				if (!visible) {
					// The target is half a screen above the item so it lands near the middle: with
					// items 10 to 29 visible and item 50 selected, the half is 10 and the scroll
					// goes to 40; the result is clamped at 0.
					int numThumbnails = (lastPhotoIndex - firstPhotoIndex + 1) / 2;
					numThumbnails = Math.max(0, selectedPhotoIndex - numThumbnails);
					final int target = numThumbnails;
					photoGrid.post(new Runnable() {
						@Override
						public void run() {
							photoGrid.scrollToPosition(target);
						}
					});
				}
			}
			
			// Picks up a rotation that happened while another screen was in front.
			int newOrientation = getResources().getConfiguration().orientation;
			if (orientation != newOrientation) {
				orientation = newOrientation;
				photoGrid.invalidate();
				if (detailsExpanded) {
					layoutDetails();
				}
			}
			
			refreshStatus();
		}
	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		int newOrientation = newConfig.orientation;
		// Only a change of orientation matters here; other configuration changes are ignored.
		if (newOrientation == orientation) {
			return;
		}
		
		orientation = newOrientation;

		// Restores the first visible item recorded by scrollRunnable, then applies the column
		// limit for the new orientation.
		photoGrid.scrollToPosition(firstVisiblePosition);

		boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        int maxColumnCount = AppUtils.getInteger(this, isPortrait ? R.integer.timelinescreen_timeline_num_columns : R.integer.timelinescreen_timeline_num_columns_landscape);
        
        if (AppUtils.isTablet(this)) {
            maxColumnCount = AppUtils.getInteger(this, isPortrait ? R.integer.tablet_timelinescreen_timeline_num_columns : R.integer.tablet_timelinescreen_timeline_num_columns_landscape);
        }
        
        photoGrid.setMaxCols(maxColumnCount);            
        
        // After 240 ms, the collapsed panel is repositioned from videosView's current height; an
        // expanded panel is left alone.
        videosView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!detailsExpanded) {
					layoutDetails();
				}
			}
        }, 240);
	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (tracker != null) {
			tracker = null;
		}

		if (thumbnailLoader != null) {
			// Unregisters from the caches, cancels queued thumbnail loads, and releases the grid
			// only if it has not been released already.
			thumbnailLoader.removeListener(this);
		}

		if (statusManager != null) {
			statusManager.removeListener(this);
		}

		if (thumbnailCache != null) {
			thumbnailCache.cancelPendingRequests();
			thumbnailCache = null;
		}
		
		if (photoGrid != null) {
			if (!photoGrid.gridView.released) {
				photoGrid.releaseGrid();
			}
		}
		
		if (syncConnection != null) {
			// Asks the service to stop before unbinding, then drops the connection so the delayed
			// status request cannot use it.
			ShoeboxSyncService.requestStop(syncConnection);
			unbindService(syncConnection);
			syncConnection = null;
		}
		
		if (syncHandler != null) {
			// Marks the handler as released and removes queued status messages, so no update
			// reaches views being torn down.
			syncHandler.released = true;
			syncHandler.removeMessages(4);
			syncHandler = null;
		}
		
		// Each sub-collection is detached from the photo cache and cleared before its reference is
		// dropped.
		if (backedUpCollection != null) {
			backedUpCollection.setSource(null);
			backedUpCollection.clear();
			backedUpCollection = null;
		}
		
		if (readyCollection != null) {
			readyCollection.setSource(null);
			readyCollection.clear();
			readyCollection = null;
		}
		
		if (tooLongCollection != null) {
			tooLongCollection.setSource(null);
			tooLongCollection.clear();
			tooLongCollection = null;
		}
		
		if (failedCollection != null) {
			failedCollection.setSource(null);
			failedCollection.clear();
			failedCollection = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back first collapses the details panel, then ends selection mode, and only then leaves
		// the screen.
		if (detailsExpanded) {
			toggleDetails();
		} else if (selectionController.selecting) {
			selectionController.endSelection(photoGrid);
		} else {
			super.onBackPressed();
		}
	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the selection controller, which handles the return from a share
		// screen.
		selectionController.onShareResult(photoGrid, requestCode, resultCode);
	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_video, menu);

		// Sets the toolbar behavior per item: share shows if there is room, done buttons always
		// show, and the selection actions stay in the overflow.
		int count = menu.size();
		for (int index = 0; index < count; index++) {
			final MenuItem menuItem = menu.getItem(index);
			int id = menuItem.getItemId();
			if (id == R.id.menu_gallery_share) {
				menuItem.setIcon(R.drawable.ic_share_dark);
				MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
			}

			if (id == R.id.menu_done_select || id == R.id.menu_done_share) {
				MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			}

			if (id == R.id.menu_select_all || id == R.id.menu_cancel || id == R.id.menu_clear || id == R.id.menu_multi_delete) {
				MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
			}
		}

		// Saved so that VideoGridCallbacks can rebuild this menu when selection starts.
		optionsMenu = menu;
		return true;
	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);

		// Both flags are false while selectionController is still null.
		boolean selecting = selectionController != null && selectionController.selecting;
		boolean haveSelection = selectionController != null && selectionController.selectedCount() > 0;
		boolean forSelecting = isSelectPhotoRequest() || isFacebookMessengerRequest();

		MenuItem menuItemShare = menu.findItem(R.id.menu_gallery_share);
		MenuItem menuItemSelectAll = menu.findItem(R.id.menu_select_all);
		MenuItem menuItemCancel = menu.findItem(R.id.menu_cancel);
		MenuItem menuItemClear = menu.findItem(R.id.menu_clear);
		MenuItem menuItemDoneShare = menu.findItem(R.id.menu_done_share);
		MenuItem menuItemMultiDelete = menu.findItem(R.id.menu_multi_delete);

		// Share appears only outside selection and pick modes, and only for video beta users; the
		// selection actions appear only inside selection mode. For example, selecting with nothing
		// chosen shows select all, cancel and done, but not clear.
		menuItemShare.setVisible(!selecting && !forSelecting && AppUtils.isVideoBeta(this));		
		menuItemSelectAll.setVisible(selecting && !forSelecting);
		menuItemCancel.setVisible(selecting && !forSelecting);
		menuItemClear.setVisible(selecting && !forSelecting && haveSelection);
		menuItemDoneShare.setVisible(selecting && !forSelecting);
		// Delete appears only after selection has been started by a long press.
		menuItemMultiDelete.setVisible(selecting && !forSelecting && selectionActive);

		return ret;
	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		// Each menu item maps to one selection controller call; select all adds every key in the
		// video set.
		if (id == R.id.menu_gallery_share) {
			selectionController.startSelection(photoGrid);
			handled = true;
		} else if (id == R.id.menu_select_all) {
			selectionController.addKeys(photoGrid, videos.getPhotoKeys());
			handled = true;
		} else if (id == R.id.menu_cancel) {
			selectionController.endSelection(photoGrid);
			handled = true;
		} else if (id == R.id.menu_clear) {
			selectionController.restartSelection(photoGrid);
			handled = true;
		} else if (id == R.id.menu_multi_delete) {
			selectionController.deleteSelection(photoGrid, thumbnailLoader);
			handled = true;
		} else if (id == R.id.menu_done_share) {
			// The event is recorded with the analytics helper and the data manager before the
			// share screen opens.
			sendAnalyticsEvent("Sharing-Videos", "share-view-launched", "quick share gallery");
			statusManager.trackEvent("sharing:opened:quick-share-gallery:android");
			selectionController.shareSelection(this, photoGrid, "Sharing-Videos");
			handled = true;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#displayCurrentChromecastPhoto(boolean)
	 */
	@Override
	public void displayCurrentChromecastPhoto(boolean showController) {
		super.displayCurrentChromecastPhoto(showController);	
		// Refreshes grid labels while a Chromecast photo is active, and again on disconnect.
		if (getActiveChromecastPhotoKey() != null) {
			photoGrid.refreshLabels();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onChromecastDeviceDisconnected()
	 */
	@Override
	public void onChromecastDeviceDisconnected() {
		super.onChromecastDeviceDisconnected();
		photoGrid.refreshLabels();
	}
	
	/* (non-Javadoc)
	 * @see com.milelix.shoebox.ShoeboxBaseActivity#onUserInfoUpdate(com.milelix.shoebox.cache.UserQuota)
	 */
	@Override
	public void onUserInfoUpdate(final UserQuota quota) {
		super.onUserInfoUpdate(quota);
		// Before the first resume nothing has been set up, so quota updates are ignored;
		// afterwards they rebuild the counts and the panel.
		if (resumed) {
			refreshCollections(quota);
		}
	}

	final void updateVisibleRange() {
		int startIndex = photoGrid.getFirstVisiblePosition();
		int endIndex = photoGrid.getLastVisiblePosition();
		updateTitleForRange(startIndex, endIndex);
	}

	private void updateTitleForRange(int startIndex, int endIndex) {	
		// The title shows the selection count while selecting, and no range exists before the
		// video set is created.
		if (selectionController.selecting || videos == null) {
			return;
		}

		String firstPhotoKey = videos.getPhotoKey(startIndex);
		String lastPhotoKey = videos.getPhotoKey(endIndex);
		MediaItem firstPhoto = firstPhotoKey != null ? thumbnailLoader.getPhoto(firstPhotoKey) : null;
		MediaItem lastPhoto = lastPhotoKey != null ? thumbnailLoader.getPhoto(lastPhotoKey) : null;			
		String firstDate = null;
		String lastDate = null;

		if (firstPhoto != null) {
			// Item timestamps are in seconds and are converted to milliseconds for the set's date
			// formatter.
			long milliseconds = firstPhoto.timestamp * 1000L;
			firstDate = videos.formatDate(milliseconds);
		}

		if (lastPhoto != null) {
			long milliseconds = lastPhoto.timestamp * 1000L;
			lastDate = videos.formatDate(milliseconds);
		}
		
		String newTitle = buildTitle(firstDate, lastDate);
		setActionBarTitle(newTitle);

		// Retry until the dates of both ends are known
		if (tracker != null && (firstDate == null || lastDate == null)) {
			photoGrid.removeCallbacks(scrollRunnable);
			photoGrid.postDelayed(scrollRunnable, 950);
		}
	}
	
	private void layoutDetails() {
		// Positions only the collapsed panel; the expanded layout is set by the toggleDetails
		// animation.
		if (detailsExpanded) {
			return;
		}
		
		int height = videosView.getHeight();
		// Only the title strip shows at the bottom: for example, a height of 1600 with a
		// titleHeight of 120 gives a top margin of 1480.
		int containerTopMargin = height - titleHeight;		
		int backgroundColor = AppUtils.getColor(this, R.color.videoscreen_details_background_collapsed);
		
		setDetailsTopMargin(containerTopMargin);
		
		// The panel shows only for video beta users who have videos.
		boolean fullyEnabled = AppUtils.isVideoBeta(this) && hasVideos;
		int visibility = fullyEnabled ? View.VISIBLE : View.GONE;
		if (detailsContainer.getVisibility() != visibility) {
			detailsContainer.setVisibility(visibility);
		}
		
		detailsContainer.setBackgroundColor(backgroundColor);
		// Redraws the status text with the last sync status, so it matches the new layout.
		if (syncHandler != null) {
			syncHandler.notifyStatusChanged();
		}
	}

	private void refreshStatus() {
		// Uses the cached quota when available; otherwise it only asks DataManager to refresh user
		// info.
		UserQuota sub = ShoeboxData.getSubscriptionInfo();
		if (sub != null) {
			refreshCollections(sub);
		} else {
			statusManager.refreshUserInfo(true);
		}
	}
		
	private void updateStatusPanel(int statusCode, String statusTitle, String statusMessage) {
		// The title and message passed in are defaults; the quota checks below can replace them.
		String defaultTitle = statusTitle;
		String defaultMessage = statusMessage;
		
		UserQuota sub = ShoeboxData.getSubscriptionInfo();
		if (sub == null) {
			return;
		}

		// The backed-up figure shown is sub.uploadLimit, held in a local variable that shadows the
		// field with the same name.
		int backedUpCount = sub.uploadLimit;
		int backedUpLabelRes = backedUpCount != 1 ? R.string.videoscreen_status_label_backed_up : R.string.videoscreen_status_label_backed_up_singular;
		this.backedUpCountText.setText(String.valueOf(backedUpCount));
		this.backedUpLabel.setText(backedUpLabelRes);
		
		int notBackedUpCount = this.notBackedUpCount;
		int notBackedupLabelRes = notBackedUpCount != 1 ? R.string.videoscreen_status_label_not_backed_up : R.string.videoscreen_status_label_not_backed_up_singular;
		int notBackedUpVisibility = View.VISIBLE;
		// A row with a count of zero or less is hidden, and a count of exactly 1 uses the singular
		// label.
		if (notBackedUpCount <= 0) {
			notBackedUpVisibility = View.GONE;
		}
		this.notBackedUpCountText.setText(String.valueOf(notBackedUpCount));
		this.notBackedUpLabel.setText(notBackedupLabelRes);
		if (this.notBackedUpContainer.getVisibility() != notBackedUpVisibility) {
			this.notBackedUpContainer.setVisibility(notBackedUpVisibility);
		}
		
		int tooLongCount = this.tooLongCount;
		int tooLongLabelRes = tooLongCount != 1 ? R.string.videoscreen_status_label_too_long : R.string.videoscreen_status_label_too_long_singular;
		int tooLongVisibility = View.VISIBLE;
		if (tooLongCount <= 0) {
			tooLongVisibility = View.GONE;
		}
		this.tooLongCountText.setText(String.valueOf(tooLongCount));
		this.tooLongLabel.setText(tooLongLabelRes);
		if (this.tooLongContainer.getVisibility() != tooLongVisibility) {
			this.tooLongContainer.setVisibility(tooLongVisibility);
		}
		
		int failedCount = this.failedCount;
		int failedLabelRes = failedCount != 1 ? R.string.videoscreen_status_label_failed_backup : R.string.videoscreen_status_label_failed_backup_singular;
		int failedVisibility = View.VISIBLE;
		if (failedCount <= 0) {
			failedVisibility = View.GONE;
		}
		this.failedBackupText.setText(String.valueOf(failedCount));
		this.failedBackupLabel.setText(failedLabelRes);
		if (this.failedContainer.getVisibility() != failedVisibility) {
			this.failedContainer.setVisibility(failedVisibility);
		}
		
		int timeUsed = sub.quotaUsed;
		// Time used is rounded up to whole minutes: 61 s gives 2, 120 s gives 2, and 0 s gives 0.
		int timeUsedInMinutes = (timeUsed / 60) + (timeUsed % 60 > 0 ? 1 : 0);
		int timeUsedLabelRes = timeUsedInMinutes != 1 ? R.string.videoscreen_status_label_time_used : R.string.videoscreen_status_label_time_used_singular;
		this.timeUsedLabel.setText(timeUsedLabelRes);
		this.timeUsedText.setText(String.valueOf(timeUsedInMinutes));
		
		int remainingSeconds = sub.getRemainingQuota();	
		// Time left is rounded down, so 119 s shows as 1 minute.
		int remainingMinutes = remainingSeconds / 60;
		int timeLeftLabelRes = remainingMinutes != 1 ? R.string.videoscreen_status_label_time_left : R.string.videoscreen_status_label_time_left_singular;
		this.timeLeftLabel.setText(timeLeftLabelRes);
		this.timeLeftText.setText(String.valueOf(remainingMinutes));		
		
		int statusTitleColor = R.color.videoscreen_details_minutes_left_critical;
		int statusIconColor = R.color.videoscreen_details_icon_error;
		
		// The checks run in order: under 60 s left means out of minutes; pending time above
		// remaining time means not enough minutes; remaining seconds below sub.photoCount means
		// running low; otherwise status is normal.
		if (remainingSeconds < 60) {
			defaultTitle = "OUT OF VIDEO MINUTES";
			defaultMessage = "You are out of video minutes.\nPlease buy additional time to ensure new videos are backed up and safe.";
		} else if (pendingSeconds > remainingSeconds) {
			// The minutes reported are the full pending duration rounded up, so a pendingSeconds
			// of 150 reads "You need 3 minutes".
			int missingMinutes = (pendingSeconds / 60) + (pendingSeconds % 60 > 0 ? 1 : 0);
			String videoCount = notBackedUpCount != 1 ? notBackedUpCount + " videos" : "1 video";
			defaultMessage = "You need " + (missingMinutes == 1 ? "1 minute" : missingMinutes + " minutes") + " to backup " + videoCount;
			defaultTitle = "NOT ENOUGH MINUTES";
		} else if (remainingSeconds < sub.photoCount) {
			defaultTitle = "MINUTES RUNNING LOW";
			defaultMessage = "You are running low on video minutes";		
		} else {
			// The "ready for backup" title replaces the default only when sync reports finished
			// and videos are still pending; calls that pass -1 never take this branch.
			if (statusCode == UploadState.DONE_NO_UPDATE.code && notBackedUpCount > 0) {
				String count = notBackedUpCount != 1 ? notBackedUpCount + " videos" : "1 video";
				defaultTitle = count.toUpperCase(Locale.getDefault()) + " READY FOR BACKUP";
				defaultMessage = "Connect to Wi-Fi and start charging your phone to begin backup.";
			}
			statusTitleColor = R.color.videoscreen_details_minutes_left_normal;
			// -1 means no icon in the normal case; too-long or failed videos then turn it into a
			// warning icon.
			statusIconColor = -1;
		}
		
		if (statusIconColor == -1 && (tooLongCount > 0 || failedCount > 0)) {
			statusIconColor = R.color.videoscreen_details_icon_warning;
		}
		
		// A null title keeps the text already shown, while a null message hides the message view.
		if (defaultTitle != null) {
			this.statusTitle.setText(defaultTitle);
		}
		
		int visibility = defaultMessage != null ? View.VISIBLE : View.GONE;
		this.statusMessage.setText(defaultMessage);
		if (this.statusMessage.getVisibility() != visibility) {
			this.statusMessage.setVisibility(visibility);
		}
		
		timeLeftText.setTextColor(AppUtils.getColor(this, statusTitleColor));

		visibility = statusIconColor == -1 ? View.GONE : View.VISIBLE;
		if (statusIconColor != -1) {	
			statusIcon.setText("!");
			statusIcon.setTextColor(AppUtils.getColor(this, statusIconColor));
		}
		
		if (visibility != statusIcon.getVisibility()) {
			statusIcon.setVisibility(visibility);
		}
	}

	// Animates the details panel between its collapsed and expanded states
	private void toggleDetails() {
		// The flag flips before the animation starts, so applyTransformation follows the new
		// direction and onBackPressed sees the new state.
		detailsExpanded = !detailsExpanded;
	
		int expandedBackground = AppUtils.getColor(this, R.color.videoscreen_details_background_expanded);
		int collapsedBackground = AppUtils.getColor(this, R.color.videoscreen_details_background_collapsed);
		// Pulls the alpha byte out of each ARGB color: 0x80000000 gives 128.
		int expandedAlpha = (expandedBackground >> 24) & 0xFF;
		int collapsedAlpha = (collapsedBackground >> 24) & 0xFF;
	
		int height = videosView.getHeight();
		final int startTop = height - titleHeight;
		final int offset = AppUtils.getActionBarSize(this) + AppUtils.getStatusBarHeight(this);
		
		if (detailsExpanded) {
			// Content is shown before an expand begins; a collapse hides it only on the final
			// frame.
			detailsContent.setVisibility(View.VISIBLE);
			syncHandler.notifyStatusChanged();
		}
	
		Animation animation = new Animation() {
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation transformation) {
				// The buy-time button shows only on the final frame of an expand and stays hidden
				// on every other frame.
				if (!detailsExpanded && interpolatedTime == 1) {
					detailsContent.setVisibility(View.GONE);
					buyTimeButton.setVisibility(View.GONE);
				} else if (detailsExpanded && interpolatedTime == 1) {
					buyTimeButton.setVisibility(View.VISIBLE);
				} else {
					buyTimeButton.setVisibility(View.GONE);
				}		
				
				// percent runs from 0 to 100 in the current direction; the top margin moves from
				// startTop toward 0, plus the action bar and status bar offset when expanding. For
				// example, a startTop of 1480 at 50 percent gives 740 before the offset.
				int percent = (int) ((detailsExpanded ? interpolatedTime : 1 - interpolatedTime) * 100);
				int newTop = startTop - (startTop + 0) * percent / 100;
				if (detailsExpanded) {
					newTop += offset;
				} 
				
				setDetailsTopMargin(newTop);
	
				// Fades alpha between the two colors: collapsed 128, expanded 255 and 50 percent
				// give 128 + 63 = 191, applied to the target color's RGB.
				int newAlpha = collapsedAlpha + percent * (expandedAlpha - collapsedAlpha) / 100;	
				int color = detailsExpanded ? expandedBackground : collapsedBackground;	
				color = newAlpha << 24 | (color & 0xFFFFFF);
				
				detailsContainer.setBackgroundColor(color);
			}
	
			@Override
			public boolean willChangeBounds() {
				return true;
			}
			
		};
		animation.setDuration(170);
	
		// Cancels any animation still running so that a quick second tap starts cleanly from the
		// current state.
		detailsContainer.clearAnimation();
		detailsContainer.startAnimation(animation);
	}
	
	private void setDetailsTopMargin(int topMargin) {
		// Unchanged margins skip setLayoutParams and the layout pass it triggers; the container's
		// parameters must be RelativeLayout.LayoutParams.
		if (detailsTopMargin != topMargin) {
			detailsTopMargin = topMargin;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) detailsContainer.getLayoutParams();
			layoutParams.topMargin = topMargin;
			detailsContainer.setLayoutParams(layoutParams);
		}
	}

	private void refreshCollections(final UserQuota quota) {
		// Runs off the main thread; count fields are written here and read by the runnables posted
		// to videosView.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int uploadLimit = quota.uploadLimit;
				// With no video set yet, localTotal equals uploadLimit, so neither resize branch
				// runs on the null set.
				int localTotal = videos != null ? videos.total : uploadLimit;
				final PhotoSet photoList = videos;				
				if (uploadLimit > localTotal) {
					photoList.growTotal(uploadLimit, true);
				} else if (uploadLimit < localTotal) {
					photoList.shrinkTotal(uploadLimit, true);
				}

				// First UI pass uses the counts from the previous run, so the screen leaves its
				// loading state before the slower status query below.
				videosView.post(new Runnable() {

					@Override
					public void run() {
						hasVideos = uploadLimit > 0 || quota.quotaUsed > 0;
						boolean enabled = AppUtils.isVideoBeta(VideoScreenActivity.this);
						boolean fullyEnabled = enabled && hasVideos;
						if (!fullyEnabled) {
							int msgId = R.string.videoscreen_empty_disabled;
							if (enabled) {
								msgId = hasPending ? R.string.videoscreen_empty_pending : R.string.videoscreen_empty_info;
							}
							emptyMessage.setText(msgId);
							
							int btnVisibility = enabled ? View.GONE : View.VISIBLE;
							tryBackupButton.setVisibility(btnVisibility);
						}

						int emptyVisibility = fullyEnabled ? View.GONE : View.VISIBLE;
						if (emptyView.getVisibility() != emptyVisibility) {
							emptyView.setVisibility(emptyVisibility);
						}
						
						if (loadingView.getVisibility() != View.GONE) {
							loadingView.setVisibility(View.GONE);
						}
						
						int gridVisibility = fullyEnabled ? View.VISIBLE : View.GONE;
						if (gridContainer.getVisibility() != gridVisibility) {
							gridContainer.setVisibility(gridVisibility);
						}
						
						layoutDetails();
						updateStatusPanel(-1, null, null);
						
						// Expands the panel once for the "expandVideoInfo" request; clearing the
						// flag first keeps the second pass from toggling it back.
						if (expandOnStart && !detailsExpanded) {
							expandOnStart = false;
							toggleDetails();
						}
					}
				});

				// Groups local videos by upload status; a missing list counts as zero, and
				// blacklisted videos are counted as failed.
				HashMap<String, List<MediaItem>> videoMap = VideoUtils.getVideosByStatus(VideoScreenActivity.this);
				int remainingSeconds = quota.getRemainingQuota();
				
				List<MediaItem> videosUploaded = videoMap.get("videos_uploaded");
				List<MediaItem> videosTooLong = videoMap.get("videos_too_long");
				List<MediaItem> videosFailed = videoMap.get("videos_failed");
				List<MediaItem> videosBlacklisted = videoMap.get("videos_blacklisted");
				List<MediaItem> videosPending = videoMap.get("videos_pending");
				
				backedUpCount = videosUploaded != null ? videosUploaded.size() : 0;
				tooLongCount = videosTooLong != null ? videosTooLong.size() : 0;
				failedCount = videosFailed != null ? videosFailed.size() : 0;
				failedCount += videosBlacklisted != null ? videosBlacklisted.size() : 0;
				notBackedUpCount = videosPending != null ? videosPending.size() : 0;
				
				if (videosPending != null) {
					pendingSeconds = 0;
					overflowIndex = -1;
					// Adds up pending durations and records where they first exceed the quota:
					// with 300 s left and videos of 120, 150 and 90 s, the sums 120, 270 and 360
					// give overflowIndex 2.
					for (int index = 0; index < videosPending.size(); index++) {
						MediaItem video = videosPending.get(index);
						// Microseconds are converted to whole seconds by truncation, so 1.9 s
						// counts as 1.
						pendingSeconds += TimeUnit.SECONDS.convert(video.getDurationMicros(), TimeUnit.MICROSECONDS);
						if (pendingSeconds > remainingSeconds && overflowIndex == -1) {
							overflowIndex = index;
						}
					}
				}
				
				// Any nonzero pending time counts as at least one minute, so 20 s becomes 60.
				pendingSeconds = pendingSeconds > 0 ? Math.max(pendingSeconds, 60) : 0;
				hasPending = (backedUpCount > 0 || notBackedUpCount > 0);
				
				// Second UI pass redraws the panel with the fresh counts.
				videosView.post(new Runnable() {

					@Override
					public void run() {
						
						hasVideos = uploadLimit > 0 || quota.quotaUsed > 0;
						boolean enabled = AppUtils.isVideoBeta(VideoScreenActivity.this);
						boolean fullyEnabled = enabled && hasVideos;
						if (!fullyEnabled) {
							int msgId = R.string.videoscreen_empty_disabled;
							if (enabled) {
								msgId = hasPending ? R.string.videoscreen_empty_pending : R.string.videoscreen_empty_info;
							}
							emptyMessage.setText(msgId);
							
							int btnVisibility = enabled ? View.GONE : View.VISIBLE;
							tryBackupButton.setVisibility(btnVisibility);
						}

						int emptyVisibility = fullyEnabled ? View.GONE : View.VISIBLE;
						if (emptyView.getVisibility() != emptyVisibility) {
							emptyView.setVisibility(emptyVisibility);
						}
						
						if (loadingView.getVisibility() != View.GONE) {
							loadingView.setVisibility(View.GONE);
						}
						
						int gridVisibility = fullyEnabled ? View.VISIBLE : View.GONE;
						if (gridContainer.getVisibility() != gridVisibility) {
							gridContainer.setVisibility(gridVisibility);
						}
						
						layoutDetails();
						updateStatusPanel(-1, null, null);
						
						if (expandOnStart && !detailsExpanded) {
							expandOnStart = false;
							toggleDetails();
						}
					}
				});
				
				// Sub-collections are built only for non-empty groups, after the UI pass; until
				// then the row click handlers see null and do nothing.
				if (backedUpCount > 0) {
					backedUpCollection = createCollection("Videos Backed Up", backedUpCount, false, true, true, true, true);
					backedUpCollection.setSource(thumbnailLoader);
				}
				if (tooLongCount > 0) {
					tooLongCollection = createCollection("Videos Too Long", tooLongCount, true, true, true, true, false);
					tooLongCollection.setSource(thumbnailLoader);
				}
				if (failedCount > 0) {
					failedCollection = createCollection("Backup Failures", failedCount, true, true, false, false, true);
					failedCollection.setSource(thumbnailLoader);
				}
				if (notBackedUpCount > 0) {
					readyCollection = createCollection("Ready For Backup", notBackedUpCount, true, false, true, true, true);
					readyCollection.setSource(thumbnailLoader);
				}
			}
		}).start();
	}

	private void setActionBarTitle(String newTitle) {
		// Null and unchanged titles are ignored, so scroll updates do not repost the same text.
		if (newTitle == null || newTitle.equals(currentTitle)) {
			return;
		}
				
		currentTitle = newTitle;
		// The posted runnable reads currentTitle when it runs, so the latest title wins when
		// several are queued.
		actionBarTitle.post(new Runnable() {
			@Override
			public void run() {
				actionBarTitle.setText(currentTitle);
			}
		});		
	}

	private String buildTitle(String firstDate, String lastDate) {
		String newTitle = null;
		
		// Two different dates give "first - last"; equal dates, or a missing last date, give the
		// first date alone.
		if (firstDate != null && lastDate != null && !firstDate.equals(lastDate)) {
			newTitle = firstDate + " - " + lastDate;
		} else if (firstDate != null) {
			newTitle = firstDate;
		} else {
			// With no first date, the title reads "loading" when online or "not connected" when
			// offline.
			boolean online = AppUtils.isOnline(this);
			Resources res = getResources();
			newTitle = res.getString(online ? R.string.activity_title_content_loading : R.string.activity_title_not_connected);
		}

		return newTitle;
	}

	private PhotoSet createCollection(String collectionName, int total, boolean overlay, boolean labelled, boolean dateLabel, boolean cameraLabels, boolean errorLabels) {
		// The id is the hash of "LocalVideos" plus the name, so each call with the same name
		// produces the same id.
		long salt = ("LocalVideos" + collectionName).hashCode();
		String collectionId = String.valueOf(salt);
		SequentialCollection collection = ShoeboxData.newSequentialCollection(collectionId, collectionName, "%B %Y", total, overlay, labelled, dateLabel, cameraLabels, errorLabels);
		collection.setSource(thumbnailLoader);
		return collection;
	}

}
