/*
 * Full-screen pager over the photo set taken from ShoeboxData, showing one photo or video per page
 * under a toolbar overlay that hides itself, with an optional timed slideshow and menu actions to
 * delete or remove, save, share, show details and set the wallpaper. onCreate wires the pager,
 * adapter, image loader and cache listener and builds the timer runnables. onResume positions the
 * pager once, and every page selection then goes through showPhoto, which binds the image,
 * refreshes the title and info icon, and restarts the slideshow countdown. The slideshow tick and
 * the overlay auto-hide share one single-thread scheduler, and their view work is posted back to
 * views so it runs on the main thread. While a cast session is broadcasting, slideshow scheduling
 * and page changes are handed to the device instead of the local timer, and onDestroy shuts the
 * scheduler down and detaches the adapter and cache listener.
 */
package com.milelix.shoebox.ui.singlephoto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.ShoeboxShareActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.chromecast.player.ChromecastVideoPlayerActivity;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.PlayButtonImageFrame;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.gw.swipeback.SwipeBackLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implements PlayButtonImageFrame.ImageSizeCallback, so frames hand decoded image sizes to
 * onImageSized, which feeds the swipe-back content height. The three inner listener classes at the
 * end handle page changes, taps and swipe-to-close.
 */
public class SinglePhotoScreenActivity
extends ShoeboxBaseActivity
implements PlayButtonImageFrame.ImageSizeCallback
{
    //------------------------------------------------------------
    //  Constants
    //------------------------------------------------------------
    static final String TAG = SinglePhotoScreenActivity.class.getSimpleName();

    //------------------------------------------------------------
    //  Members
    //------------------------------------------------------------
    // Content
    //
    private PhotoSet photoCollection;
    /**
     * The page the activity treats as current. It is assigned only in showPhoto and is read by the
     * slideshow tick, the title, the menus and tap handling.
     */
    int currentIndex;

    // Data
    //
    ShoeboxApiClient photoDownloader;
    private DataManager localStore;

    /**
     * The page to open on the first onResume, taken from the "initialIndex" extra or from the
     * active cast photo. onResume sets it to -1 after use, so later resumes keep the current page.
     */
    private int initialIndex;
    private boolean singlePhotoOnly;
    private boolean autoSlideshow;
    private String sharing;

    /**
     * Set by retryRunnable while a connection retry is under way. While it is true, updateTitle
     * shows the not-connected text for any photo whose FULLSCREEN size is not cached.
     */
    private boolean connectionError;

    // UI
    //
    private SinglePhotoScreenViewPager pager;
    SinglePhotoPagerAdapter adapter;
    TextView titleView;
    private View toolbarOverlay;
    private SwipeBackLayout swipeBackLayout;
    private Menu optionsMenu;

    // Image loading
    //
    private ImageLoader bitmapLoader;

    /**
     * The shared PhotoCache instance. It supplies media items, cached bytes and metadata for the
     * set's keys. The activity registers as its listener in onCreate and removes itself in
     * onDestroy.
     */
    private PhotoCache photoRepository;

    // State
    //
    private boolean overlayHidden;
    /**
     * True from a user drag until the pager returns to idle. Only drags therefore restart the
     * slideshow and auto-hide timers in onPageScrollStateChanged.
     */
    private boolean pageScrolling;

    /**
     * Reset in onPrepareOptionsMenu and set in onOptionsItemSelected. onOptionsMenuClosed restarts
     * the slideshow only when the menu closed with nothing chosen.
     */
    private boolean menuItemSelected;
    /**
     * Records that the next page selection came from a drag, so onPageSelected sends the "Next
     * Photo" analytics view once for each dragged change.
     */
    private boolean nextPhotoPending;

    /**
     * True while a slideshow runs, whether started from the menu, an external toggle or
     * autoSlideshow. scheduleSlideshow does nothing without it, and onPause and onResume release
     * and reacquire the wake lock according to it.
     */
    private boolean slideshowActive;
    /**
     * Screen-bright wake lock that keeps the display on between slideshow advances.
     */
    private PowerManager.WakeLock wakeLock;

    // Slideshow
    //
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * The slideshow tick. It and autoHideRunnable run on the single-thread scheduler field, so at
     * most one of them runs at a time, and their view changes have to be posted back to the main
     * thread.
     */
    private Runnable slideshowAdvance;
    /**
     * The pending slideshow tick. Each scheduleSlideshow replaces it and cancelSlideshow clears
     * it.
     */
    private ScheduledFuture<?> slideshowFuture;

    /**
     * Hides the overlay after a period with no interaction. scheduleAutoHide queues it only while
     * the overlay is visible.
     */
    private Runnable autoHideRunnable;
    private ScheduledFuture<?> autoHideFuture;

    /**
     * The latest pending content-height update. updateContentHeight keeps it so the previous one
     * can be removed before a new one is posted.
     */
    private Runnable contentHeightRunnable;
    /**
     * A check that reposts itself every 4 seconds on titleView's queue while the device stays
     * offline after a connection error.
     */
    private Runnable retryRunnable;

    /**
     * Reused across wallpaper sets. It is allocated once at the wallpaper manager's desired size
     * and recycled in onDestroy, and wallpaperCanvas draws into this same bitmap.
     */
    Bitmap wallpaperBitmap;
    Canvas wallpaperCanvas;

    //------------------------------------------------------------
    //  Methods
    //------------------------------------------------------------
    // Activity Lifecycle
    //
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Applied before the content view is set, so the window starts with the navigation-hiding
        // layout flag on API 21 and above. applyFullscreenFlags adds low profile later, once the
        // overlay hides.
        int uiOptions = systemUiFlags(0);
        View decorView = getWindow().getDecorView();
        decorView.getRootView().setSystemUiVisibility(uiOptions);

        // The set to page through comes from ShoeboxData, not from the intent. Without one there
        // is nothing to show, so the activity finishes before any view or field below is set. This
        // is why onDestroy null-checks each field it touches.
        photoCollection = ShoeboxData.getPreviousSet();
        if (photoCollection == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.view_singlephoto);

        // Actionbar
        //
        toolbarOverlay = findViewById(R.id.toolbarOverlay);

        // The toolbar title starts empty, and updateTitle fills it once a page is shown. Tablets
        // replace the small text size with the tablet dimension just below.
        View tb = AppUtils.createDarkToolbar(this,AppUtils.getStringRes(this,R.string.empty));
        titleView = (TextView) tb.findViewById(R.id.actionbarTitle);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,AppUtils.getDimensionPx(this,R.dimen.actionbar_text_size_small));
        if (AppUtils.isTablet(this))
        {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,AppUtils.getDimensionPx(this,R.dimen.actionbar_text_size_small_tablet));
        }

        // Get bundled parameters
        //
        Intent intent = getIntent();
        // The analytics name carried on the intent. It is reused for the share analytics event and
        // passed on to ShoeboxShareActivity.
        sharing = AppUtils.getAnalyticsName(intent,"Sharing");

        Bundle parameters = intent.getExtras();
        // initialIndex defaults to 0. singlePhotoOnly makes the title show the set title instead
        // of a position count, autoSlideshow starts a slideshow on the first resume, and
        // refreshStory attaches a story loader below. getExtras is dereferenced directly, so the
        // starting intent must carry extras.
        initialIndex = parameters.getInt("initialIndex",0);
        singlePhotoOnly = parameters.getBoolean("singlePhotoOnly",false);
        autoSlideshow = parameters.getBoolean("autoSlideshow",false);
        boolean refreshStory = parameters.getBoolean("refreshStory",false);

        // When opened from a cast view, the page starts at the photo the device is showing, which
        // overrides the extra.
        if (parameters.getBoolean("chromecastView",false))
        {
            initialIndex = getActiveChromecastPhotoIndex();
        }

        // Get reference to the DataManager and PhotoCache singletons
        //
        photoDownloader = new ShoeboxApiClient(this);
        localStore = DataManager.getInstance(this);
        photoRepository = PhotoCache.getInstance(this);

        // Drain any pending metadata requests
        //
        PhotoCache.MetadataThread metadataThread = photoRepository.metadataThread;
        // Holds the metadata thread's monitor while its starts, ends and requests collections are
        // emptied, so all three are cleared together. This drops any metadata requests already
        // queued when this screen opens, and the thumbnail queue is emptied next.
        synchronized (metadataThread)
        {
            metadataThread.starts.clear();
            metadataThread.ends.clear();
            metadataThread.requests.clear();
        }

        photoRepository.clearThumbnailQueue();

        // Make sure we hear about relevant updates to our working set,
        //
        photoRepository.addListener(this);
        // The set reads keys and items through the same cache the activity has just registered
        // with as a listener. That registration is undone in onDestroy.
        photoCollection.setSource(photoRepository);

        // Swipe back to exit view
        //
        swipeBackLayout = (SwipeBackLayout) findViewById(R.id.swipeBackLayout);
        swipeBackLayout.setDirectionMode(12);
        swipeBackLayout.getBackground().setAlpha(0xFF);
        // The swipe layout's background is made fully opaque. SwipeListener hides the overlay when
        // its first method runs and finishes the activity when its second method receives true.
        swipeBackLayout.setSwipeBackListener(new SwipeListener());

        // Main view
        //
        pager = (SinglePhotoScreenViewPager) findViewById(R.id.galleryview);

        // The adapter gets this activity, the pager, the set, the cache and the start index.
        // bitmapLoader is then used by bindImageView, and its pending requests are cancelled in
        // onDestroy.
        adapter = new SinglePhotoPagerAdapter(this,pager,photoCollection,photoRepository,initialIndex);
        bitmapLoader = new ImageLoader(Looper.getMainLooper(),photoRepository);

        pager.setOnPageChangeListener(new PageChangeListener());
        pager.setGestureListener(new GestureListener());
        pager.setAdapter(adapter);
        // The pager keeps PRELOAD_RANGE pages alive on each side of the current one.
        // getImageViewAt can only find pages inside that range.
        pager.setOffscreenPageLimit(SinglePhotoPagerAdapter.PRELOAD_RANGE);

        // Reload the story content
        //
        if (refreshStory)
        {
            // The loader is a lifecycle observer, so it follows the activity's lifecycle events
            // without explicit calls from this class.
            SinglePhotoStoryLoader storyLoader = new SinglePhotoStoryLoader(photoCollection,pager,localStore,adapter);
            getLifecycle().addObserver(storyLoader);
        }

        // Initialize runnables
        //
        autoHideRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the scheduler thread. hideOverlay posts the actual view changes to
                // titleView, so the main thread performs them.
                if (autoHideFuture != null)
                {
                    autoHideFuture.cancel(true);
                }

                hideOverlay();
            }
        };

        slideshowAdvance = new Runnable()
        {
            @Override
            public void run()
            {
                if (slideshowFuture != null)
                {
                    slideshowFuture.cancel(true);
                }

                // A zoomed page is not advanced. The tick re-arms itself 7 seconds later through
                // scheduleSlideshow and keeps checking until the zoom is gone.
                if (pager.isCurrentPageZoomed())
                {
                    scheduleSlideshow();
                    return;
                }

                // Don't advance until the current photo is cached
                //
                int index = currentIndex;
                String photoKey = photoCollection.getPhotoKey(index);
                if (photoKey == null || !photoRepository.hasPhoto(photoKey,PhotoSize.FULLSCREEN))
                {
                    // This return schedules no further tick. The chain starts again from the next
                    // showPhoto, overlay hide, drag or menu close.
                    return;
                }

                if (adapter == null)
                {
                    return;
                }

                // Wraps to the first page after the last. With total 10 and currentIndex 9,
                // nextIndex 10 is not below 10, so page 0 is shown. setCurrentItem is posted
                // because this runs off the main thread. The resulting onPageSelected calls
                // showPhoto, which schedules the next tick, so the slideshow runs as a chain of
                // one-shot tasks.
                final int nextIndex = currentIndex + 1;
                if (nextIndex < adapter.photoList.total)
                {
                    pager.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pager.setCurrentItem(nextIndex,true);
                        }
                    });
                }
                else
                {
                    pager.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            pager.setCurrentItem(0,true);
                        }
                    });
                }
            }
        };
        // This first tick fires after 15 seconds and later ones after 7. It does not check
        // slideshowActive. showPhoto, which the first onResume calls when initialIndex is not -1,
        // cancels it through cancelSlideshow.
        slideshowFuture = scheduler.schedule(slideshowAdvance,15,TimeUnit.SECONDS);
        scheduleAutoHide();

        // Screen wake lock
        //
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Created unheld. startSlideshow and onResume acquire it, and stopSlideshow and onPause
        // release it.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                TAG);

        retryRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is set and the title refreshed first, so the not-connected text shows
                // while waiting. Once online, the flag clears, the title is redrawn and the
                // adapter is asked to refresh its pages.
                connectionError = true;
                updateTitle();

                if (AppUtils.isOnline(SinglePhotoScreenActivity.this))
                {
                    connectionError = false;
                    if (adapter != null)
                    {
                        updateTitle();
                        adapter.scheduleUpdate();
                    }
                }
                else
                {
                    // Still offline, so check again in 4 seconds. onConnectionError removes any
                    // queued copy before posting, so one chain runs at a time, and onDestroy
                    // removes it.
                    titleView.postDelayed(this,4000);
                }
            }
        };
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (adapter != null)
        {
            // The adapter's paused flag follows the activity's resumed state, and onResume clears
            // it again.
            adapter.paused = true;
        }

        // The wake lock is held only for a slideshow. It is released while paused and reacquired
        // in onResume if slideshowActive is still set.
        if (slideshowActive)
        {
            wakeLock.release();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (adapter != null)
        {
            adapter.paused = false;
        }

        // -1 marks that the initial positioning is done, so this block runs on the first resume
        // only.
        if (initialIndex != -1)
        {
            // Pushes the set and starting index to the cast session, so its remote control matches
            // the page shown here.
            if (isChromecastSupported())
            {
                setChromecastPhotoCollection(photoCollection);
                setChromecastPhotoIndex(initialIndex);
                updateChromecastRemoteControl();
            }

            // Pause a running Chromecast slideshow and start the slideshow here instead
            //
            if (isChromecastSupported() && isChromecastSlideshowPlaying())
            {
                // A slideshow already running on the cast device is paused there and restarted
                // locally by forcing autoSlideshow.
                autoSlideshow = true;
                super.requestChromecastSlideshowPause();
            }

            showPhoto(initialIndex);
            initialIndex = -1;

            if (autoSlideshow)
            {
                // Posted to run after the current main-thread work. slideshowActive is still false
                // when the check below runs, so in this path only startSlideshow acquires the wake
                // lock.
                pager.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        slideshowActive = true;
                        startSlideshow();
                    }
                });
            }
        }

        if (slideshowActive)
        {
            wakeLock.acquire();
        }

        if (overlayHidden)
        {
            // Reapplies the low-profile flags when resuming with the overlay hidden.
            applyFullscreenFlags();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (photoRepository != null)
        {
            // Empties every cache the repository holds, then schedules an adapter update so the
            // pages refresh against the emptied caches.
            photoRepository.clearAllCaches();
        }

        if (adapter != null)
        {
            adapter.scheduleUpdate();
        }
    }

    @Override
    public void onConnectionError(int reason)
    {
        // Only reason codes 0, 2 and 3 start the retry loop. Any other code returns without doing
        // anything.
        switch (reason)
        {
            case 0:
            case 2:
            case 3:
            {
                break;
            }

            default:
            {
                return;
            }
        }

        // Removing first keeps a single retry pending, even when errors arrive in quick
        // succession.
        titleView.removeCallbacks(retryRunnable);
        titleView.postDelayed(retryRunnable,4000);
    }

    @Override
    public void onAuthenticationError()
    {
        // Both this and the upgrade-required error close the screen directly.
        finish();
    }

    @Override
    public void onUpgradeRequiredError()
    {
        finish();
    }

    @Override
    public void onCacheReady()
    {
        // Refreshes pages only when the cache reports ready while the device is offline and the
        // adapter still exists.
        if (AppUtils.isOnline(this) || (adapter == null))
        {
            return;
        }

        adapter.scheduleUpdate();
    }

    @Override
    public boolean isChromecastSlideshowAllowed()
    {
        // A zoomed page blocks a cast slideshow, just as it holds back the local tick.
        return !pager.isCurrentPageZoomed();
    }

    @Override
    public void castCurrentPhotoToChromecast()
    {
        PlayButtonImageFrame imageFrame = getImageViewAt(currentIndex);
        if (imageFrame != null)
        {
            // The current page's zoom is reset first, so the local view is unzoomed when its photo
            // goes to the cast device.
            imageFrame.image.resetZoom();
        }

        super.castCurrentPhotoToChromecast();
    }

    public final void bindImageView(int index, String sourceKey, PlayButtonImageFrame imageFrame)
    {
        // Needs a loader, a key and a frame, or nothing is bound. Videos show the play button and
        // cannot zoom. Photos can zoom only once their FULLSCREEN size is cached.
        if (bitmapLoader != null && sourceKey != null && imageFrame != null)
        {
            boolean video = isVideoAt(index);
            if (video)
            {
                imageFrame.playButtonVisible = true;
                imageFrame.setZoomEnabled(false);
            }
            else
            {
                imageFrame.playButtonVisible = false;
                imageFrame.setZoomEnabled(photoRepository.hasPhoto(sourceKey,PhotoSize.FULLSCREEN));
            }

            // The last argument is false only while casting is supported and the device is ready
            // to cast, and true otherwise.
            AppUtils.loadFullscreenPhoto(
                    sourceKey,
                    imageFrame.getImageView(),
                    bitmapLoader,
                    !(isChromecastSupported() && isChromecastReadyToCast())
            );
        }
    }

    public final PlayButtonImageFrame getImageViewAt(int index)
    {
        View photoView = null;
        if (pager != null)
        {
            // Pages are looked up by a tag equal to their index, boxed as an Integer. A page
            // outside the pager's kept range, or a view that is not a PlayButtonImageFrame, gives
            // null.
            photoView = pager.findViewWithTag(index);
        }

        if (photoView instanceof PlayButtonImageFrame)
        {
            PlayButtonImageFrame imageFrame = (PlayButtonImageFrame) photoView;
            return imageFrame;
        }

        return null;
    }

    private void showPhoto(int position)
    {
        // The selected index is published to ShoeboxData before anything else. When called from
        // onPageSelected, the item is already current, so setCurrentItem changes nothing.
        ShoeboxData.setSelectedIndex(position);

        PlayButtonImageFrame imageFrame = getImageViewAt(position);

        currentIndex = position;
        pager.setCurrentItem(currentIndex);

        String photoKey = photoCollection.getPhotoKey(currentIndex);
        // Binding and sizing happen only when the page view already exists. Otherwise this step is
        // skipped and the remaining updates still run.
        if (photoKey != null && imageFrame != null)
        {
            bindImageView(currentIndex,photoKey,imageFrame);
            updateContentHeight(imageFrame.getImageWidth(),imageFrame.getImageHeight());
        }

        if (adapter != null)
        {
            adapter.scheduleUpdate();
        }

        if (optionsMenu != null)
        {
            MenuItem infoItem = optionsMenu.findItem(R.id.menu_info);
            if (infoItem != null)
            {
                // The info icon gleams when the item has duplicates and
                // photoCollection.isDuplicate() is false. Otherwise the plain icon is restored.
                if (hasDuplicates() && !photoCollection.isDuplicate())
                {
                    infoItem.setIcon(R.drawable.ic_info_gleam);
                }
                else
                {
                    infoItem.setIcon(R.drawable.ic_info);
                }
            }
        }

        updateTitle();

        // Every page change restarts the slideshow countdown, so each photo gets the full 7
        // seconds, or the cast device is asked to play.
        cancelSlideshow();
        scheduleSlideshow();
    }

    public final void updateTitle()
    {
        // The position text uses a one-based index. currentIndex 4 in a set of 20 passes 5 and 20
        // to gallery_title.
        String titleText = getResources().getString(
                R.string.gallery_title,
                new Object[] { currentIndex + 1, photoCollection.total });

        // A total of exactly 1000000 blanks the count text. The checks below can still replace the
        // blank.
        if (photoCollection.total == 1000000)
        {
            titleText = "";
        }

        // The not-connected text replaces the count only when the current photo's FULLSCREEN size
        // is not cached. Cached photos keep showing their position while offline.
        if (connectionError)
        {
            int currentPosition = currentIndex;
            String photoKey = photoCollection.getPhotoKey(currentPosition);
            if (photoKey == null || !photoRepository.hasPhoto(photoKey,PhotoSize.FULLSCREEN))
            {
                titleText = getResources().getString(R.string.error_not_connected);
            }
        }

        // Applied last, so a single-photo screen always shows the set title, even during a
        // connection error.
        if (singlePhotoOnly)
        {
            titleText = photoCollection.getTitle();
        }

        // Compares first, so identical text is not set again on every call.
        if (!titleText.equals(titleView.getText().toString()))
        {
            titleView.setText(titleText);
        }
    }

    public final void finishIfEmpty()
    {
        // A set with no items closes the screen instead of showing zero pages. Otherwise the title
        // is refreshed for the new total.
        if (photoCollection.total > 0)
        {
            updateTitle();
        }
        else
        {
            finish();
        }
    }

    private void updateContentHeight(final int imageWidth, final int imageHeight)
    {
        // A zero dimension would divide by zero below or give a zero height, so unsized images are
        // skipped.
        if (imageWidth == 0 || imageHeight == 0)
        {
            return;
        }

        // Only the most recent size request survives. The previous runnable is removed before a
        // new one is posted 100 ms later.
        pager.removeCallbacks(contentHeightRunnable);

        contentHeightRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The height fits the image to the layout width, capped at the layout height. At
                // width 1080, a 4000x3000 image gives 1080*3000/4000 = 810. A 1000x3000 image
                // gives 3240, which is capped to a 1920 layout height.
                int contentHeight = swipeBackLayout.getWidth() * imageHeight / imageWidth;
                if (contentHeight > swipeBackLayout.getHeight())
                {
                    contentHeight = swipeBackLayout.getHeight();
                }

                swipeBackLayout.setContentHeight(contentHeight);
            }
        };

        pager.postDelayed(contentHeightRunnable,100);
    }

    private void scheduleSlideshow()
    {
        // While casting is supported, ready and broadcasting, the device runs the slideshow and no
        // local tick is queued. Otherwise a local tick fires in 7 seconds. Nothing happens while
        // slideshowActive is false.
        if (slideshowActive && isChromecastSupported() && isChromecastReadyToCast() && isChromecastBroadcasting())
        {
            requestChromecastSlideshowPlay();
        }
        else if (slideshowActive)
        {
            slideshowFuture = scheduler.schedule(slideshowAdvance,7,TimeUnit.SECONDS);
        }
    }

    private void cancelSlideshow()
    {
        // The device slideshow is paused whenever broadcasting, even with no local slideshow
        // active. scheduleSlideshow resumes it only when slideshowActive is set.
        if (isChromecastSupported() && isChromecastReadyToCast() && isChromecastBroadcasting())
        {
            requestChromecastSlideshowPause();
        }

        // cancel(true) also interrupts a tick that is already running. The field is cleared so the
        // next check sees no pending task.
        if (slideshowFuture != null && !slideshowFuture.isDone())
        {
            slideshowFuture.cancel(true);
            slideshowFuture = null;
        }
    }

    private void scheduleAutoHide()
    {
        // The 15-second countdown starts only while the overlay is visible. Every caller here
        // cancels first, so at most one countdown is pending.
        if (!overlayHidden)
        {
            autoHideFuture = scheduler.schedule(autoHideRunnable,15,TimeUnit.SECONDS);
        }
    }

    private void cancelAutoHide()
    {
        if (autoHideFuture != null && !autoHideFuture.isDone())
        {
            autoHideFuture.cancel(true);
            autoHideFuture = null;
        }
    }

    private void hideOverlay()
    {
        // Already hidden: the toolbar, flags and slideshow restart are left untouched.
        if (overlayHidden)
        {
            return;
        }

        // View work is posted to titleView so it runs on the main thread, even when
        // autoHideRunnable calls this from the scheduler thread. Once hidden, the slideshow
        // countdown restarts.
        titleView.post(new Runnable()
        {
            @Override
            public void run()
            {
                getSupportActionBar().hide();
                toolbarOverlay.setVisibility(View.INVISIBLE);
                overlayHidden = true;
                applyFullscreenFlags();

                cancelSlideshow();
                scheduleSlideshow();
            }
        });
    }

    private void showOverlay()
    {
        if (!overlayHidden)
        {
            return;
        }

        // Showing the overlay restores the system flags without low profile and restarts the
        // 15-second auto-hide countdown.
        titleView.post(new Runnable()
        {
            @Override
            public void run()
            {
                getSupportActionBar().show();
                toolbarOverlay.setVisibility(View.VISIBLE);
                overlayHidden = false;
                if (pager != null)
                {
                    int uiOptions = systemUiFlags(0);
                    pager.getRootView().setSystemUiVisibility(uiOptions);
                }
                cancelAutoHide();
                scheduleAutoHide();
            }
        });
    }

    private void applyFullscreenFlags()
    {
        if (pager != null)
        {
            // Low profile dims the system bars while the overlay is hidden, and systemUiFlags adds
            // the navigation layout flag on API 21 and above.
            int uiOptions = systemUiFlags(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            pager.getRootView().setSystemUiVisibility(uiOptions);
        }
    }

    private static int systemUiFlags(int flags)
    {
        // Adds SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION on API 21 and above. LOW_PROFILE passed in
        // becomes LOW_PROFILE plus that flag there and stays LOW_PROFILE alone on older releases.
        // 0 passed in gives just the layout flag, or 0.
        if (Build.VERSION.SDK_INT >= 21)
        {
            return flags | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        return flags;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // shutdownNow drops the pending slideshow and auto-hide tasks and interrupts a running
        // one, so no tick posts view work after teardown. The executor cannot be reused
        // afterwards.
        scheduler.shutdownNow();

        if (titleView != null)
        {
            titleView.removeCallbacks(retryRunnable);
        }

        if (wallpaperBitmap != null)
        {
            wallpaperBitmap.recycle();
            wallpaperBitmap = null;
        }

        if (pager != null)
        {
            // The pager is detached from the adapter before the adapter's listener and view pools
            // are cleared.
            pager.setAdapter(null);
            pager = null;
        }

        if (adapter != null)
        {
            // Stops the set from calling back into the adapter. Each pooled view's bitmap-cache
            // tag is then cleared, so no page keeps a bitmap reference.
            adapter.photoList.removeListener(adapter.listener);

            for (PlayButtonImageFrame view : adapter.viewPool)
            {
                view.setTag(R.id.tag_bitmapcache,null);
            }

            adapter.viewPool.clear();
            adapter.activeViews.clear();
            adapter = null;
        }

        if (bitmapLoader != null)
        {
            bitmapLoader.cancelPendingRequests();
            bitmapLoader = null;
        }

        if (photoDownloader != null)
        {
            photoDownloader = null;
        }

        if (photoRepository != null)
        {
            // The cache is a shared instance, so the activity only removes itself as a listener
            // and clears the photo queue.
            photoRepository.removeListener(this);
            photoRepository.clearPhotoQueue();
        }

        if (localStore != null)
        {
            localStore = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        PlayButtonImageFrame imageFrame = null;
        if (pager != null)
        {
            // Only the current page is updated. It is redrawn and its content height recomputed,
            // because the layout width can change with the configuration.
            imageFrame = (PlayButtonImageFrame) pager.findViewWithTag(currentIndex);
        }

        if (imageFrame != null)
        {
            imageFrame.postInvalidate();
            updateContentHeight(imageFrame.getImageWidth(), imageFrame.getImageHeight());
        }
    }

    //------------------------------------------------------------
    //  Chromecast lifecycle
    //------------------------------------------------------------
    @Override
    public void onChromecastDeviceConnected()
    {
        super.onChromecastDeviceConnected();

        if (!isChromecastSupported())
        {
            return;
        }

        // On connect, the device receives the set and the current page, so casting starts from
        // what is shown locally. The title is refreshed afterwards.
        setChromecastPhotoCollection(photoCollection);
        setChromecastPhotoIndex(currentIndex);
        updateChromecastRemoteControl();
        updateTitle();
    }

    @Override
    public void onChromecastDeviceDisconnected()
    {
        super.onChromecastDeviceDisconnected();

        if (!isChromecastSupported())
        {
            return;
        }

        updateTitle();
    }

    @Override
    public void onChromecastDeviceActionReceived(int action)
    {
        super.onChromecastDeviceActionReceived(action);

        if (!isChromecastSupported())
        {
            return;
        }

        // Action codes 1 and 2 both only refresh the title. Other codes do nothing further here.
        switch (action)
        {
            case 1:
            {
                updateTitle();
                break;
            }

            case 2:
            {
                updateTitle();
                break;
            }
        }
    }

    @Override
    public void refreshActiveChromecastPhoto()
    {
        super.refreshActiveChromecastPhoto();

        // Posted to the pager's queue. An active index of -1 is skipped, and pager is checked
        // again because onDestroy nulls it.
        pager.post(new Runnable()
        {
            @Override
            public void run()
            {
                int activeIndex = getActiveChromecastPhotoIndex();
                if (activeIndex != -1 && pager != null)
                {
                    pager.setCurrentItem(activeIndex,true);
                    pager.invalidate();
                }
            }
        });
    }

    //------------------------------------------------------------
    //  Options Menu
    //------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_singlephoto,menu);

        // Sets each item's show-as-action mode. Share and info are marked show-always, the cast
        // item keeps its own setting, and every other item goes to the overflow.
        int numItems = menu.size();
        for (int i = 0; i < numItems; i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.menu_share)
            {
                item.setIcon(R.drawable.ic_share_light);

                // isFacebookMessengerRequest swaps the share icon for one built at the
                // button_fb_messenger_size dimension. In that mode the share action finishes the
                // screen instead of opening the share screen.
                if (isFacebookMessengerRequest())
                {
                    int messengerSize = AppUtils.getDimensionPx(this,R.dimen.button_fb_messenger_size);
                    item.setIcon(AppUtils.createMessengerIcon(this,messengerSize,messengerSize));
                }

                MenuItemCompat.setShowAsAction(item,MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }
            else if (item.getItemId() == R.id.menu_info)
            {
                if (hasDuplicates())
                {
                    item.setIcon(R.drawable.ic_info_gleam);
                }
                else
                {
                    item.setIcon(R.drawable.ic_info);
                }
                MenuItemCompat.setShowAsAction(item,MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }
            else if (isChromecastSupported() && item.getItemId() == getChromecastMenuItemId())
            {
                // The Chromecast item keeps its own show-as-action setting
            }
            else
            {
                MenuItemCompat.setShowAsAction(item,MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }
        }

        // Kept so showPhoto can update the info icon and handleExternalPlayPauseRequest can update
        // the slideshow title. Both null-check it, because the menu may not exist yet.
        optionsMenu = menu;
        return true;
    }

    private boolean hasDuplicates()
    {
        // True only when the current key resolves to a media item whose dupeCount is above 0. A
        // missing key, a missing cache or an unknown item gives false.
        String photoKey = null;
        MediaItem media = null;

        if (currentIndex != -1)
        {
            photoKey = photoCollection.getPhotoKey(currentIndex);
        }

        if (photoKey != null && photoRepository != null)
        {
            media = photoRepository.getPhoto(photoKey);
        }

        return (media != null && media.dupeCount > 0);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean hasMenu = super.onPrepareOptionsMenu(menu);
        // Opening the menu pauses the slideshow and the auto-hide. menuItemSelected is reset so
        // onOptionsMenuClosed can tell whether to restart the slideshow.
        menuItemSelected = false;

        cancelSlideshow();
        cancelAutoHide();

        String activeKey = photoCollection.getPhotoKey(currentIndex);
        // isOnline here means the current key exists and is not pending in the cache. It does not
        // reflect network state.
        boolean isOnline = true;

        if (activeKey == null || photoRepository.isPending(activeKey))
        {
            isOnline = false;
        }

        boolean smartCollection = photoCollection.isSmart();
        boolean videoItem = isVideoAt(currentIndex);
        boolean hasMetadata = (activeKey != null && photoRepository.hasMetadata(activeKey));

        MenuItem saveMenuItem = menu.findItem(R.id.menu_save);
        MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete);
        MenuItem wallpaperMenuItem = menu.findItem(R.id.menu_wallpaper);

        MenuItem slideshowMenuItem = menu.findItem(R.id.menu_slideshow);
        MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
        MenuItem infoMenuItem = menu.findItem(R.id.menu_info);

        // Only the stop label is set here. toggleSlideshow sets the start label when the slideshow
        // stops.
        if (slideshowActive)
        {
            slideshowMenuItem.setTitle(R.string.menu_singlephoto_stop_slideshow);
        }

        if (photoCollection.isAlbum())
        {
            // Albums relabel delete as remove, which matches the remove dialog in
            // onOptionsItemSelected.
            deleteMenuItem.setTitle(AppUtils.getStringRes(this,R.string.menu_singlephoto_remove));
        }

        // Save and delete need a non-pending item with metadata outside smart sets. Wallpaper
        // needs a non-pending photo, not a video, outside smart sets. Smart sets also hide
        // slideshow, share and info.
        saveMenuItem.setVisible(isOnline && !smartCollection && hasMetadata);
        deleteMenuItem.setVisible(isOnline && !smartCollection && hasMetadata);

        wallpaperMenuItem.setVisible(isOnline && !smartCollection && !videoItem);
        slideshowMenuItem.setVisible(!smartCollection);

        shareMenuItem.setVisible(!smartCollection);
        infoMenuItem.setVisible(!smartCollection);

        if (AppUtils.isKindleDevice())
        {
            // isKindleDevice hides the wallpaper item regardless of the checks above.
            wallpaperMenuItem.setVisible(false);
        }

        return hasMenu;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        super.onOptionsMenuClosed(menu);

        // Closing the menu with no selection resumes the slideshow countdown that
        // onPrepareOptionsMenu cancelled.
        if (!menuItemSelected)
        {
            cancelSlideshow();
            scheduleSlideshow();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Marked first, so onOptionsMenuClosed leaves the slideshow paused while the chosen action
        // runs.
        menuItemSelected = true;

        int activeIndex = currentIndex;
        final String activeKey = photoCollection.getPhotoKey(activeIndex);
        if (activeKey == null)
        {
            // No key for the current page: the click is consumed without any action.
            return true;
        }

        // Read once here. The save fallback and the wallpaper task use these cached FULLSCREEN
        // bytes later, on other threads.
        final byte[] activePhotoBytes = photoRepository.getPhotoBytes(activeKey,PhotoSize.FULLSCREEN);
        final MediaItem activeItem = photoRepository.getPhoto(activeKey);

        switch (item.getItemId())
        {
            case R.id.menu_delete:
            {
                if (photoCollection.isAlbum())
                {
                    // If this is a custom album,
                    // request photo removal from album rather than deleting...
                    //
                    final PhotoSet finalPhotoSet = photoCollection;

                    String titleText = activeItem.isVideo()
                            ? "video"
                            : "photo";

                    // The item type word and the album title fill remove_dialog_text.
                    String messageText = getResources().getString(
                            R.string.remove_dialog_text,
                        titleText,
                        finalPhotoSet.getTitle());

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert
                        .setTitle(R.string.remove_dialog_title)
                        .setMessage(messageText)
                        .setCancelable(false)
                        .setPositiveButton(R.string.remove_dialog_accept, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                                if (adapter != null)
                                {
                                    // The title shows a removing or deleting status, and the
                                    // delete is queued through the adapter's cache reference. The
                                    // adapter check covers a dialog answered after onDestroy has
                                    // nulled it.
                                    titleView.setText(finalPhotoSet.isAlbum()
                                            ? R.string.status_removing_photo
                                            : R.string.status_deleting_photo
                                    );

                                    adapter.photoCache.enqueueDelete(finalPhotoSet,activeItem.key);
                                }
                            }
                        })
                        .setNegativeButton(R.string.remove_dialog_decline, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                            }
                        });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
                else
                {
                    final PhotoSet finalPhotoSet = photoCollection;

                    int messageResource = R.string.delete_photo_dialog_message_photo;
                    int titleResource = R.string.delete_photo_dialog_title_photo;

                    if (activeItem.isVideo())
                    {
                        messageResource = R.string.delete_photo_dialog_message_video;
                        titleResource = R.string.delete_photo_dialog_title_video;
                    }

                    String messageText = getResources().getString(messageResource);

                    int dupeCount = activeItem.dupeCount;
                    // Duplicates change the dialog. dupeCount 1 uses the one-duplicate message,
                    // dupeCount 3 formats the multi-duplicate message with 3, and both switch to
                    // the duplicates title.
                    if (dupeCount > 0)
                    {
                        titleResource = R.string.delete_photo_dialog_title_dupes;

                        if (dupeCount == 1)
                        {
                            messageText = getResources().getString(R.string.delete_photo_dialog_message_one_dupe);
                        }
                        else
                        {
                            messageText = getResources().getString(
                                R.string.delete_photo_dialog_message_multi_dupe,
                                dupeCount);
                        }
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert
                        .setTitle(titleResource)
                        .setMessage(messageText)
                        .setCancelable(false)
                        .setPositiveButton(R.string.delete_dialog_accept, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();

                                if (adapter != null)
                                {
                                    // Same status-then-enqueue sequence as the album branch;
                                    // finalPhotoSet.isAlbum() picks the status text.
                                    titleView.setText(finalPhotoSet.isAlbum()
                                        ? R.string.status_removing_photo
                                        : R.string.status_deleting_photo
                                    );

                                    adapter.photoCache.enqueueDelete(finalPhotoSet,activeItem.key);
                                }
                            }
                        })
                        .setNegativeButton(R.string.delete_dialog_decline, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                            }
                        });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }

                return true;
            }

            case R.id.menu_info:
            {
                Intent intent = new Intent(this,SinglePhotoScreenDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("infoPhotoKey",activeKey);
                intent.putExtras(bundle);

                startActivityWithBottomSlideAnimation(intent);
                return true;
            }

            case R.id.menu_save:
            {
                // Save shows a 0-100 progress dialog and runs on a new thread. It writes either
                // the ORIGINAL download or the cached FULLSCREEN fallback into the pictures
                // directory from AppUtils.
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.item_progress_horizontal,null);

                final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
                final TextView progressText = (TextView) layout.findViewById(R.id.progressText);
                String titleText = activeItem.isVideo() ? "Downloading Video\u2026" : "Downloading Photo\u2026";

                progressText.setText("0%");

                progressBar.setProgress(0);
                progressBar.setMax(100);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(titleText).setView(layout);

                final AlertDialog alert = builder.create();
                alert.show();

                Thread downloadThread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        ShoeboxApiClient.DownloadListener listener = new ShoeboxApiClient.DownloadListener()
                        {
                            @Override
                            public void onDownloadFailed()
                            {
                                // Progress jumps to 100% only for a photo that has cached bytes to
                                // fall back on. Videos and empty caches leave the bar as it is.
                                if (!activeItem.isVideo() && activePhotoBytes != null && activePhotoBytes.length > 0)
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            progressBar.setProgress(100);
                                            progressText.setText("100%");
                                        }
                                    });
                                }

                                // Fall back to the cached fullscreen bytes
                                //
                                Runnable fallbackRunnable = new Runnable()
                                {
                                    public void run()
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                // After the 950 ms delay the dialog closes on the
                                                // main thread. The cached FULLSCREEN bytes are then
                                                // saved under getFileName(false), while a fresh
                                                // download uses getFileName(true).
                                                alert.cancel();

                                                final byte[] downloadBytes = activePhotoBytes;
                                                if (downloadBytes != null && downloadBytes.length > 0)
                                                {
                                                    final String mimeType = activeItem.isVideo() ? "video/mp4" : "image/jpeg";
                                                    final String fileName = activeItem.getFileName(false);

                                                    // Writing runs on its own single-thread scheduler,
                                                    // so the file I/O stays off the main thread.
                                                    Runnable proceedRunnable = new Runnable()
                                                    {
                                                        public void run()
                                                        {
                                                            boolean result = true;
                                                            String destination = AppUtils.getShoeboxPicturesDir() + File.separatorChar + fileName;

                                                            File destFile = new File(destination);
                                                            // An existing file is replaced only by larger
                                                            // content. An existing 2 MB file with 3 MB of new
                                                            // bytes is deleted and rewritten. An existing 3 MB
                                                            // file with 2 MB of new bytes is kept and nothing is
                                                            // written, yet result stays true and the success
                                                            // toast shows.
                                                            if (destFile.exists() && downloadBytes.length > destFile.length())
                                                            {
                                                                try
                                                                {
                                                                    destFile.delete();
                                                                }
                                                                catch (Exception delException)
                                                                {
                                                                    // Carry on with the save
                                                                }
                                                            }

                                                            try
                                                            {
                                                                File testFile = new File(destination);
                                                                if (!testFile.exists())
                                                                {
                                                                    FileOutputStream fos = new FileOutputStream(destination);
                                                                    fos.write(downloadBytes);
                                                                    fos.close();

                                                                    // The written path is recorded with
                                                                    // ShoeboxSyncService through both mark calls, and
                                                                    // the media scanner then indexes the file with the
                                                                    // chosen MIME type.
                                                                    ShoeboxSyncService.markFilenameSent(SinglePhotoScreenActivity.this,destination);
                                                                    ShoeboxSyncService.markFilenameScreenSent(SinglePhotoScreenActivity.this,destination);

                                                                    MediaScannerConnection.scanFile(
                                                                            SinglePhotoScreenActivity.this,
                                                                            new String[] { destination },
                                                                            new String[] { mimeType },
                                                                            new MediaScannerConnection.OnScanCompletedListener()
                                                                            {
                                                                                @Override
                                                                                public void onScanCompleted(String path, Uri uri)
                                                                                {
                                                                                    // Nothing to do once scanned
                                                                                }
                                                                            }
                                                                    );
                                                                }
                                                            }
                                                            catch (Exception saveExcept)
                                                            {
                                                                // Any exception while opening or writing the file
                                                                // leads to the failure toast.
                                                                result = false;
                                                            }

                                                            if (result)
                                                            {
                                                                final String msg = getResources().getString(
                                                                        (activeItem.isVideo() ? R.string.status_save_video_success : R.string.status_save_photo_success));

                                                                runOnUiThread(new Runnable()
                                                                {
                                                                    public void run()
                                                                    {
                                                                        Toast.makeText(SinglePhotoScreenActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                            else
                                                            {
                                                                final String msg = getResources().getString((activeItem.isVideo() ? R.string.status_save_video_failed : R.string.status_save_photo_failed));
                                                                runOnUiThread(new Runnable()
                                                                {
                                                                    public void run()
                                                                    {
                                                                        Toast.makeText(SinglePhotoScreenActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    };

                                                    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                                                    scheduler.schedule(proceedRunnable, 0, TimeUnit.SECONDS);
                                                }
                                                else
                                                {
                                                    String failedString = getResources().getString((activeItem.isVideo() ? R.string.status_save_video_failed : R.string.status_save_photo_failed));
                                                    // No cached bytes: the failure toast is shown
                                                    // directly, since this already runs on the main
                                                    // thread.
                                                    Toast.makeText(SinglePhotoScreenActivity.this, failedString, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                };

                                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                                scheduler.schedule(fallbackRunnable, 950, TimeUnit.MILLISECONDS);
                            }

                            @Override
                            public void onDownloadProgress(long totalCompleted, long totalSize)
                            {
                                // A total size of -1 switches the bar to indeterminate and hides
                                // the percentage text.
                                if (totalSize == -1)
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            progressBar.setIndeterminate(true);
                                            progressText.setVisibility(View.GONE);
                                        }
                                    });

                                    return;
                                }

                                // Multiplies in long arithmetic before narrowing: 512000 of
                                // 2048000 bytes gives 51200000 / 2048000 = 25.
                                final int pctComplete = (int) ((totalCompleted * 100) / totalSize);
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        progressBar.setProgress(pctComplete);
                                        progressText.setText(pctComplete + "%");
                                    }
                                });
                            }

                            @Override
                            public void onDownloadComplete(final byte[] bytes)
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        progressBar.setProgress(100);
                                        progressText.setText("100%");
                                    }
                                });

                                Runnable proceedRunnable = new Runnable()
                                {
                                    public void run()
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                // After the 750 ms delay the dialog closes. The
                                                // downloaded bytes then go through the same
                                                // replace-if-larger write as the fallback, under
                                                // getFileName(true).
                                                alert.cancel();

                                                // A null or empty download reports failure here
                                                // without touching any file.
                                                if (bytes != null && bytes.length > 0)
                                                {
                                                    final String mimeType = activeItem.isVideo() ? "video/mp4" : "image/jpeg";
                                                    final String fileName = activeItem.getFileName(true);

                                                    Runnable proceedRunnable = new Runnable()
                                                    {
                                                        public void run()
                                                        {
                                                            boolean result = true;
                                                            String destination = AppUtils.getShoeboxPicturesDir() + File.separatorChar + fileName;

                                                            File destFile = new File(destination);
                                                            if (destFile.exists() && bytes.length > destFile.length())
                                                            {
                                                                try
                                                                {
                                                                    destFile.delete();
                                                                }
                                                                catch (Exception delException)
                                                                {
                                                                    // Carry on with the save
                                                                }
                                                            }

                                                            try
                                                            {
                                                                File testFile = new File(destination);
                                                                if (!testFile.exists())
                                                                {
                                                                    FileOutputStream fos = new FileOutputStream(destination);
                                                                    fos.write(bytes);
                                                                    fos.close();

                                                                    ShoeboxSyncService.markFilenameSent(SinglePhotoScreenActivity.this,destination);
                                                                    ShoeboxSyncService.markFilenameScreenSent(SinglePhotoScreenActivity.this,destination);

                                                                    MediaScannerConnection.scanFile(
                                                                        SinglePhotoScreenActivity.this,
                                                                        new String[] {destination},
                                                                        new String[] {mimeType},
                                                                        new MediaScannerConnection.OnScanCompletedListener()
                                                                        {
                                                                            @Override
                                                                            public void onScanCompleted(String path, Uri uri)
                                                                            {
                                                                                // Nothing to do once scanned
                                                                            }
                                                                        }
                                                                    );
                                                                }
                                                            }
                                                            catch (Exception saveExcept)
                                                            {
                                                                result = false;
                                                            }

                                                            if (result)
                                                            {
                                                                final String msg = getResources().getString(
                                                                        (activeItem.isVideo() ? R.string.status_save_video_success : R.string.status_save_photo_success));

                                                                runOnUiThread(new Runnable()
                                                                {
                                                                    public void run()
                                                                    {
                                                                        Toast.makeText(SinglePhotoScreenActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                            else
                                                            {
                                                                final String msg = getResources().getString((activeItem.isVideo() ? R.string.status_save_video_failed : R.string.status_save_photo_failed));
                                                                runOnUiThread(new Runnable()
                                                                {
                                                                    public void run()
                                                                    {
                                                                        Toast.makeText(SinglePhotoScreenActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    };

                                                    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                                                    scheduler.schedule(proceedRunnable, 0, TimeUnit.SECONDS);
                                                }
                                                else
                                                {
                                                    final String msg = getResources().getString((activeItem.isVideo() ? R.string.status_save_video_failed : R.string.status_save_photo_failed));
                                                    Toast.makeText(SinglePhotoScreenActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                };

                                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                                scheduler.schedule(proceedRunnable,750,TimeUnit.MILLISECONDS);
                            }
                        };

                        // With an item and a connection, the ORIGINAL size is downloaded under
                        // that size's byte cap and timeout. Otherwise onDownloadFailed is called
                        // directly, and it saves the cached fullscreen bytes after 950 ms.
                        if (activeItem != null && AppUtils.isOnline(photoDownloader.context))
                        {
                            photoDownloader.downloadImage(activeItem.downloadUrl,
                                    PhotoSize.Companion.getMaxBytes(PhotoSize.ORIGINAL),
                                    PhotoSize.Companion.getTimeoutMillis(PhotoSize.ORIGINAL),
                                    listener
                            );
                        }
                        else
                        {
                            listener.onDownloadFailed();
                        }
                    }
                });

                alert.show();
                // The thread starts only after the dialog and its progress views exist, because
                // the listener callbacks update those views.
                downloadThread.start();
                return true;
            }

            case R.id.menu_share:
            {
                // The content type feeds both analytics calls. A video gives the event string
                // "sharing:opened:video:android".
                String contentFlag = "photo";
                if (activeItem != null && activeItem.isVideo())
                {
                    contentFlag = "video";
                }

                // Track this activity
                //
                sendAnalyticsEvent(sharing,"share-view-launched",contentFlag);
                localStore.trackEvent("sharing:opened:" + contentFlag + ":android");

                // isFacebookMessengerRequest mode stores the key in ShoeboxData and closes the
                // screen instead of opening ShoeboxShareActivity.
                if (isFacebookMessengerRequest())
                {
                    ShoeboxData.setSelectedPhotoKey(activeKey);
                    finish();
                }
                else
                {
                    Intent intent = new Intent(this,ShoeboxShareActivity.class);
                    AppUtils.setAnalyticsName(intent,sharing);

                    intent.putExtra("sharedPhotoKey",activeKey);
                    startActivityWithBottomSlideAnimation(intent);
                }

                return true;
            }

            case R.id.menu_slideshow:
            {
                toggleSlideshow(item);
                return true;
            }

            case R.id.menu_wallpaper:
            {
                String fileName = "";
                if (activeItem != null)
                {
                    fileName = activeItem.getFileName(false);
                }
                else
                {
                    fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                }

                final ProgressDialog progress = new ProgressDialog(this);
                progress.setIcon(R.drawable.ic_launcher);
                progress.setTitle(AppUtils.getStringRes(this,R.string.app_name));
                progress.setMessage(AppUtils.getStringRes(this,R.string.status_updating_wallpaper));

                Runnable wallpaperRunnable = new Runnable()
                {
                    public void run()
                    {
                        // Runs on a new single-thread scheduler. The cached FULLSCREEN bytes are
                        // decoded to fit the wallpaper manager's desired size, drawn centred on
                        // black and set as the wallpaper.
                        boolean result = false;
                        try
                        {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(SinglePhotoScreenActivity.this);
                            int imageWidth = wallpaperManager.getDesiredMinimumWidth();
                            int imageHeight = wallpaperManager.getDesiredMinimumHeight();

                            // The bitmap and canvas are created on first use only and reused
                            // afterwards. onDestroy recycles the bitmap.
                            if (wallpaperBitmap == null)
                            {
                                wallpaperBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                            }

                            if (wallpaperCanvas == null)
                            {
                                wallpaperCanvas = new Canvas(wallpaperBitmap);
                            }

                            Bitmap scaledBitmap = AppUtils.decodeScaledBitmap(activePhotoBytes,imageWidth,imageHeight,true);

                            // The black fill covers whatever the scaled image leaves uncovered, as
                            // well as the previous wallpaper drawn into the reused bitmap.
                            wallpaperCanvas.drawColor(0xFF000000);
                            // Centring offsets use integer division. A 2160x1920 target with a
                            // 2160x1620 scaled bitmap draws at (0, 150), leaving black bands above
                            // and below; an odd gap of 151 gives 75.
                            wallpaperCanvas.drawBitmap(scaledBitmap,
                                    (imageWidth - scaledBitmap.getWidth()) / 2,
                                    (imageHeight - scaledBitmap.getHeight()) / 2,
                                    null
                                    );

                            wallpaperManager.setBitmap(wallpaperBitmap);
                            result = true;
                        }
                        catch (OutOfMemoryError memError)
                        {
                            // Reported through the failure message below
                        }
                        catch (Exception setError)
                        {
                            // Reported through the failure message below
                        }

                        // Both catches leave result false, including an OutOfMemoryError from the
                        // allocation or the decode. The outcome toast is then posted to the main
                        // thread.
                        progress.dismiss();
                        final String msg = getResources().getString(
                                result ? R.string.status_set_wallpaper_success : R.string.status_set_wallpaper_failed);

                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Toast.makeText(SinglePhotoScreenActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                };

                progress.show();
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                scheduler.schedule(wallpaperRunnable, 0, TimeUnit.SECONDS);
                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void toggleSlideshow(MenuItem item)
    {
        int titleResource;
        // Flips slideshowActive and picks the label for the next action. item is null when the
        // menu has not been created yet.
        if (!slideshowActive)
        {
            slideshowActive = true;
            titleResource = R.string.menu_singlephoto_stop_slideshow;
            startSlideshow();
        }
        else
        {
            slideshowActive = false;
            titleResource = R.string.menu_singlephoto_start_slideshow;
            stopSlideshow();
        }

        if (item != null)
        {
            item.setTitle(titleResource);
        }
    }

    private void startSlideshow()
    {
        // hideOverlay restarts the countdown inside its post, but it returns early when the
        // overlay is already hidden. The explicit restart here covers that case.
        hideOverlay();

        cancelSlideshow();
        scheduleSlideshow();

        wakeLock.acquire();
    }

    private void stopSlideshow()
    {
        cancelSlideshow();

        // Release is attempted only while the lock is held, because onPause may already have
        // released it.
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    //------------------------------------------------------------
    //  Image size callback
    //------------------------------------------------------------
    @Override
    public final void onImageSized(int imageWidth, int imageHeight, int forIndex)
    {
        // Sizes reported for any other index are ignored; only the current page drives the content
        // height.
        if (forIndex == currentIndex)
        {
            updateContentHeight(imageWidth,imageHeight);
        }
    }

    //------------------------------------------------------------
    //  Helpers
    //------------------------------------------------------------
    private boolean isVideoAt(int index)
    {
        // False when the key is missing or the cache has no item for it.
        String key = photoCollection.getPhotoKey(index);
        MediaItem item = null;
        if (key != null)
        {
            item = photoRepository.getPhoto(key);
        }

        return item != null && item.isVideo();
    }

    //------------------------------------------------------------
    //  Chromecast overrides
    //------------------------------------------------------------
    @Override
    public void handleExternalPlayPauseRequest()
    {
        // Uses the slideshow menu item when the menu exists, so its label stays in step with the
        // external toggle.
        MenuItem item = null;
        if (optionsMenu != null)
        {
            item = optionsMenu.findItem(R.id.menu_slideshow);
        }

        toggleSlideshow(item);
    }

    //------------------------------------------------------------
    //  Platform overrides
    //------------------------------------------------------------
    @Override
    public boolean isSinglePhotoScreen()
    {
        return true;
    }

    @Override
    public boolean useChromecastRemoteLightTheme()
    {
        return true;
    }

    @Override
    public boolean useCustomFinishTransition()
    {
        return false;
    }

    @Override
    public boolean useEmptyFinishTransition()
    {
        return true;
    }

    @Override
    public boolean useLightChromecastIcon()
    {
        return true;
    }

    //------------------------------------------------------------
    //  Inner classes
    //------------------------------------------------------------
    final class PageChangeListener
    implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged(int state)
        {
            switch (state)
            {
                // Dragging
                case 1:
                {
                    // Timers stop for the whole drag, and both flags record that the change comes
                    // from the user.
                    cancelSlideshow();
                    cancelAutoHide();

                    pageScrolling = true;
                    nextPhotoPending = true;

                    break;
                }

                // Idle
                case 0:
                {
                    // Only an idle after a drag restarts the timers. Programmatic scrolls, such as
                    // slideshow advances, never set pageScrolling, so their idle is skipped here.
                    if (pageScrolling)
                    {
                        pageScrolling = false;
                        cancelSlideshow();
                        scheduleSlideshow();
                        cancelAutoHide();
                        scheduleAutoHide();
                    }

                    break;
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // "Next Photo" is sent once for a dragged change. Slideshow and cast-driven changes do
            // not set nextPhotoPending.
            if (nextPhotoPending)
            {
                nextPhotoPending = false;
                sendAnalyticsView("Next Photo");
            }

            // The cast device follows the local page. Its index is set, and while broadcasting the
            // photo is displayed and the active photo refreshed before showPhoto runs locally.
            if (isChromecastSupported())
            {
                setChromecastPhotoIndex(position);

                if (isChromecastBroadcasting())
                {
                    displayCurrentChromecastPhoto(true);
                    refreshActiveChromecastPhoto();
                }
            }

            showPhoto(position);
        }
    }

    final class GestureListener
    extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Captured now because the player starts later, from the TouchFeedback callback, and
            // currentIndex may change in the meantime.
            final int touchedIndex = currentIndex;
            if (isVideoAt(touchedIndex))
            {
                PlayButtonImageFrame imageFrame = getImageViewAt(touchedIndex);
                // A tap on a video page starts playback only when the frame reports its play
                // button was touched. Any other tap falls through to toggle the overlay.
                if (imageFrame != null && imageFrame.getPlayButtonTouchedAndReset())
                {
                    Runnable proceed = new Runnable()
                    {
                        public void run()
                        {
                            String key = photoCollection.getPhotoKey(touchedIndex);

                            MediaItem media = null;
                            if (key != null)
                            {
                                media = photoRepository.getPhoto(key);
                            }

                            if (media != null && media.isVideo())
                            {
                                // The key is resolved again inside proceed. The media item is
                                // stored in ShoeboxData as the current album before either player
                                // starts, and broadcasting selects the cast video player.
                                ShoeboxData.setCurrentAlbum(media);

                                Intent intent = null;
                                if (isChromecastSupported() && isChromecastBroadcasting())
                                {
                                    intent = new Intent(SinglePhotoScreenActivity.this,ChromecastVideoPlayerActivity.class);
                                }
                                else
                                {
                                    intent = VideoUtils.createPlayerIntent(SinglePhotoScreenActivity.this);
                                }

                                startActivityWithNoAnimation(intent);
                            }
                        }
                    };

                    TouchFeedback.performClick(imageFrame.overlay,imageFrame.overlay,proceed);
                    return true;
                }
            }

            // Showing the overlay pauses the slideshow without rescheduling it. Hiding the overlay
            // restarts the countdown.
            if (overlayHidden)
            {
                showOverlay();
                cancelSlideshow();
            }
            else
            {
                hideOverlay();

                cancelSlideshow();
                scheduleSlideshow();
            }

            return true;
        }
    }

    final class SwipeListener
    implements SwipeBackLayout.OnSwipeBackListener
    {
        /**
         * Tracks whether this listener hid the overlay for the current swipe, so a cancelled swipe
         * restores only what it hid.
         */
        private boolean swipeStarted = false;

        @Override
        public void a()
        {
            // Hides the overlay once per swipe, and only if it was visible.
            if (!overlayHidden && !swipeStarted)
            {
                swipeStarted = true;
                hideOverlay();
            }
        }

        @Override
        public void a(boolean close)
        {
            // With close true the activity finishes. Otherwise the overlay hidden by a() is shown
            // again and the flag is reset.
            if (close)
            {
                finish();
            }
            else
            {
                if (swipeStarted)
                {
                    swipeStarted = false;
                    showOverlay();
                }
            }
        }
    }
}
