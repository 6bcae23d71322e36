/*
 * Wraps the story-preview list from StoryPreviewAdapter with a transparent spacer row at position
 * 0 and one status footer row at the end, and drives paged loading through a HomeFeedRepository.
 * The repository reports back through HomeListener, whose callbacks, except onRefreshComplete,
 * post onto handler before touching the list or the endReached and errorShown flags. Those flags,
 * together with the inherited loading flag, decide in getItemViewType which footer is shown, and
 * refreshFooter rebinds the last row after each change. Binding a story near the end while loading
 * is on requests the next page, and release detaches the repository's listener and timeout task.
 */
package com.milelix.shoebox.ui.home;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.HomeFeedRepository;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.component.story.StoryPreviewAdapter;

import java.util.LinkedList;
import java.util.List;

final class HomeAdapter extends StoryPreviewAdapter {
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the adapter; listener callbacks and near-end page requests run there.
     */
    private Handler handler;
    private Runnable reloadCallback;
    private HomeFeedRepository feed;
    /**
     * Set to true only by onEndReached and never cleared in this class; once set, the footer stays
     * at type 260 and bindHolder stops requesting pages.
     */
    private boolean endReached;
    /**
     * Set by onEmpty and cleared by onLoadStarted or by setLoading(true); while loading is on it
     * selects the error footer 259 instead of the spinner.
     */
    private boolean errorShown;
    private LayoutInflater inflater;
    /**
     * Shared by every error and offline footer as its button action; it asks for the next page
     * with user set to false.
     */
    private Runnable retryTask;
    /**
     * Minimum height in pixels of the transparent spacer row at position 0.
     */
    private int spacerHeight;

    HomeAdapter(Context context, Runnable reloadCallback, PhotoCache photoCache,
            ImageLoader imageLoader, int spacerHeight) {
        // Starts from an empty list; stories arrive later through HomeListener.onItemsLoaded.
        super(context, photoCache, imageLoader, new LinkedList<StoryPreview>());
        handler = new Handler();
        this.reloadCallback = reloadCallback;
        feed = new HomeFeedRepository(new HomeListener(), DataManager.getInstance(context));
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        retryTask = new Runnable() {
            @Override
            public void run() {
                HomeAdapter.this.refreshFeed(false);
            }
        };
        this.spacerHeight = spacerHeight;
    }

    /**
     * Walks positions from the last row down to 0, skips rows that fail hasItemAt, and hands every
     * featured preview to the repository instead of removing it here. Example: with 3 stories the
     * count is 5, so i runs 4, 3, 2, 1, 0, and i = 1 reads list index 0 through the shifted
     * getStoryPreview.
     */
    void removeFlagged() {
        for (int i = getItemCount() - 1; i >= 0; i--)
            if (hasItemAt(i)) {
                StoryPreview preview = getStoryPreview(i);
                if (preview.featured)
                    feed.sendStoryPreview(preview);
            }
    }

    /**
     * Stores the flag and rebinds the footer so getItemViewType can pick the matching footer type.
     */
    private void updateErrorState(boolean errorShown) {
        this.errorShown = errorShown;
        refreshFooter();
    }

    @Override
    public void removeStoryPreview(StoryPreview preview) {
        // Featured previews are passed to the repository rather than dropped from the list
        // directly; all others use the base removal.
        if (preview.featured)
            feed.sendStoryPreview(preview);
        else
            super.removeStoryPreview(preview);
    }

    @Override
    public LoadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public LoadingViewHolder createHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // View types carry getOrientation in the bits from 24 up and the local type in the low 12
        // bits; masking recovers the local type. Example: orientation 2 with type 258 gives (2 <<
        // 24) | 258 = 33554690, and 33554690 & 0xFFF = 258.
        int type = viewType & 0xFFF;

        switch (type) {
            // Top spacer
            case 256: {
                View headerView = new View(context);
                headerView.setMinimumHeight(spacerHeight);
                headerView.setBackgroundColor(Color.TRANSPARENT);
                return new LoadingViewHolder(headerView);
            }
            // Loading footers
            case 257:
            case 258: {
                View footerView;
                if (type == 257) {
                    footerView = createLoadingFooterPlaceholder(context);
                } else {
                    // Full width (-1 is MATCH_PARENT) and wrapped height (-2 is WRAP_CONTENT),
                    // with the spinner's top and bottom margins read from dimension resources.
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
                    params.topMargin = AppUtils.getDimensionPx(context,
                            R.dimen.homescreen_progress_spinner_margin_top);
                    params.bottomMargin = AppUtils.getDimensionPx(context,
                            R.dimen.homescreen_progress_spinner_margin_bottom);
                    footerView = inflater.inflate(R.layout.item_progress_spinner, null);
                    footerView.setLayoutParams(params);
                }
                return new LoadingViewHolder(footerView);
            }
            // Load error footer
            case 259: {
                // The wording depends on whether any stories are already listed: with some it
                // offers Retry, with none it offers Reload.
                boolean more = hasItems();
                String message = (more ? "Error loading more." : "Error loading stories.")
                        + " Please try again.";
                String button = more ? "Retry" : "Reload";
                return new LoadingViewHolder(StoryHelper.createErrorView(inflater, retryTask,
                        message, button, !more));
            }
            // End of feed
            case 260:
                return new LoadingViewHolder(createLoadingFooterPlaceholder(context));
            // Offline footers
            case 261:
            case 262: {
                // getItemViewType returns 262 when stories exist and 261 when none do, so the
                // button reads Load More or Reload.
                boolean more = type == 262;
                String button = more ? "Load More" : "Reload";
                return new LoadingViewHolder(StoryHelper.createErrorView(inflater, retryTask,
                        "You seem to be offline right now.", button, !more));
            }
            case 263:
                return new LoadingViewHolder(new View(context));
        }

