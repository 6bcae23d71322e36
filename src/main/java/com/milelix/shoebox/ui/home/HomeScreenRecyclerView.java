/*
 * Shows the home feed in a recycler view and loads it page by page through the shared
 * HomefeedManager, whose updates arrive at a listener registered at construction and removed in
 * onDetach. fetchPage asks the manager for a batch of tagged items, or for the first page serves
 * cached tags directly, and arms a delayed auto-refresh task after each network request. A
 * presenter must be set before paging or refreshing does anything; requestRefresh and refreshFeed
 * both go through it.
 */
package com.milelix.shoebox.ui.home;

import android.content.Context;
import android.support.v7.widget.au;
import android.support.v7.widget.cx;
import android.util.AttributeSet;

import com.milelix.shoebox.data.HomefeedCache;
import com.milelix.shoebox.data.HomefeedListener;
import com.milelix.shoebox.data.HomefeedManager;
import com.milelix.shoebox.data.model.HomefeedTags;
import com.milelix.shoebox.ui.component.recycler.BaseRecyclerView;

import java.util.List;

public class HomeScreenRecyclerView extends BaseRecyclerView {

    // ====================================================================================
    // PRIVATE CONSTANTS
    // ====================================================================================

    private static final String TAG = HomeScreenRecyclerView.class.getSimpleName();

    // ====================================================================================
    // DATA MEMBERS
    // ====================================================================================

    HomeFeedPresenter presenter;

    // ====================================================================================
    // OTHER DATA MEMBERS
    // ====================================================================================

    private cx layoutManager;

    HomefeedListener feedListener;
    HomefeedManager feedManager;

    private Runnable autoRefreshTask;
    /**
     * Set once onDetach has run.
     */
    boolean detached;

    int pageOffset;     // pageOffset to fetch next
    int batchSize; // number of items asked for last page
    /**
     * True while a page request is outstanding; fetchPage starts no other request while it is set.
     */
    boolean loading;

    Runnable pendingTask;

    // ====================================================================================
    // CONSTRUCTOR METHODS
    // ====================================================================================

    public HomeScreenRecyclerView(Context context) {
        this(context, null);
    }

    public HomeScreenRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeScreenRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout manager is built with the class tag and installed below.
        layoutManager = new au(TAG);
        feedListener = new HomefeedListenerImpl(this, (byte) 0);
        feedManager = HomefeedManager.getInstance(context);
        // Registered for the life of the view; onDetach removes it so the manager stops calling a
        // detached view.
        feedManager.addListener(feedListener);

        autoRefreshTask = new AutoRefreshRunnable(this);

        setHasFixedSize(true);
        setLayoutManager(layoutManager);

    }

    @Override
    public final boolean requestRefresh(boolean force) {

        boolean doRefresh = super.requestRefresh(force);

        // When the base class allows a refresh, a forced one with more pages left fetches the next
        // page from the network; any other refresh lets the presenter load more.
        if (doRefresh && presenter != null) {
            if (force && presenter.hasMore) {
                presenter.setLoading(false);
                fetchPage(false);
            } else {
                presenter.loadMore();
            }
        }

        return doRefresh;
    }


    // ====================================================================================
    // [START] - Lifecycle callbacks
    // ====================================================================================

    @Override
    public final void onDetach() {

        super.onDetach();

        detached = true;
        if (feedManager != null) {
            feedManager.removeListener(feedListener);
        }

    }

    public final void refreshFeed () {

        if (presenter != null) {
            presenter.attach(feedManager);
        }
    }

    public final void fetchPage(boolean older) {
        // The first page asks for 3 items and every later page for 12.
        int askBatchSize = this.pageOffset == 0 ? 3 : 12;

        int requestPageOffset = this.pageOffset;

        String[] tags = HomefeedTags.tags;
        if (presenter != null && !loading && requestPageOffset <= this.pageOffset) {

            // A paused presenter gets no request, and loading is cleared so a later call can try
            // again.
            if (presenter.paused) {
                loading = false;
                return;
            }

            batchSize = askBatchSize;
            loading = true;

            presenter.setLoading(false);
            // A foreground fetch needs both an older-page request and a forced refresh on the
            // presenter; requestRefresh passes false, so its fetches are never foreground.
            boolean isForeground = older && presenter.forceRefresh;
            // A non-foreground first page comes from the cache when one exists, handed to the
            // listener at once as if the manager had answered, with no network request and no
            // auto-refresh.
            if (!isForeground && requestPageOffset == 0) {

                List<HomefeedTags> cached = HomefeedCache.getCachedTags();
                if (cached != null) {

                    feedListener.onHomefeedUpdate(requestPageOffset, askBatchSize, cached, true, true);

                    return;
                }
            }


            feedManager.fetch(requestPageOffset, askBatchSize, tags, isForeground);
            // Removing before posting keeps at most one auto-refresh pending and restarts its 7
            // second delay on each fetch.
            removeCallbacks(autoRefreshTask);
            // run after 7 seconds
            postDelayed(autoRefreshTask, 7000);
        }
    }



}
