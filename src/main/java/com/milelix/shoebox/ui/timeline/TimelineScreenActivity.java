/*
 * Presents the photo timeline as three swipeable pages: a photo grid, a month list and a year
 * list, each a fixed view held by a ViewPager that stays in step with a TabLayout in both
 * directions. onCreate wires the shared caches, views and reusable runnables. The first onResume
 * posts the actual build of the grid and both lists until the container has a size, then fills the
 * lists from a TimelineIndex, either at once or when onPhotoCollectionInfoUpdate later delivers
 * one. Scroll callbacks from every page feed updateHeader, which posts toolbar title and spinner
 * changes only when they differ from the last request. The inner PhotoGridSelector and the options
 * menu together drive multi-select, sharing, deletion and returning chosen keys to a caller.
 */
package com.milelix.shoebox.ui.timeline;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.FacetSummary;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.TimelineIndex;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.CustomTextView;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;
import com.milelix.shoebox.ui.common.PhotoSelection;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.component.PhotoCollectionListRecyclerView;
import com.milelix.shoebox.ui.singlephoto.SinglePhotoScreenActivity;

import java.util.List;

public class TimelineScreenActivity
        extends ShoeboxBaseActivity
{
    /**
     * Photo set shown in the grid page; taken from ShoeboxData in onCreate, falling back to
     * AppUtils when that returns null.
     */
    PhotoSet timelineCollection;
    /**
     * Month and year sections plus their labels; null until applyTimelineIndex runs, and the
     * scroll handlers show a status title while it is null.
     */
    TimelineIndex timelineIndex;

    /**
     * Shared PhotoCache; this activity registers as its listener in onCreate and removes itself in
     * onDestroy.
     */
    PhotoCache photoLoader;
    /**
     * Within this class it is only tested for null by the header retry in onTimelineScrolled and
     * cleared in onDestroy.
     */
    private ShoeboxApiClient photoAdapter;

    /**
     * Page 0 is the grid container, 1 the month list and 2 the year list, as mapped in
     * TimelinePagerAdapter.viewForPage.
     */
    ViewPager viewPager;
    /**
     * Built in setupTimelineList, which runs from a runnable posted by the first onResume, so it
     * is null before that; several callbacks test for this.
     */
    PhotoCollectionLayout timelineGrid;

    PhotoCollectionListRecyclerView monthList;
    private PhotoCollectionListRecyclerView yearList;

    private View timelineContainer;
    private LinearLayout timelineTabContainer;

    private TabLayout tabLayout;
    private TextView titleView;
    private View progressView;

    /**
     * Created in setupTimelineList right after the grid; null before then, which is why menu and
     * back handling check it.
     */
    PhotoSelection gridSelector;
    /**
     * Kept from onCreateOptionsMenu so PhotoGridSelector can clear and rebuild the menu when
     * selection starts.
     */
    private Menu optionsMenu;

    /**
     * Both header runnables are single instances so updateHeader can remove a pending post before
     * posting again, leaving at most one queued.
     */
    private Runnable setTitleRunnable;
    private Runnable setProgressRunnable;

    /**
     * Given to the grid as its scroll runnable and also reposted by onTimelineScrolled as a
     * delayed retry.
     */
    private TaggedRunnable scrollRunnable;
    /**
     * Runs on long press; its tag is passed to gridSelector.reselect.
     */
    private TaggedRunnable longPressRunnable;

    private DataManager dataManager;
    private ImageLoader thumbnailLoader;

    /**
     * Last Configuration.orientation seen, compared in onConfigurationChanged and onResume to
     * detect a rotation.
     */
    int orientation;

    /**
     * Last title and spinner state requested through updateHeader, used to skip posts that would
     * change nothing.
     */
    private String titleText;
    private boolean showProgress;
    /**
     * Reused by buildRangeTitle to join two dates.
     */
    private StringBuilder titleBuilder;

    /**
     * Set by the first onResume; separates first-time setup from later resumes and keeps tab
     * analytics silent until then.
     */
    private boolean initialLoadDone;
    private boolean useCustomClose;

    /**
     * First visible grid position recorded by scrollRunnable; -1 means none, in which case
     * setupTimelineList refreshes the grid instead of scrolling it.
     */
    private int scrollPosition;
    /**
     * Grid position to show after the first build, from the intent or else the index saved in
     * ShoeboxData; only values above 0 trigger a scroll.
     */
    private int initialIndex;

    /**
     * Set by a long press and cleared when selection ends; the multi-delete menu item is shown
     * only while it is true.
     */
    private boolean multiSelectPending;

    /**
     * Creates helpers and views and prepares the runnables, but leaves the grid and lists for
     * onResume, since they need the container's measured size.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.photoAdapter = new ShoeboxApiClient((Context) this);
        this.titleBuilder = new StringBuilder();

        // Registering here and unregistering in onDestroy lets DataManager call back
        // onPhotoCollectionInfoUpdate while the screen exists.
        this.dataManager = DataManager.getInstance((Context) this);
        this.dataManager.addListener( this);

        this.photoLoader = PhotoCache.getInstance((Context) this);
        this.photoLoader.addListener( this);
        // Drops queued thumbnail and photo loads before this screen starts queueing its own.
        this.photoLoader.clearThumbnailQueue();
        this.photoLoader.clearPhotoQueue();

        this.scrollPosition = -1;
        this.orientation = getResources().getConfiguration().orientation;

        // Thumbnail requests from the grid and lists are delivered on the main looper, so their
        // results can touch views directly.
        this.thumbnailLoader = new ImageLoader(Looper.getMainLooper(), this.photoLoader);

        Intent intent = getIntent();
        // An explicit "initialIndex" extra wins; otherwise the index last saved in ShoeboxData is
        // reused.
        this.initialIndex = intent.getIntExtra("initialIndex",
                ShoeboxData.getSelectedIndex());

        this.useCustomClose = intent.getBooleanExtra("customClose", false);

        this.setContentView(R.layout.view_timelinescreen);

        View header = AppUtils.createToolbar(this,
                AppUtils.getStringRes(this, R.string.activity_title_long_placeholder), -1, true);

        this.titleView = (TextView) header.findViewById(R.id.actionbarTitle);
        this.progressView = header.findViewById(R.id.actionbarProgress);

        this.timelineContainer = findViewById(R.id.timelineView);
        this.timelineTabContainer = (LinearLayout) findViewById(R.id.timelineTabView);

        this.monthList = (PhotoCollectionListRecyclerView) findViewById(R.id.monthListView);
        this.yearList = (PhotoCollectionListRecyclerView) findViewById(R.id.yearListView);

        this.tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tab taps reach TabSelectedListener, which moves the pager; the page-change listener
        // added below moves the tab indicator when the user swipes.
        this.tabLayout.setOnTabSelectedListener(new TabSelectedListener());

        float elevationDp = AppUtils.getDimensionPx((Context) this, R.dimen.actionbar_elevation);
        AppUtils.setElevationCompat(this.tabLayout, elevationDp);

        this.viewPager = (ViewPager) findViewById(R.id.timelineViewPager);
        this.viewPager.setAdapter(new TimelinePagerAdapter());
        // With three pages, a limit of 3 keeps every page instantiated from any position, so
        // destroyItem is not reached in normal paging.
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.tabLayout));

        // The listener is already attached here, so adding the first tab selects it and calls
        // onTabSelected; initialLoadDone is still false, so that call only sets page 0 and sends
        // no analytics.
        setupTabs();

        final TimelineScreenActivity activity = this;

        // Reads titleText when it runs rather than when posted, so the newest title is the one
        // shown.
        this.setTitleRunnable = new Runnable()
        {
            public void run()
            {
                titleView.setText(activity.titleText);
            }
        };

        this.setProgressRunnable = new Runnable()
        {
            public void run()
            {
                progressView.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
            }
        };

        // Updates the header for the visible range, then stores the first visible position for a
        // later setupTimelineList.
        this.scrollRunnable = new TaggedRunnable()
        {
            public void run()
            {
                int first = timelineGrid.getFirstVisiblePosition();
                int last = timelineGrid.getLastVisiblePosition();

                onTimelineScrolled(first, last);
                scrollPosition = first;
            }
        };

        // Ignored for photo-pick and messenger requests and when no tag is set; otherwise marks
        // multi-select pending so the delete item appears, then hands the tag to the selector.
        this.longPressRunnable = new TaggedRunnable()
        {
            public void run()
            {
                if (activity.isSelectPhotoRequest() || activity.isFacebookMessengerRequest())
                {
                    return;
                }

                if (this.tag == null)
                {
                    return;
                }

                multiSelectPending = true;
                gridSelector.reselect(timelineGrid, tag);
            }
        };

        this.timelineCollection = ShoeboxData.getTimelineCollection();

        if (timelineCollection == null)
        {
            this.timelineCollection = AppUtils.getTimelineCollection(activity);
        }
    }

    /**
     * Recomputes the grid's column count for the new orientation and resizes the grid and lists
     * once the container has its new size.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Nothing to adjust before the grid exists or when only another part of the configuration
        // changed.
        if ((this.timelineGrid == null) || (newConfig.orientation == this.orientation))
        {
            return;
        }

        this.orientation = newConfig.orientation;
        this.timelineGrid.setGridOrientation(this.orientation);

        // Value 1 is Configuration.ORIENTATION_PORTRAIT; tablets swap in their own column count
        // after the phone value is read.
        boolean isPortrait = this.orientation == 1;
        int maxCols = AppUtils.getInteger(this,
                isPortrait ? R.integer.timelinescreen_timeline_num_columns
                : R.integer.timelinescreen_timeline_num_columns_landscape);

        maxCols = AppUtils.isTablet(this) ? AppUtils.getInteger(this,
                isPortrait ? R.integer.tablet_timelinescreen_timeline_num_columns
                : R.integer.tablet_timelinescreen_timeline_num_columns_landscape) : maxCols;

        this.timelineGrid.setMaxCols(maxCols);

        final TimelineScreenActivity activity = this;

        // The container is measured 390 ms later so the width and height come from a layout pass
        // made after the rotation rather than the old one.
        this.timelineContainer.postDelayed(new Runnable()
        {
            public void run()
            {
                int width = activity.timelineContainer.getWidth();
                int height = activity.timelineContainer.getHeight();

                activity.timelineGrid.setGridSize(width, height);

                activity.monthList.setOrientation(orientation);
                activity.monthList.setVisibleRange(width, height);
                activity.monthList.notifyAdapterChanged();

                activity.yearList.setOrientation(orientation);
                activity.yearList.setVisibleRange(width, height);
                activity.yearList.notifyAdapterChanged();
            }
        }, 390L);
    }

    /**
     * Inflates the timeline menu and pins action modes: 1 is SHOW_AS_ACTION_IF_ROOM, 2 is
     * SHOW_AS_ACTION_ALWAYS and 0 is SHOW_AS_ACTION_NEVER, so confirm actions stay in the bar and
     * the selection tools go to overflow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_timeline, menu);

        int itemCount = menu.size();

        for (int n = 0; n < itemCount; n++)
        {
            MenuItem item = menu.getItem(n);
            int id = item.getItemId();

            if (id == R.id.menu_gallery_share)
            {
                item.setIcon(R.drawable.ic_share_dark);
                MenuItemCompat.setShowAsAction(item, 1);
            }

            if ((id == R.id.menu_done_select) || (id == R.id.menu_done_share))
            {
                MenuItemCompat.setShowAsAction(item, 2);
            }

            if ((id == R.id.menu_select_all) || (id == R.id.menu_cancel) || (id == R.id.menu_clear) ||
                    (id == R.id.menu_multi_delete))
            {
                MenuItemCompat.setShowAsAction(item, 0);
            }
        }

        this.optionsMenu = menu;

        return true;
    }

    /**
     * Shows items by state. Normal browsing shows only share. While selecting in normal mode,
     * share hides and select all, cancel and done-share show, clear also needs at least one
     * selected key and delete needs a pending long press. Photo-pick and messenger requests hide
     * all of those; done-select depends only on a multi-photo request. Chromecast is hidden while
     * selecting and left as it is otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean handled = super.onPrepareOptionsMenu(menu);

        boolean isSelecting = (this.gridSelector != null) && (this.gridSelector.selecting);
        boolean hasSelected = (this.gridSelector != null) && (this.gridSelector.selectedCount() > 0);
        boolean isInSelectionMode = isSelectPhotoRequest() || isFacebookMessengerRequest();

        MenuItem shareItem = menu.findItem(R.id.menu_gallery_share);
        MenuItem selectAllItem = menu.findItem(R.id.menu_select_all);
        MenuItem cancelItem = menu.findItem(R.id.menu_cancel);
        MenuItem clearItem = menu.findItem(R.id.menu_clear);
        MenuItem doShareItem = menu.findItem(R.id.menu_done_share);
        MenuItem doSelectItem = menu.findItem(R.id.menu_done_select);
        MenuItem multiDeleteItem = menu.findItem(R.id.menu_multi_delete);
        MenuItem chromecastItem = menu.findItem(R.id.action_chromecast);

        shareItem.setVisible(!isSelecting && !isInSelectionMode);
        selectAllItem.setVisible(isSelecting && !isInSelectionMode);
        cancelItem.setVisible(isSelecting && !isInSelectionMode);
        clearItem.setVisible(isSelecting && hasSelected && !isInSelectionMode);
        doShareItem.setVisible(isSelecting && !isInSelectionMode);
        doSelectItem.setVisible(isSelectMultiPhotoRequest());
        multiDeleteItem.setVisible(isSelecting && this.multiSelectPending && !isInSelectionMode);

        if ((chromecastItem != null) && (isSelecting))
        {
            chromecastItem.setVisible(false);
        }

        return handled;
    }

    /**
     * Connects the shared PhotoSelection logic to this screen: supplies the context and
     * collection, and refreshes the menu, header and grid labels as selection changes.
     */
    final class PhotoGridSelector
            extends PhotoSelection
    {
        PhotoGridSelector()
        {
        }

        @Override
        public final Context getContext()
        {
            return (Context) TimelineScreenActivity.this;
        }

        @Override
        public final void onSelectionStarted()
        {
            // Rebuilds the menu in place by clearing it and replaying both menu callbacks, so the
            // selecting-state visibility applies at once; nothing happens before the menu exists.
            if (TimelineScreenActivity.this.optionsMenu != null)
            {
                TimelineScreenActivity.this.optionsMenu.clear();

                TimelineScreenActivity.this.onCreateOptionsMenu(TimelineScreenActivity.this.optionsMenu);
                TimelineScreenActivity.this.onPrepareOptionsMenu(TimelineScreenActivity.this.optionsMenu);
            }
        }

        @Override
        public final PhotoSet getCollection()
        {
            return TimelineScreenActivity.this.timelineCollection;
        }

        @Override
        public final void onSelectionUpdated()
        {
            // scrollCurrentTab shows the selection count while selecting, or the normal header for
            // the current page after selection ends.
            TimelineScreenActivity.this.scrollCurrentTab(TimelineScreenActivity.this.viewPager.getCurrentItem());
            TimelineScreenActivity.this.timelineGrid.refreshLabels();
        }

        @Override
        public final void clearSelection()
        {
            // After the base class clears, the pending long-press flag is reset only when
            // selection mode has ended, which hides the delete item.
            super.clearSelection();

            if (!this.selecting)
            {
                TimelineScreenActivity.this.multiSelectPending = false;
            }
        }

        @Override
        public final void onSelectionChanged(String photoKey)
        {
            // Converts the photo key to its grid position so the grid can mark that cell.
            int position = TimelineScreenActivity.this.timelineCollection.indexOf(photoKey);

            TimelineScreenActivity.this.timelineGrid.selectItem(position);
            TimelineScreenActivity.this.timelineGrid.refreshLabels();
        }
    }

    /**
     * Maps each menu item to a selector action on the grid; unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.menu_select_all:
                this.gridSelector.addKeys(this.timelineGrid, this.timelineCollection.getPhotoKeys());
                break;

            case R.id.menu_cancel:
                this.gridSelector.endSelection(this.timelineGrid);
                break;

            case R.id.menu_clear:
                this.gridSelector.restartSelection(this.timelineGrid);
                break;

            case R.id.menu_gallery_share:
                this.gridSelector.startSelection(this.timelineGrid);
                break;

            case R.id.menu_done_select:
                // Stores the chosen keys in ShoeboxData before finishing, which is how a
                // multi-photo pick request receives its result.
                ShoeboxData.setSelectedPhotoKeys(this.gridSelector.selectedKeys);
                finish();
                break;

            case R.id.menu_done_share:
                sendAnalyticsEvent("Sharing-Timeline", "share-view-launched", "quick share gallery");

                this.dataManager.trackEvent("sharing:opened:quick-share-gallery:android");

                this.gridSelector.shareSelection(this, this.timelineGrid, "Sharing-Timeline");
                break;

            case R.id.menu_multi_delete:
                this.gridSelector.deleteSelection(this.timelineGrid, this.photoLoader);
                break;

            default :
                handled = false;
        }

        return (handled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Back first leaves selection mode, then returns from the month or year page to the grid, and
     * only on the grid page closes the screen.
     */
    @Override
    public void onBackPressed()
    {
        if ((this.gridSelector != null) && (this.gridSelector.selecting))
        {
            this.gridSelector.endSelection(this.timelineGrid);
        }
        else switch (this.viewPager.getCurrentItem())
        {
            case 1:
            case 2:
                this.viewPager.setCurrentItem(0);
                break;

            case 0:
            default:
                super.onBackPressed();
        }
    }

    /**
     * Saves the grid's first visible position, but only while the grid page is showing, so a later
     * resume can check it again.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if ((this.timelineGrid != null) && (this.viewPager.getCurrentItem() == 0))
        {
            ShoeboxData.setSelectedIndex(this.timelineGrid.getFirstVisiblePosition());
        }
    }

    /**
     * The first call sets up and posts the build of all three pages; later calls restore the
     * grid's selection state, recentre on the saved index and react to a rotation made while
     * paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (!this.initialLoadDone)
        {
            // Starts the header with today's date formatted by the collection, before any photo
            // dates are known.
            updateHeader(this.timelineCollection.formatDate(System.currentTimeMillis()), false);
            setupCollectionList(this.monthList, "Tapped On Month");
            setupCollectionList(this.yearList, "Tapped On Year");

            // Posted with a short delay so the container reports its laid-out width and height;
            // initialLoadDone is set before this runs.
            this.timelineContainer.postDelayed(new Runnable()
            {
                public void run()
                {
                    int width = timelineContainer.getWidth();
                    int height = timelineContainer.getHeight();

                    setupTimelineList(scrollPosition, width, height);
                    setupMonthList();
                    setupYearList();

                    // With a cached index the lists fill now; otherwise a refresh is requested and
                    // onPhotoCollectionInfoUpdate applies the index once it arrives.
                    TimelineIndex timeMap = ShoeboxData.getSetSettings();

                    if (timeMap != null)
                    {
                        applyTimelineIndex(timeMap);
                    }
                    else
                    {
                        dataManager.refreshPhotoCollections(true, FacetSummary.yearDayFacets);
                    }

                    if (initialIndex > 0)
                    {
                        // Posted again so the scroll happens after the grid built just above has
                        // been laid out.
                        timelineGrid.post(new Runnable()
                        {
                            public void run()
                            {
                                timelineGrid.scrollToPosition(initialIndex);
                            }
                        });
                    }
                }
            }, 16L);

            this.initialLoadDone = true;
        }
        else
        {
            if (this.timelineGrid != null)
            {
                this.timelineGrid.resetSelection();
            }

            // Scrolls only when the saved index lies outside the visible range, placing it near
            // the middle. Example: index 100 with positions 0 to 19 visible gives 100 - 20 / 2 =
            // 90; index 5 with 20 to 39 visible gives -5, clamped to 0.
            if ((this.timelineCollection != null) && (this.timelineCollection.hasPhotos()))
            {
                int index = ShoeboxData.getSelectedIndex();
                int first = this.timelineGrid.getFirstVisiblePosition();
                int last = this.timelineGrid.getLastVisiblePosition();

                boolean needScroll = (index != -1) && ((index < first) || (index > last));

                if (needScroll)
                {
                    final int scroll = Math.max(0, index - (last - first + 1) / 2);

                    this.timelineGrid.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            TimelineScreenActivity.this.timelineGrid.scrollToPosition(scroll);
                        }
                    }, 12L);
                }

            }

            // A rotation while paused is not seen by onConfigurationChanged's resize, so the grid
            // is just redrawn here.
            int newOrientation = getResources().getConfiguration().orientation;

            if (this.orientation != newOrientation)
            {
                this.orientation = newOrientation;
                this.timelineGrid.invalidate();
            }
        }
    }

    /**
     * Detaches from both shared singletons so they stop calling back into this activity, cancels
     * pending thumbnail work, then releases the grid and lists unless already released.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (this.photoAdapter != null)
        {
            this.photoAdapter = null;
        }

        if (this.photoLoader != null)
        {
            this.photoLoader.removeListener( this);
        }

        if (this.dataManager != null)
        {
            this.dataManager.removeListener(this);
        }

        if (this.thumbnailLoader != null)
        {
            this.thumbnailLoader.cancelPendingRequests();
            this.thumbnailLoader = null;
        }

        if ((this.timelineGrid != null) && (!this.timelineGrid.gridView.released))
        {
            this.timelineGrid.releaseGrid();
        }

        if ((this.monthList != null) && (!this.monthList.released))
        {
            this.monthList.release();
        }

        if ((this.yearList != null) && (!this.yearList.released))
        {
            this.yearList.release();
        }
    }

    /**
     * Forwards share results so the selector can finish or reset the share it started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (this.gridSelector != null)
        {
            this.gridSelector.onShareResult(this.timelineGrid, requestCode, resultCode);
        }
    }

    /**
     * Called by DataManager after a collection refresh; if an index is now cached it is applied
     * through a post on the container, which runs on the main thread.
     */
    @Override
    public void onPhotoCollectionInfoUpdate(FacetSummary photoCollection)
    {
        super.onPhotoCollectionInfoUpdate(photoCollection);

        final TimelineIndex timeMap = ShoeboxData.getSetSettings();

        if (timeMap != null)
        {
            this.timelineContainer.post(new Runnable()
            {
                public void run()
                {
                    applyTimelineIndex(timeMap);
                }
            });
        }
    }

    @Override
    public ShoeboxBaseActivity.NavTab currentTab()
    {
        return ShoeboxBaseActivity.NavTab.TIMELINE;
    }

    @Override
    public boolean isBottomNavigationBarEnabled()
    {
        return true;
    }

    /**
     * Grid labels are redrawn only when a cast photo key is active.
     */
    @Override
    public void displayCurrentChromecastPhoto(boolean navigate)
    {
        super.displayCurrentChromecastPhoto(navigate);

        String chromecastPhotoKey = getActiveChromecastPhotoKey();

        if (chromecastPhotoKey != null)
        {
            this.timelineGrid.refreshLabels();
        }
    }

    /**
     * Redraws grid labels after the cast device goes away.
     */
    @Override
    public void onChromecastDeviceDisconnected()
    {
        super.onChromecastDeviceDisconnected();

        this.timelineGrid.refreshLabels();
    }

    /**
     * If another page is showing, switches to the grid page; if the grid is already showing,
     * scrolls it back to the first photo.
     */
    @Override
    public void showTimelineScreen(boolean firstToTimeline)
    {
        this.timelineContainer.post(new Runnable()
        {
            public void run()
            {
                if (viewPager.getCurrentItem() != 0)
                {
                    viewPager.setCurrentItem(0, true);
                }
                else
                {
                    timelineGrid.gridView.scrollToPosition(0);
                }
            }
        });
    }

    @Override
    public boolean useCustomFinishTransition()
    {
        return (this.useCustomClose) || (super.useCustomFinishTransition());
    }

    /**
     * True only once the selector exists and is in selection mode.
     */
    private boolean isSelectionActive()
    {
        return (this.gridSelector != null) && (this.gridSelector.selecting);
    }

    /**
     * Sets the header from the year section at the given position, only on the year page and
     * outside selection. An index not yet loaded or a position out of range shows the status title
     * with the spinner on.
     */
    private void onYearScrolled(int position)
    {
        if ((isSelectionActive()) || (this.viewPager.getCurrentItem() != 2))
        {
            return;
        }

        String yearLabel = null;

        if ((this.timelineIndex != null) && (position >= 0) &&
                (position < this.timelineIndex.sections.size()))
        {
            PhotoSet photoCollection = this.timelineIndex.sections.get(position);

            yearLabel = photoCollection.getTitle();
        }

        String title = yearLabel != null ? yearLabel : getStatusTitle();

        updateHeader(title, yearLabel == null);
    }

    /**
     * Same as onYearScrolled for the month page, taking the title from the index's labels list at
     * the same position.
     */
    final void onMonthScrolled(int position)
    {
        if ((isSelectionActive()) || (this.viewPager.getCurrentItem() != 1))
        {
            return;
        }

        String monthLabel = null;

        if ((this.timelineIndex != null) && (position >= 0) &&
                (position < this.timelineIndex.monthSections.size()))
        {
            monthLabel = this.timelineIndex.labels.get(position);
        }

        String title = monthLabel != null ? monthLabel : getStatusTitle();

        updateHeader(title, monthLabel == null);
    }

    /**
     * Titles the grid page from the dates of the visible photos: at rest only the first photo's
     * date, while scrolling the first-to-last range. A date is null until its photo is in the
     * cache, and then the spinner shows and the header is retried later.
     */
    private void onTimelineScrolled(int firstPosition, int lastPosition)
    {
        if ((isSelectionActive()) || (this.timelineCollection == null) ||
                (this.viewPager.getCurrentItem() != 0))
        {
            return;
        }

        if (isSelectPhotoRequest())
        {
            showSelectionTitle();

            return;
        }

        String dateStart = formatPhotoDate(this.timelineCollection.getPhotoKey(firstPosition));
        boolean loading;

        if (!this.timelineGrid.scrolling)
        {
            loading = dateStart == null;

            updateHeader(buildRangeTitle(dateStart, null), loading);
        }
        else
        {
            String dateEnd = formatPhotoDate(this.timelineCollection.getPhotoKey(lastPosition));

            loading = (dateStart == null) || (dateEnd == null);

            updateHeader(buildRangeTitle(dateStart, dateEnd), loading);
        }

        // Retry the header once photo dates may have loaded
        if ((this.photoAdapter != null) && (loading))
        {
            // Removing any earlier pending copy first keeps at most one retry queued.
            this.timelineContainer.removeCallbacks(this.scrollRunnable);
            this.timelineContainer.postDelayed(this.scrollRunnable, 950L);
        }
    }

    /**
     * Posts a title for selection mode: the selected-count string once anything is picked, else a
     * prompt that depends on the kind of pick request.
     */
    final void showSelectionTitle()
    {
        this.timelineGrid.post(new Runnable()
        {
            public void run()
            {
                Resources res = TimelineScreenActivity.this.getResources();
                String noSelectionTitle = res.getString(R.string.galleryscreen_select_photos_empty);

                if (isSelectSinglePhotoRequest())
                {
                    noSelectionTitle = "Select Photo";
                }
                else if (isSelectMultiPhotoRequest())
                {
                    noSelectionTitle = "Select Photos";
                }

                int selectedCount = TimelineScreenActivity.this.gridSelector.selectedCount();
                String title = selectedCount > 0 ?
                        res.getString(R.string.galleryscreen_selected_photos, new Object[]{Integer.valueOf(selectedCount)}) :
                        noSelectionTitle;

                updateHeader(title, false);
            }
        });
    }

    /**
     * Posts only what changed. A null title leaves the current title. Example: with "May 2016"
     * shown and no spinner, updateHeader("May 2016", true) posts only the spinner change.
     */
    private void updateHeader(String title, boolean progress)
    {
        boolean sameTitle = (title == null) || (title.equals(this.titleText));
        boolean sameProgress = this.showProgress == progress;

        if ((sameTitle) && (sameProgress))
        {
            return;
        }

        if (!sameTitle)
        {
            this.titleText = title;
            this.progressView.removeCallbacks(this.setTitleRunnable);
            this.progressView.post(this.setTitleRunnable);
        }

        if (!sameProgress)
        {
            this.showProgress = progress;
            this.progressView.removeCallbacks(this.setProgressRunnable);
            this.progressView.post(this.setProgressRunnable);
        }
    }

    /**
     * Picks the loading title when online and the not-connected title when offline, as shown when
     * no date or label is available.
     */
    private String getStatusTitle()
    {
        boolean connected = AppUtils.isOnline((Context) this);
        Resources res = getResources();
        String title =
                res.getString(connected ? R.string.activity_title_content_loading : R.string.activity_title_not_connected);

        return title;
    }

    /**
     * Returns null when the key is null or the photo is not in the cache; the photo's timestamp is
     * in seconds and is scaled to milliseconds for formatDate.
     */
    private String formatPhotoDate(String photoKey)
    {
        MediaItem photo = photoKey != null ? this.photoLoader.getPhoto(photoKey) : null;

        String format = photo != null ? this.timelineCollection.formatDate(photo.timestamp * 1000L) : null;

        return format;
    }

    /**
     * Example: "March 2015" and "April 2015" give "March 2015 - April 2015"; equal dates or a null
     * end give only the start date; a null start gives the status title.
     */
    private String buildRangeTitle(String startDate, String endDate)
    {
        if ((startDate != null) && (endDate != null) && (!startDate.equals(endDate)))
        {
            this.titleBuilder.setLength(0);

            return this.titleBuilder.append(startDate).append(" - ").append(endDate).toString();
        }

        return startDate != null ? startDate : getStatusTitle();
    }

    /**
     * Adds one tab per entry of the timeline_sections array, upper-cased; tab positions are used
     * as pager positions, so the array order has to follow the three pages.
     */
    private void setupTabs()
    {
        Resources res = getResources();
        String[] titles = res.getStringArray(R.array.timeline_sections);
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");

        for (String title : titles)
        {
            CustomTextView tabView = (CustomTextView) inflater.inflate(R.layout.item_tabview, null);

            tabView.setText(title.toUpperCase());

            TabLayout.Tab tab = this.tabLayout.newTab().setCustomView(tabView);

            this.tabLayout.addTab(tab);
        }
    }

    /**
     * Both lists share the photo cache and thumbnail loader and report taps under the "Timeline"
     * analytics category.
     */
    private void setupCollectionList(PhotoCollectionListRecyclerView list, String selectionAction)
    {
        list.setUpAdapter(this, this.photoLoader, this.thumbnailLoader);
        list.enableSelection();
        list.setAnalyticsTags("Timeline", selectionAction);
    }

    /**
     * Builds the grid page for the given size. Phone or tablet resources give columns, rows and
     * spacing for the current orientation, and the cell size is width / columns, for example 1080
     * / 4 = 270 pixels.
     */
    private void setupTimelineList(int scrollPosition, int width, int height)
    {
        PhotoSet collection = this.timelineCollection;

        collection.setSource(this.photoLoader);

        Configuration config = getResources().getConfiguration();
        boolean isPortrait = config.orientation == 1;

        int maxCols = AppUtils.getInteger(this,
                isPortrait ? R.integer.timelinescreen_timeline_num_columns
                : R.integer.timelinescreen_timeline_num_columns_landscape);

        int maxRows = AppUtils.getInteger(this,
                isPortrait ? R.integer.timelinescreen_timeline_num_rows
                : R.integer.timelinescreen_timeline_num_rows_landscape);

        int spacing = AppUtils.getInteger(this, R.integer.timelinescreen_cell_spacing);

        if (AppUtils.isTablet(this))
        {
            maxCols = AppUtils.getInteger(this,
                    isPortrait ? R.integer.tablet_timelinescreen_timeline_num_columns
                    : R.integer.tablet_timelinescreen_timeline_num_columns_landscape);

            maxRows = AppUtils.getInteger(this,
                    isPortrait ? R.integer.tablet_timelinescreen_timeline_num_rows
                    : R.integer.tablet_timelinescreen_timeline_num_rows_landscape);

            spacing = AppUtils.getInteger(this, R.integer.tablet_timelinescreen_cell_spacing);
        }

        int cellSize = width / maxCols;

        this.timelineGrid = new PhotoCollectionLayout(this, this.photoLoader, collection,
                this.thumbnailLoader, null, null, cellSize, width, height, maxRows, maxCols, spacing)
        {
            @Override
            public final boolean isSelectable()
            {
                return true;
            }

            // A tap on a single-pick request returns the key and finishes. In normal browsing it
            // opens the single-photo screen at that position, first queueing a TINY copy if it is
            // not cached. While selecting, or on a multi-pick request, it toggles the key instead.
            @Override
            public final void onItemClicked(int position)
            {
                final String key = TimelineScreenActivity.this.timelineCollection.getPhotoKey(position);

                if (key == null)
                {
                    return;
                }

                TimelineScreenActivity context = TimelineScreenActivity.this;

                if (TimelineScreenActivity.this.isSelectSinglePhotoRequest())
                {
                    ShoeboxData.setSelectedPhotoKey(key);
                    TimelineScreenActivity.this.finish();

                    return;
                }

                if ((!TimelineScreenActivity.this.gridSelector.selecting) &&
                        (!TimelineScreenActivity.this.isSelectMultiPhotoRequest()))
                {
                    // Saves the position and current set in ShoeboxData before the single-photo
                    // screen starts, and the same position goes in the intent extras.
                    ShoeboxData.setSelectedIndex(position);

                    ShoeboxData.setCurrentSet(TimelineScreenActivity.this.timelineCollection);

                    Intent intent = new Intent(context, SinglePhotoScreenActivity.class);
                    AppUtils.setAnalyticsName(intent, "Sharing-Timeline");

                    if ((key != null) && (!TimelineScreenActivity.this.photoLoader.hasPhoto(key,
                            PhotoSize.TINY)))
                    {
                        TimelineScreenActivity.this.photoLoader.enqueuePhoto(
                                TimelineScreenActivity.this.timelineCollection, key,
                                PhotoSize.TINY, true);
                    }

                    TimelineScreenActivity.this.orientation = TimelineScreenActivity.this.getResources()
                            .getConfiguration().orientation;

                    Bundle extras = new Bundle();

                    extras.putInt("initialIndex", position);
                    intent.putExtras(extras);

                    TimelineScreenActivity.this.startActivityWithNoAnimation(intent);
                }
                else
                {
                    TimelineScreenActivity.this.gridSelector.toggleSelection(
                            TimelineScreenActivity.this.timelineGrid, key);
                    TimelineScreenActivity.this.showSelectionTitle();
                }
            }
        };

        this.timelineGrid.setTag(R.id.tag_analytics_category, "Timeline");
        this.timelineGrid.setTag(R.id.tag_analytics_action, "Tapped On Photo");

        // The grid runs these shared runnables on scroll and long press; click selection is off
        // because onItemClicked handles selection itself.
        this.timelineGrid.setCustomScrollRunnable(this.scrollRunnable);
        this.timelineGrid.setCustomLongPressRunnable(this.longPressRunnable);
        this.timelineGrid.setClickSelectionEnabled(false);

        this.timelineGrid.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        this.timelineGrid.setOnlyLoadInitialData(false);
        this.timelineGrid.markInitialized();

        // Made before being attached and before any tap can reach onItemClicked, which reads
        // gridSelector.
        this.gridSelector = new PhotoGridSelector();

        this.timelineGrid.setPhotoGridViewSelector(this.gridSelector);
        this.timelineGrid.setGridSize(width, height);

        // Clears any grid left in the tab container before adding this one.
        if (this.timelineTabContainer.getChildCount() > 0)
        {
            this.timelineTabContainer.removeAllViews();
        }

        this.timelineTabContainer.addView(this.timelineGrid);

        // With a saved position the grid jumps there and schedules an update; otherwise it
        // refreshes from the start.
        if (scrollPosition >= 0)
        {
            this.timelineGrid.scrollToPosition(scrollPosition);

            this.timelineGrid.gridView.scheduleUpdate();
        }
        else
        {
            this.timelineGrid.gridView.refreshGrid();
        }

        // Sets the header once for the starting position, treating -1 as the first photo.
        int labelPosition = scrollPosition == -1 ? 0 : scrollPosition;

        onTimelineScrolled(labelPosition, labelPosition);
    }

    /**
     * Keeps the header in step with the month list and turns a month tap into a jump on the grid
     * page.
     */
    private void setupMonthList()
    {
        this.monthList.setItemScrollListener(new PositionRecyclerView.ItemScrollListener()
        {
            @Override
            public final void onVisibleItemChanged(int visibleIndex, boolean changed)
            {
                if (changed)
                {
                    TimelineScreenActivity.this.onMonthScrolled(visibleIndex);
                }
            }

            @Override
            public final void onFirstItemSettled(int visibleIndex)
            {
                TimelineScreenActivity.this.onMonthScrolled(visibleIndex);
            }
        });

        this.monthList.setSelectionRunnable(new TaggedRunnable()
        {
            public void run()
            {
                // The payload is the tapped month's key; getMonthCount turns it into the grid
                // position where that month begins before the grid page opens.
                String date = (String) this.payload;

                sendAnalyticsEvent("Timeline", "Tapped On Month", date);

                TimelineIndex timeMap = TimelineScreenActivity.this.timelineIndex;
                int scrollTo = timeMap.getMonthCount(date);

                TimelineScreenActivity.this.viewPager.setCurrentItem(0);
                TimelineScreenActivity.this.timelineGrid.scrollToPosition(scrollTo);
                TimelineScreenActivity.this.timelineGrid.gridView.scheduleUpdate();
            }
        });
    }

    /**
     * Keeps the header in step with the year list and turns a year tap into a jump on the month
     * page.
     */
    private void setupYearList()
    {
        this.yearList.setItemScrollListener(new PositionRecyclerView.ItemScrollListener()
        {
            @Override
            public final void onVisibleItemChanged(int visibleIndex, boolean changed)
            {
                if (changed)
                {
                    TimelineScreenActivity.this.onYearScrolled(visibleIndex);
                }
            }

            @Override
            public final void onFirstItemSettled(int visibleIndex)
            {
                TimelineScreenActivity.this.onYearScrolled(visibleIndex);
            }
        });

        this.yearList.setSelectionRunnable(new TaggedRunnable()
        {
            public void run()
            {
                // The payload is the tapped year's key; getDayCount turns it into a position in
                // the month list.
                String date = (String) this.payload;

                sendAnalyticsEvent("Timeline", "Tapped On Year", date);

                TimelineIndex timeMap = TimelineScreenActivity.this.timelineIndex;
                int scrollTo = timeMap.getDayCount(date);

                // A year tap opens the month tab. The month list scrolls only if its layout manager
                // exists and the list is attached; otherwise it stays where it was.
                TimelineScreenActivity.this.viewPager.setCurrentItem(1);

                // scrollToPositionWithOffset with offset 0 puts that month at the top edge of the
                // list.
                PhotoCollectionListRecyclerView list = TimelineScreenActivity.this.monthList;

                if (list.getLayoutManager() != null)
                {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();

                    if (list.isAttachedToWindow())
                    {
                        layoutManager.scrollToPositionWithOffset(scrollTo, 0);
                    }
                }
            }
        });
    }

    /**
     * Stores the index, hands its month and year sections to the lists, then queues prefetches so
     * the first sections and the places they jump to have photos ready.
     */
    private void applyTimelineIndex(TimelineIndex timeMap)
    {
        this.timelineIndex = timeMap;

        if (this.timelineIndex.monthSections != null)
        {
            this.monthList.setPhotoCollectionList(this.timelineIndex.monthSections);
            this.monthList.notifyAdapterChanged();
        }

        if (this.timelineIndex.sections != null)
        {
            this.yearList.setPhotoCollectionList(this.timelineIndex.sections);
            this.yearList.notifyAdapterChanged();
        }

        PhotoSet collection = ShoeboxData.getTimelineCollection();
        List<PhotoSet> monthSections = this.timelineIndex.monthSections;
        List<PhotoSet> yearSections = this.timelineIndex.sections;
        int monthCount = monthSections.size();
        int yearCount = yearSections.size();

        // Up to 8 sections of each list, 16 photos per request.
        int maxSections = 8;
        int fill = 16;

        // Prefetch the first sections of both lists and the photos they jump to
        for (int n = maxSections - 1; n >= 0; n--)
        {
            if (n < yearCount)
            {
                PhotoSet photoCollection = yearSections.get(n);

                this.photoLoader.enqueuePrefetch(photoCollection, 0, fill, false);

                String year = photoCollection.key;

                if (year != null)
                {
                    // For each year, the month section at the year's month-list position is
                    // prefetched over positions scrollTo to scrollTo + 16.
                    int scrollTo = timeMap.getDayCount(year);
                    PhotoSet dayCollection = monthSections.get(scrollTo);

                    this.photoLoader.enqueuePrefetch(dayCollection, scrollTo, scrollTo + fill, false);
                }
            }

            if (n < monthCount)
            {
                PhotoSet photoCollection = monthSections.get(n);

                this.photoLoader.enqueuePrefetch(photoCollection, 0, fill, false);

                String month = photoCollection.key;

                if (month != null)
                {
                    // For each month, the grid collection is prefetched over the 16 positions from
                    // where that month starts.
                    int scrollTo = timeMap.getMonthCount(month);

                    this.photoLoader.enqueuePrefetch(collection, scrollTo, scrollTo + fill, false);
                }
            }
        }

        // Finally the first 200 grid photos are queued and the prefetch thread is woken to work
        // through the queue.
        this.photoLoader.enqueuePrefetch(this.timelineCollection, 0, 200, false);
        this.photoLoader.prefetchThread.wake();
    }

    /**
     * While selecting, the header shows the selection count on every page; otherwise it is rebuilt
     * from the first visible item of the given page.
     */
    private void scrollCurrentTab(int position)
    {
        if (this.gridSelector.selecting)
        {
            showSelectionTitle();

            return;
        }

        switch (position)
        {
            case 0:
                onTimelineScrolled(this.timelineGrid.getFirstVisiblePosition(),
                        this.timelineGrid.getLastVisiblePosition());
                break;

            case 1:
                onMonthScrolled(this.monthList.getFirstVisibleItem());
                break;

            case 2:
                onYearScrolled(this.yearList.getFirstVisibleItem());
        }
    }

    /**
     * Keeps the pager on the tapped tab, then logs the tap and refreshes the header once the first
     * load has run.
     */
    final class TabSelectedListener
            implements TabLayout.OnTabSelectedListener
    {
        TabSelectedListener()
        {
        }

        @Override
        public final void onTabUnselected(TabLayout.Tab tab)
        {
        }

        @Override
        public final void onTabReselected(TabLayout.Tab tab)
        {
        }

        @Override
        public final void onTabSelected(TabLayout.Tab tab)
        {
            final int position = tab.getPosition();

            TimelineScreenActivity.this.viewPager.setCurrentItem(position);

            if (!TimelineScreenActivity.this.initialLoadDone)
            {
                return;
            }

            switch (position)
            {
                case 0:
                    TimelineScreenActivity.this.sendAnalyticsEvent("Timeline", "Tapped On Timeline Tab", null);
                    break;
                case 1:
                    TimelineScreenActivity.this.sendAnalyticsEvent("Timeline", "Tapped On Month Tab", null);
                    break;
                case 2:
                    TimelineScreenActivity.this.sendAnalyticsEvent("Timeline", "Tapped On Year Tab", null);
                    break;
            }

            // Posted so the header is computed after the pager has switched to the new page; the
            // scroll handlers ignore calls for a page that is not current.
            TimelineScreenActivity.this.viewPager.post(new Runnable()
            {
                public void run()
                {
                    TimelineScreenActivity.this.scrollCurrentTab(position);
                }
            });
        }
    }

    /**
     * Serves three fixed views already in the activity layout: pages are shown and hidden rather
     * than added to and removed from the container.
     */
    final class TimelinePagerAdapter
            extends PagerAdapter
    {
        TimelinePagerAdapter()
        {
        }

        @Override
        public final int getCount()
        {
            return 3;
        }

        @Override
        public final int getItemPosition(Object object)
        {
            // -1 is PagerAdapter.POSITION_UNCHANGED, so pages keep their places when the adapter
            // is notified of changes.
            return -1;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // Views already sit in the layout, so instantiating only makes the view visible and
            // returns it as its own key for isViewFromObject.
            View view = viewForPage(position);

            if (view != null)
            {
                view.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            View view = viewForPage(position);

            // Hides the page only when the key matches the view for that position.
            if (view == object)
            {
                view.setVisibility(View.GONE);
            }
        }

        /**
         * Returns null for any position outside 0 to 2.
         */
        private View viewForPage(int position)
        {
            View view = null;

            switch (position)
            {
                case 0:
                    view = TimelineScreenActivity.this.timelineTabContainer;
                    break;
                case 1:
                    view = TimelineScreenActivity.this.monthList;
                    break;
                case 2:
                    view = TimelineScreenActivity.this.yearList;
            }

            return view;
        }
    }
}
