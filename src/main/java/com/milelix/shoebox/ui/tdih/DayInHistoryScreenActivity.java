/*
 * Shows the photo sets taken on one calendar day across several years, starting from a
 * date-ordered set kept in ShoeboxData. onCreate finishes at once unless such a set exists;
 * otherwise it registers with PhotoCache and DataManager and ties the recycler's scroll events to
 * the toolbar title. The first onResume shows a cached facet summary that has the day and year
 * facets, or asks DataManager for one, and onPhotoCollectionInfoUpdate shows it when it arrives.
 * showCollections builds a DayList, queues prefetch and metadata work, and installs a fresh
 * adapter. onDestroy releases the recycler, removes both listeners and cancels loader requests.
 */
package com.milelix.shoebox.ui.tdih;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.DayIndex;
import com.milelix.shoebox.cache.DayList;
import com.milelix.shoebox.cache.FacetSummary;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.home.HomeScreenActivity;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * @class DayInHistoryScreenActivity
 *
 */
public class DayInHistoryScreenActivity extends ShoeboxBaseActivity {
    //
    // Private Members
    //
    private String     title;
    private TextView   titleView;
    private PhotoCache photoCache;
    private ImageLoader uiHandler;
    private DataManager syncManager;
    private DayInHistoryScreenRecyclerView recyclerView;
    private View recyclerContainer;
    /**
     * Set by the first onResume, so later resumes do not queue the data load again.
     */
    private boolean loaded;
    private PhotoSet collectionInfo;
    private FacetSummary photoCollectionInfo;
    private Runnable updateTitle;
    private int orientation;
    private boolean homeOnClose;

    //
    // Overriden Methods
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PhotoSet collectionInfo = ShoeboxData.getPreviousSet();
        // homeOnClose has not been read yet, so finishing here never starts the home screen.
        if (collectionInfo == null || !collectionInfo.isDateOrder()) {
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            homeOnClose = extras.getBoolean("homeOnClose", false);
        }

        this.collectionInfo = collectionInfo;

        photoCache = PhotoCache.getInstance(this);
        photoCache.addListener(this);

        syncManager = DataManager.getInstance(this);
        syncManager.addListener(this);

        uiHandler = new ImageLoader(Looper.getMainLooper(), photoCache);

        orientation = getResources().getConfiguration().orientation;
        setContentView(R.layout.view_dayinhistoryscreen);

        title = AppUtils.getStringRes(this, R.string.activity_title_day_in_history);
        View v = AppUtils.createDefaultToolbar(this, title);
        titleView = (TextView) v.findViewById(R.id.actionbarTitle);

        recyclerContainer = findViewById(R.id.historyView);
        recyclerView = (DayInHistoryScreenRecyclerView) findViewById(R.id.historyListView);
        recyclerView.setItemScrollListener(new PositionRecyclerView.ItemScrollListener() {
            @Override
            public void onVisibleItemChanged(final int position, final boolean exact) {
                // Only exact position changes retitle; onFirstItemSettled always does.
                if (exact != true) {
                    return;
                }

                updateTitleForPosition(position);
            }

            @Override
            public void onFirstItemSettled(final int position) {
                updateTitleForPosition(position);
            }
        });