        // Any type not handled above is a story row and is built by the base adapter.
        return super.createHolder(parent, viewType);
    }

    @Override
    public void bindHolder(LoadingViewHolder holder, int position) {
        // Spacer and footer rows have nothing to bind; their content is fixed when the holder is
        // created.
        switch (getItemViewType(position) & 0xFFF) {
            case 256:
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
                return;
        }

        try {
            super.bindHolder(holder, position);

            // Asks for more when one of the last five rows binds while loading is on, the end is
            // not reached and stories exist. Example: 20 stories give a count of 22, so binding
            // position 17 or later qualifies.
            boolean needsMore = !endReached && hasItems() && position >= getItemCount() - 5
                    && loading;
            if (needsMore)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshFeed(false);
                    }
                });
        } catch (ClassCastException | NullPointerException e) {
            // Records the adapter size, position and holder class as crash keys before logging, so
            // a mismatched holder or missing item is reported without crashing the list.
            AppUtils.setCrashKey("home_recycler_count", Integer.toString(getItemCount()));
            AppUtils.setCrashKey("home_recycler_view_position", Integer.toString(position));
            AppUtils.setCrashKey("home_recycler_view_holder", holder.getClass().getName());

            AppUtils.logException(e);
        }
    }

    @Override
    public StoryPreview getStoryPreview(int position) {
        // Position 0 is the spacer, so adapter position p maps to list index p - 1.
        return super.getStoryPreview(position - 1);
    }

    @Override
    public int getItemCount() {
        // One extra row for the top spacer and one for the footer.
        return super.getItemCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        int adapterType = getOrientation();
        // 0x100 equals 256, the spacer type handled in createHolder.
        if (position == 0)
            return adapterType << 24 | 0x100;
        else if (position == getItemCount() - 1) {
            // The footer type is chosen in this order: end reached gives 260; otherwise while
            // loading, 259 if an error is shown, else the spinner 258; when not loading, 261 with
            // no stories or 262 with some.
            if (endReached)
                return adapterType << 24 | 260;
            int type;
            if (loading)
                type = errorShown ? 259 : 258;
            else if (!hasItems())
                type = 261;
            else
                type = 262;
            return adapterType << 24 | type;
        }

        return super.getItemViewType(position);
    }

    @Override
    public boolean setLoading(boolean loading) {
        // A false result from the base class ends the call with no footer change.
        if (!super.setLoading(loading))
            return false;

        // Turning loading on after an error clears the error and asks for the next page again; any
        // other accepted change only rebinds the footer.
        if (loading && errorShown) {
            updateErrorState(false);
            refreshFeed(false);
        } else
            refreshFooter();

        return true;
    }

    @Override
    public void release() {
        super.release();

        // Detaches the feed's listener from the data manager and drops any queued timeout task.
        HomeFeedRepository feed = this.feed;
        feed.dataSync.removeListener(feed.syncListener);
        feed.handler.removeCallbacks(feed.timeoutTask);
    }

    final void refreshFeed(boolean user) {
        // Passes the user flag straight through; the retry button and near-end binding both pass
        // false.
        feed.loadNextPage(user);
    }

    private void refreshFooter() {
        // Rebinding the last row makes RecyclerView ask getItemViewType again, which swaps the
        // footer view when its state has changed.
        notifyItemChanged(getItemCount() - 1);
    }

    private final class HomeListener implements HomeFeedRepository.HomeFeedListener {
        @Override
        public void onLoadStarted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateErrorState(false);
                }
            });
        }

        @Override
        public void onItemsLoaded(final List<? extends StoryPreview> items) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wildcard list is cast to the base adapter's element type, and the add
                    // runs on handler's thread.
                    addStoryPreviews((List<StoryPreview>) items);
                }
            });
        }

        @Override
        public void onStoryPreviewChanged(final StoryPreview oldPreview, final StoryPreview newPreview) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    replaceStoryPreview(oldPreview, newPreview, true);
                }
            });
        }

        @Override
        public void onRefreshComplete() {
            // Runs the reload callback on whichever thread the repository calls from; unlike the
            // other callbacks it is not posted to handler.
            reloadCallback.run();
        }

        @Override
        public void onEndReached() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    endReached = true;
                    // Rebinds the footer so it becomes the end-of-feed placeholder.
                    refreshFooter();
                }
            });
        }

        @Override
        public void onEmpty() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Marks the error state, which shows the error footer while loading is on.
                    updateErrorState(true);
                }
            });
        }
    }

    private boolean hasItems() {
        // Counts only stories; this.getItemCount always adds the two extra rows and so could never
        // be zero.
        return super.getItemCount() > 0;
    }

    private static View createLoadingFooterPlaceholder(Context context) {
        // Empty view used for the 257 footer and for the end-of-feed footer.
        return new View(context);
    }

}