        // The runnable reads the title field when it runs, so it shows the latest value even if
        // that value changed after the post.
        updateTitle = new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
            }
        };

        Intent intent = getIntent();
        if (intent.getBooleanExtra("pushNotification", false)) {
            // user launched from push notification
            syncManager.refreshStories();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (recyclerView == null) {
            return;
        }

        int newOrientation = newConfig.orientation;
        // Only a real orientation change triggers the delayed relayout below.
        if (newOrientation == orientation) {
            return;
        }

        orientation = newOrientation;
        recyclerView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // The container size is read inside the delayed runnable, so the recycler gets the
                // dimensions measured after the change.
                int visibleWidth = recyclerContainer.getWidth();
                int visibleHeight = recyclerContainer.getHeight();
                recyclerView.setOrientation(orientation);
                recyclerView.setVisibleRange(visibleWidth, visibleHeight);
                recyclerView.resetViews();
            }
        }, 390);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!loaded) {
            // The facet lookup runs from the container's message queue, after onResume has
            // returned.
            recyclerContainer.post(new Runnable() {
                @Override
                public final void run() {
                    FacetSummary collectionInfo = ShoeboxData.getCollections();

                    String[] requiredFacets = FacetSummary.dayYearFacets;
                    if (collectionInfo == null || !collectionInfo.matchesFacets(requiredFacets)) {
                        syncManager.refreshPhotoCollections(true, requiredFacets);
                    } else {
                        showCollections(collectionInfo);
                    }
                }
            });

            loaded = true;
        } else {
            // Later resumes only record a changed orientation; nothing is laid out again here.
            int newOrientation = getResources().getConfiguration().orientation;

            if (orientation != newOrientation) {
                orientation = newOrientation;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (recyclerView != null && recyclerView.released != true) {
            // Cleanup views
            recyclerView.release();
        }

        if (photoCache != null) {
            photoCache.removeListener(this);
        }

        if (syncManager != null) {
            syncManager.removeListener(this);
        }

        if (uiHandler != null) {
            uiHandler.cancelPendingRequests();
            uiHandler = null;
        }
    }

    @Override
    public void finish() {
        if (homeOnClose) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            startActivity(intent);
        }

        super.finish();
    }

    @Override
    public void onPhotoCollectionInfoUpdate(final FacetSummary collectionInfo) {
        super.onPhotoCollectionInfoUpdate(collectionInfo);

        // The shared summary from ShoeboxData is used, not the argument, and nothing is shown
        // while it is null.
        this.photoCollectionInfo = ShoeboxData.getCollections();

        if (this.photoCollectionInfo != null) {
            recyclerContainer.post(new Runnable() {
                @Override
                public final void run() {
                    showCollections(DayInHistoryScreenActivity.this.photoCollectionInfo);
                }
            });
        }
    }

    //
    // Private Methods
    //
    private void updateTitleForPosition(int position) {
        String title;

        DayInHistoryScreenRecyclerView.DayInHistoryAdapter dayAdapter = recyclerView.historyAdapter;
        if (dayAdapter != null) {
            // Position 0 keeps the default title. Other positions map two rows to each day entry:
            // positions 1 and 2 use entry 0, and positions 3 and 4 use entry 1.
            if (position != 0 && dayAdapter.dataSource != null) {
                String year = dayAdapter.dataSource.getDay((position - 1) / 2);
                // Month and day, separated by '-'
                String[] monthDay = DayList.getMonthDay(dayAdapter.dataSource.query).split("[-]");
                String month = monthDay[0];
                String day = monthDay[1];
                // Calendar months are zero-based, so a month string of 3 becomes index 2. The
                // static DayList.calendar is changed in place.
                DayList.calendar.set(Calendar.YEAR, Integer.valueOf(year).intValue());
                DayList.calendar.set(Calendar.MONTH, Integer.valueOf(month).intValue() - 1);
                DayList.calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day).intValue());
                title = DateFormat.getDateInstance(DateFormat.LONG).format(DayList.calendar.getTime());
            } else {
                title = AppUtils.getStringRes(this, R.string.activity_title_day_in_history);
            }
        } else {
            title = AppUtils.getStringRes(this, R.string.activity_title_day_in_history);
        }

        // The title is posted only when it changes, and removeCallbacks keeps at most one update
        // pending.
        if (!this.title.equals(title)) {
            this.title = title;

            titleView.removeCallbacks(updateTitle);
            titleView.post(updateTitle);
        }
    }

    private void showCollections(FacetSummary summary) {
        this.photoCollectionInfo = summary;
        DayIndex dayIndex = summary.provider;
        String[] years = summary.getNames("year", false);
        // Years are ordered case-insensitively before the DayList is built.
        Arrays.sort(years, String.CASE_INSENSITIVE_ORDER);

        DayList daySet = new DayList(dayIndex, years, collectionInfo);

        // Prefetch of the first 16 photos is queued for every set, from last to first, with a
        // single wake at the end.
        for (int i = daySet.getCount() - 1; i >= 0; i--) {
            PhotoSet collection = daySet.getItem(i);
            photoCache.enqueuePrefetch(collection, 0, 16, false);
        }
        photoCache.prefetchThread.wake();
        recyclerView.resetViews();

        DayInHistoryScreenRecyclerView.DayInHistoryAdapter dayAdapter =
                new DayInHistoryScreenRecyclerView.DayInHistoryAdapter(this, daySet, photoCache, uiHandler);

        int count = daySet.getCount();
        for (int i = 0; i < count; i++) {
            PhotoSet collection = daySet.getItem(i);
            collection.setSource(photoCache);
            // Metadata is limited to what fits the visible rows: a set of 5 photos with a visible
            // count of 8 queues 5.
            int visibleCount = dayAdapter.rowPosition(recyclerView.getContext(), 1);
            photoCache.enqueueMetadata(collection, 0, Math.min(collection.total, visibleCount), false);
        }
        photoCache.metadataThread.wake();

        // The adapter is stored on the recycler so updateTitleForPosition can read its data
        // source.
        recyclerView.historyAdapter = dayAdapter;
        recyclerView.setAdapter(recyclerView.historyAdapter);
    }
}
