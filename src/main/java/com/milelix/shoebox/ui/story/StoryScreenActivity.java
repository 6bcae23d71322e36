/*
 * Shows one story, named by the "storyId" extra, as a scrolling list of sections in a
 * StoryScreenRecyclerView, and lets the user select photos to share, delete or hand back to a
 * caller that asked for a pick. onCreate reads the extras and builds two toolbars plus a set of
 * Runnables; onResume gives those Runnables to the recycler view on the first pass and restores
 * selection and scroll position on later passes. The inner StoryHost holds the selection and
 * pushes each change to the visible grid rows. updateActionBarContent runs on scroll, selection
 * and rotation events, swaps toolbars and rebuilds the menu. The fields it writes (title,
 * selectionMode, chromecastHidden) are then read by the menu callbacks.
 */
package com.milelix.shoebox.ui.story;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.story.Gallery;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.CompatColorDrawable;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.PhotoSelection;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.component.story.StoryRecyclerBase;
import com.milelix.shoebox.ui.component.story.grid.base.BaseGridItem;
import com.milelix.shoebox.ui.component.story.grid.card.ViewAllComponent;
import com.milelix.shoebox.ui.home.HomeScreenActivity;

public class StoryScreenActivity extends ShoeboxBaseActivity {
    private static final String TAG = "StoryScreenActivity";

    private PhotoCache store;
    private ImageLoader handler;
    private DataManager syncManager;
    private StoryHost host;
    private LayoutInflater inflater;

    /**
     * Holds the status bar height from AppUtils.getStatusBarHeight, not a screen dimension.
     */
    private int screenSize;

    private View rootView;
    private View loadingView;
    private TextView titleView;
    private View shareButton;
    private ViewGroup errorView;
    private ViewGroup offlineView;
    private StoryScreenRecyclerView recyclerView;

    private String title;

    /**
     * Stays null without extras, and then onCreate finishes before any view is set up.
     */
    private String storyId;
    private int actionBarSize;
    /**
     * When true, finish() starts HomeScreenActivity before closing this screen.
     */
    private boolean homeOnClose;
    /**
     * When true, useCustomFinishTransition returns false, so the default transition is used.
     */
    private boolean defaultClose;

    /**
     * Last orientation seen. onConfigurationChanged compares against it so it can skip the
     * relayout when nothing changed.
     */
    private int currentOrientation;

    /**
     * All of these are built once in onCreate. The content, offline and error runnables are handed
     * to recyclerView.setup in onResume.
     */
    private Runnable updateTitleRunnable;
    private Runnable retryRunnable;
    private Runnable showContentRunnable;
    private Runnable showOfflineRunnable;
    private Runnable showErrorRunnable;
    private Runnable reloadRunnable;
    /**
     * Both TaggedRunnables read the photo id from their tag field when run, and ignore a null tag.
     */
    private TaggedRunnable longPressRunnable;
    private TaggedRunnable selectMediaRunnable;

    /**
     * actionBarBackground starts at alpha 0. The other two drawables are created only when alpha
     * is unsupported, and then they are swapped instead.
     */
    private CompatColorDrawable actionBarBackground;
    private CompatColorDrawable transparentBackground;
    private CompatColorDrawable selectionBackground;

    /**
     * Null until onCreateOptionsMenu first runs. It is kept so the menu can be rebuilt outside the
     * framework callback.
     */
    private Menu optionsMenu;
    private Toolbar selectionToolbar;
    private Toolbar defaultToolbar;
    /**
     * True while selectionToolbar is the support action bar. updateActionBarContent sets it from
     * the heading and the scroll position, not from the selection state.
     */
    private boolean selectionMode;
    /**
     * Set by the posted setup in onResume, so later resumes take the refresh path.
     */
    private boolean initialized;
    /**
     * Copied from showTitleBar in updateActionBarContent; onPrepareOptionsMenu hides the cast item
     * while it is true.
     */
    private boolean chromecastHidden;
    /**
     * Created on first use and shared by both toolbars.
     */
    private View.OnClickListener navigationClickListener;

    /**
     * Selection host bound to this activity whose collection is ShoeboxData's featured set. Its
     * callbacks refresh the action bar and the visible grid rows.
     */
    final class StoryHost extends PhotoSelection {
        @Override
        public Context getContext() {
            return StoryScreenActivity.this;
        }

        @Override
        public PhotoSet getCollection() {
            return ShoeboxData.getFeaturedSet();
        }

        @Override
        public void onSelectionUpdated() {
            // Runs first because the selected count changes the title text and the share button.
            updateActionBarContent(recyclerView.getFirstVisibleItem());

            // Row labels are refreshed only once the selection has ended.
            if (!host.selecting) { // selection ended
                // clear all status of view all rows
                StoryRecyclerBase recyclerBase =
                        StoryScreenActivity.this.recyclerView;
                StoryRecyclerBase.StoryAdapter adapter = recyclerBase.storyAdapter;
                if (adapter != null) {
                    // Walks adapter positions from last to first. findViewHolderForAdapterPosition
                    // returns null for rows that are not laid out, and those rows are skipped.
                    for (int j = (adapter.getItemCount() - 1); j >= 0; j--) {
                        RecyclerView.ViewHolder v = recyclerBase.findViewHolderForAdapterPosition(j);
                        if (v == null)
                            continue;
                        int type = adapter.getItemViewType(j);
                        // A nonzero value under the 0x0F00 mask marks a row handled as
                        // ViewAllComponent. For example, type 0x0102 gives group 0x0100 and is
                        // refreshed, while type 0x0005 gives group 0 and is skipped.
                        int group = type & 0x0F00;
                        if (group != 0) {
                            ViewAllComponent c = (ViewAllComponent) v;
                            c.gridView.refreshLabels();
                        }
                    }
                }
            }
        }

        @Override
        public void onSelectionChanged(final String targetId) {
            // sync other components
            StoryRecyclerBase recyclerBase = StoryScreenActivity.this.recyclerView;
            StoryRecyclerBase.StoryAdapter adapter = recyclerBase.storyAdapter;
            if (adapter != null) {
                for (int j = (adapter.getItemCount() - 1); j >= 0; j--) {
                    RecyclerView.ViewHolder v = recyclerBase.findViewHolderForAdapterPosition(j);
                    if (v == null)
                        continue;
                    int type = adapter.getItemViewType(j);
                    int group = type & 0x0F00;
                    if (group != 0) {
                        BaseGridItem c = (ViewAllComponent) v;
                        int index = c.photoCollection != null ?
                                c.photoCollection.indexOf(targetId) : -1;
                        if (index != -1) {
                            c.gridView.selectItem(index);
                            c.gridView.refreshLabels();
                        }
                    }
                }
            }
        }

        @Override
        public void onSelectionStarted() {
            // Rebuilds the menu so the selection items show up. Nothing happens if the menu has
            // not been created yet.
            if (optionsMenu != null) {
                optionsMenu.clear();
                onCreateOptionsMenu(optionsMenu);
                onPrepareOptionsMenu(optionsMenu);
            }
        }
    }

    /**
     * Ignores null or unchanged titles. Removing the pending runnable before posting collapses
     * quick successive updates during scrolling into one text set, and that set reads the newest
     * title field when it runs.
     */
    private void updateTitle(final String newTitle) {
        if (newTitle == null || newTitle.equals(title))
            return;
        title = newTitle;

        recyclerView.removeCallbacks(updateTitleRunnable);
        recyclerView.post(updateTitleRunnable);
    }

    /**
     * Chooses the title text, the share button visibility, the toolbar and the background from the
     * pick mode, the selection state, the heading and the scroll position.
     */
    private void updateActionBarContent(final int firstItem) {
        final boolean hasHeader = recyclerView.getHeadingText() != null;
        boolean hasTitle = false;

        // Example: in a pick request with 3 selected, the title becomes storyscreen_selected_media
        // formatted with 3 and share is shown. With 0 selected, the title is the activity title,
        // or the select_media_empty string when selecting outside a pick, and share is hidden.
        if (isSelectPhotoRequest() || host.selecting) {
            String temp = getResources().getString(R.string.storyscreen_select_media_empty);
            if (isSelectPhotoRequest()) {
                temp = getTitle().toString();
            }
            int selected = host.selectedCount();
            if (selected > 0) {
                temp = getResources().getString(R.string.storyscreen_selected_media, selected);
                hasTitle = true;
            }
            updateTitle(temp);
        } else {
            // Outside selection, the title is the current section heading, or an empty string with
            // share hidden when there is no heading.
            String currentTitle = recyclerView.getHeadingText();
            updateTitle(currentTitle != null ? currentTitle : "");
            hasTitle = currentTitle != null;
        }

        // INVISIBLE keeps the button's layout space, so the title does not shift.
        final int shareVisibility = hasTitle ? View.VISIBLE : View.INVISIBLE;
        if (shareButton.getVisibility() != shareVisibility) {
            shareButton.setVisibility(shareVisibility);
        }

        // The title bar shows when there is a heading or the first visible item is past position
        // 0. Otherwise it shows once item 0's bottom rises above topPadding + toolbarHeight. With
        // 24 + 56 = 80, a bottom of 70 shows it, a bottom of 120 does not, and -1 (unknown) does
        // not.
        boolean showTitleBar = (hasHeader || firstItem > 0);
        if (!showTitleBar) {
            int firstItemBottom = recyclerView.getFirstVisibleItemBottom();
            showTitleBar = (firstItemBottom != -1) &&
                    (firstItemBottom < (recyclerView.topPadding +
                            recyclerView.toolbarHeight));
        }
        // Takes effect the next time onPrepareOptionsMenu runs.
        chromecastHidden = showTitleBar;

        // Toolbars are swapped only on a change, which avoids calling setSupportActionBar and
        // rebuilding the menu on every scroll event.
        if (selectionMode != showTitleBar) {
            selectionMode = showTitleBar;
            if (selectionMode) {
                selectionToolbar.setVisibility(View.VISIBLE);
                defaultToolbar.setVisibility(View.INVISIBLE);
                setSupportActionBar(selectionToolbar);
            } else {
                defaultToolbar.setVisibility(View.VISIBLE);
                selectionToolbar.setVisibility(View.INVISIBLE);
                setSupportActionBar(defaultToolbar);
            }

            // The action bar has changed, so the menu is cleared and reinflated through the
            // overridden callbacks.
            if (optionsMenu != null) { // rebuild action bar
                optionsMenu.clear();
                onCreateOptionsMenu(optionsMenu);
                onPrepareOptionsMenu(optionsMenu);
            }
        }

        // Without alpha support, the background switches between two solid drawables instead of
        // fading.
        if (!CompatColorDrawable.isAlphaSupported()) {
            getSupportActionBar().setBackgroundDrawable(
                    showTitleBar ?
                            selectionBackground :
                            transparentBackground);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncManager = DataManager.getInstance(this);

        store = PhotoCache.getInstance(this);
        // Drops any thumbnail and photo loads already queued on the shared cache instance before
        // this screen starts requesting.
        store.clearThumbnailQueue();
        store.clearPhotoQueue();

        currentOrientation = getResources().getConfiguration().orientation;
        // Built on the main looper and the shared cache; onDestroy cancels its pending requests
        // and clears the field.
        handler = new ImageLoader(Looper.getMainLooper(), store);

        host = new StoryHost();
        actionBarSize = AppUtils.getDimensionPx(this, R.dimen.action_bar_size);
        screenSize = AppUtils.getStatusBarHeight(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            storyId = extras.getString("storyId");
            homeOnClose = extras.getBoolean("homeOnClose", false);
            defaultClose = extras.getBoolean("defaultClose", false);
        }

        // Returns before setContentView, so every view field stays null. This is why onDestroy
        // checks rootView and recyclerView for null.
        if (storyId == null) {
            finish();
            return;
        }

        setContentView(R.layout.view_storyscreen);

        rootView = findViewById(R.id.storyscreen);
        loadingView = findViewById(R.id.loadingView);
        errorView = (ViewGroup) findViewById(R.id.errorView);
        offlineView = (ViewGroup) findViewById(R.id.offlineView);

        recyclerView = (StoryScreenRecyclerView) findViewById(R.id.storyRecyclerView);
        // Both the settle event and the visible-change event route the new first position into
        // updateActionBarContent.
        recyclerView.setItemScrollListener(new PositionRecyclerView.ItemScrollListener() {
            @Override
            public void onFirstItemSettled(int position) {
                updateActionBarContent(position);
            }

            @Override
            public void onVisibleItemChanged(int position, boolean firstItem) {
                updateActionBarContent(position);
            }
        });
        // The back toolbar carries the title and the share button and starts hidden. The dark
        // toolbar is shown first, with no elevation.
        selectionToolbar = (Toolbar) AppUtils.createBackToolbar(this, "", StoryHelper.getRequestCode());
        defaultToolbar = (Toolbar) AppUtils.createDarkToolbar(this, AppUtils.getStringRes(this, R.string.empty));
        selectionToolbar.setVisibility(View.INVISIBLE);
        AppUtils.setElevationCompat(defaultToolbar, 0f);

        setSupportActionBar(defaultToolbar);

        // updateTitleRunnable writes into this view, which lives in the selection toolbar.
        titleView = (TextView) selectionToolbar.findViewById(R.id.actionbarTitle);

        actionBarBackground = new CompatColorDrawable(AppUtils.getColor(this, R.color.actionbar_background));
        actionBarBackground.setAlphaSafe(0);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);

        if (!CompatColorDrawable.isAlphaSupported()) {
            transparentBackground = new CompatColorDrawable(AppUtils.getColor(this,
                    R.color.transparent));
            selectionBackground = new CompatColorDrawable(AppUtils.getColor(this,
                    R.color.actionbar_background));
            getSupportActionBar().setBackgroundDrawable(transparentBackground);
        }

        // Pick requests replace the activity title, which updateActionBarContent shows while
        // nothing is selected.
        if (isSelectSinglePhotoRequest()) {
            setTitle("Select Photo");
        } else if (isSelectMultiPhotoRequest()) {
            setTitle("Select Photos");
        }

        shareButton = selectionToolbar.findViewById(R.id.actionbarShareBtn);
        // During selection, share opens quick share for the selected photos. Otherwise it runs the
        // header action registered for the current heading's section id, if the adapter has one.
        TouchFeedback.setOnClickWithFeedback(shareButton, R.color.touch_feedback_dark,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (host.selecting) {
                            StoryHelper.openQuickShare(StoryScreenActivity.this,
                                    host, recyclerView, "Sharing-Story");
                        } else {
                            String sectionId = recyclerView.getHeadingSectionId();
                            StoryScreenRecyclerView screenView = recyclerView;
                            if (screenView.adapter != null) {
                                Runnable headerAction = screenView.adapter.headerActions.get(sectionId);
                                if (headerAction != null) {
                                    headerAction.run();
                                }
                            }
                        }
                    }
                }
        );

        updateTitleRunnable = new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
            }
        };

        // Checks connectivity and tells the adapter whether to show loading. When offline, it
        // reposts itself every 4000 ms. When online, it reloads the story. The loop ends once the
        // device is online or when onDestroy removes it from rootView.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                boolean isOnline = AppUtils.isOnline(StoryScreenActivity.this);
                StoryRecyclerBase recyclerBase = recyclerView;
                if (recyclerBase.storyAdapter != null) {
                    recyclerBase.storyAdapter.setLoading(isOnline);
                }
                if (!isOnline) { // schedule retry
                    rootView.postDelayed(this, 4000);
                } else { // online
                    if (recyclerView != null) {
                        recyclerView.loadStory(storyId);
                    }
                }
            }
        };

        // Each state runnable posts again to rootView, so the visibility changes run on the UI
        // thread whatever thread the recycler view calls them from.
        showContentRunnable = new Runnable() {
            @Override
            public void run() {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideStateViews();

                        if (recyclerView.getVisibility() != View.VISIBLE) {
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        showOfflineRunnable = new Runnable() {
            @Override
            public void run() {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideStateViews();
                        // The offline view is rebuilt only when it is not already visible, so
                        // repeated calls do not inflate it again. Its button runs reloadRunnable.
                        if (offlineView.getVisibility() != View.VISIBLE) {
                            View v = StoryHelper.createErrorView(inflater, reloadRunnable,
                                    "You seem to be offline right now.",
                                    "Reload",
                                    false);
                            offlineView.removeAllViews();
                            offlineView.addView(v);
                            offlineView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        showErrorRunnable = new Runnable() {
            @Override
            public void run() {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideStateViews();
                        // Same pattern as the offline view, with a Retry button that also runs
                        // reloadRunnable.
                        if (errorView.getVisibility() != View.VISIBLE) {
                            View v = StoryHelper.createErrorView(inflater, reloadRunnable,
                                    "Error loading story. Please try again.",
                                    "Retry",
                                    false);
                            errorView.removeAllViews();
                            errorView.addView(v);
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        // Plain reload used by the Reload and Retry buttons in the state views.
        reloadRunnable = new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null) {
                    recyclerView.loadStory(storyId);
                }
            }
        };

        longPressRunnable = new TaggedRunnable() {
            @Override
            public void run() {
                // Long press does nothing in pick and Messenger requests. Otherwise it restarts
                // the selection from the pressed photo id through host.reselect.
                if (isSelectPhotoRequest() || isFacebookMessengerRequest()) {
                    return; // long press disabled for pick requests
                }
                final String selectionId = tag;
                if (selectionId == null)
                    return;

                host.reselect(recyclerView, selectionId);
            }
        };

        selectMediaRunnable = new TaggedRunnable() {
            @Override
            public void run() {
                // Only active in pick requests, which is also the only case in which onResume
                // registers it. It stores the chosen key in ShoeboxData and closes.
                if (!isSelectPhotoRequest()) {
                    return;
                }
                final String mediaId = tag;
                if (mediaId == null)
                    return;

                ShoeboxData.setSelectedPhotoKey(mediaId);
                finish(); // complete photo selection
            }
        };

        // Registers for the sync callbacks (connection, authentication and upgrade errors) that
        // are removed again in onDestroy.
        syncManager.addListener(this);

        // Any exception from reading the extra or refreshing is caught and dropped, so creation
        // completes regardless.
        try {
            final boolean isFromPushNotification = getIntent().getBooleanExtra(
                    "pushNotification", false);
            if (isFromPushNotification) {
                // refresh data
                syncManager.refreshStories();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Clears every cache held by the shared PhotoCache instance.
        if (store != null) {
            store.clearAllCaches();
        }
    }

    @Override
    public void onConnectionError(int status) {
        // Statuses 0, 2 and 3 schedule retryRunnable after 4000 ms. Removing it first keeps at
        // most one retry pending from these calls. All other statuses are ignored.
        switch (status) {
            case 0:
            case 2:
            case 3: // schedule a connectivity check and reload
                rootView.removeCallbacks(retryRunnable);
                rootView.postDelayed(retryRunnable, 4000);
                break;
            default: // ignore other errors
                break;
        }
    }

    @Override
    public void onAuthenticationError() {
        // Goes through the overridden finish(), so homeOnClose still opens the home screen.
        finish();
    }

    @Override
    public void onUpgradeRequiredError() {
        finish();
    }

    @Override
    public boolean useLightChromecastIcon() {
        // Light icon while the default toolbar is the action bar, or whenever a cast session is
        // connected.
        return !selectionMode ||
                super.isChromecastConnected();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume defers setup with post. The setup hands the state runnables, the
        // selector and the long-press handler to the recycler view, adds the media picker only for
        // pick requests, then loads the story.
        if (!initialized) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setup(StoryScreenActivity.this, store,
                            handler, showContentRunnable,
                            showOfflineRunnable, showErrorRunnable);
                    if (isSelectPhotoRequest()) {
                        recyclerView.setSelectMediaRunnable(selectMediaRunnable);
                    }

                    recyclerView.setGridViewSelector(host);
                    recyclerView.setLongPressRunnable(longPressRunnable);
                    recyclerView.loadStory(storyId);
                    initialized = true;
                }
            });
        } else { // refresh, if needed
            final int newOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation != newOrientation) {
                currentOrientation = newOrientation;
            }

            // Reapplies the selection marks to the rows after returning to this screen.
            if (host.selecting)
                recyclerView.refreshSelection(); // refresh selected items

            StoryRecyclerBase.StoryAdapter storyAdapter = recyclerView.storyAdapter;
            // The flag is cleared before loading, so the pending items are loaded once.
            if (storyAdapter != null && storyAdapter.pendingLoad) { // load pending items
                storyAdapter.pendingLoad = false;
                StoryHelper.loadStory(storyAdapter.pendingTarget, storyAdapter.pendingItems);
            }

            // scroll back to the pending photo if it belongs to this story
            int pendingIndex = ShoeboxData.getSelectedIndex();
            // Scrolling back happens only when the featured set's key resolves to this story's id;
            // otherwise onResume returns here.
            PhotoSet collection = ShoeboxData.getFeaturedSet();
            String featuredId = collection != null ?
                    StoryHelper.extractStoryId(collection.key) : null;
            if (featuredId == null || !featuredId.equals(storyId)) {
                // pending photo is not part of current collection, return
                return;
            }

            // Finds the first section whose gallery contains the pending photo key. sectionCount
            // is -1 when sections is null, so the loop does not run.
            final String pendingKey = collection.getPhotoKey(pendingIndex);
            int sectionIndex = -1;
            StoryScreenRecyclerView.StoryAdapter adapter = recyclerView.adapter;
            if (adapter != null) {
                int sectionCount = adapter.sections != null ? adapter.sections.size() : -1;
                for (int j = 0; j < sectionCount; j++) {
                    Gallery gallery = adapter.getSection(j).gallery;
                    if (gallery != null && gallery.photoUrls.contains(pendingKey)) {
                        sectionIndex = j;
                        break;
                    }
                }
            }
            if (sectionIndex == -1) {
                return;
            }

            if (adapter == null)
                return;
            Gallery section = adapter.getSection(sectionIndex).gallery;
            // The section index is used as the adapter position. If that row is not laid out, or
            // has no gallery, the list just scrolls to the row.
            BaseGridItem item = (BaseGridItem) recyclerView.findViewHolderForAdapterPosition(sectionIndex);
            if (item == null || section == null) {
                recyclerView.layoutManager.scrollToPosition(sectionIndex);
                return;
            }

            // Clamps the index to the last grid child: photo index 12 with 8 children gives 7. An
            // index of -1 makes getChildAt return null, which leaves the offset at 0.
            final int itemIndex = Math.min(section.indexOfPhoto(pendingKey),
                    item.gridView.getGridChildCount() - 1);
            final View itemView = item.gridView.gridView.getChildAt(itemIndex);
            // scroll the scene to the referenced position
            int offset = 0;
            if (itemView != null) {
                // With an unknown screen height, the child's top is aligned to the top. Otherwise,
                // for top 900, screenHeight 1000 and height 200, offset = 900 - 800*2/5 = 580, and
                // the negative offset scrolls the row up so the child sits 320 px down.
                offset = (item.screenHeight <= 0) ?
                        itemView.getTop()
                        : itemView.getTop() - (item.screenHeight - itemView.getHeight()) * 2 / 5;
            }
            recyclerView.layoutManager.scrollToPositionWithOffset(sectionIndex, -offset);
        }
    }

    @Override
    public boolean useCustomFinishTransition() {
        // defaultClose forces the platform transition even if the base class would use a custom
        // one.
        return !defaultClose && super.useCustomFinishTransition();
    }

    @Override
    public void onDestroy() {
        // Each cleanup step checks for null, since onCreate may have finished before creating
        // these objects.
        super.onDestroy();

        if (recyclerView != null) {
            // Detaches the recycler view once, skipping the call if it is already detached.
            if (!recyclerView.detached) {
                recyclerView.onDetached();
            }
        }

        if (store != null) {
            store.removeListener(this);
        }

        if (syncManager != null) {
            syncManager.removeListener(this);
        }

        if (rootView != null) {
            // Stops the offline retry loop so it cannot reload after destruction.
            rootView.removeCallbacks(retryRunnable);
        }

        if (handler != null) {
            handler.cancelPendingRequests();
            handler = null;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int newOrientation = newConfig.orientation;
        // Same orientation: nothing to relayout.
        if (newOrientation == currentOrientation)
            return;

        currentOrientation = newOrientation; // save new orientation
        // After a 390 ms delay, it reads the new root size, applies the orientation and the
        // visible range, forces a relayout through the adapter, and recomputes the action bar for
        // the new first item.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int screenWidth = rootView.getWidth();
                final int screenHeight = rootView.getHeight();

                recyclerView.setOrientation(currentOrientation);
                recyclerView.setVisibleRange(screenWidth, screenHeight);
                recyclerView.notifyAdapterChanged(); // trigger re-layout

                updateActionBarContent(recyclerView.getFirstVisibleItem());
            }
        }, 390);
    }

    @Override
    public void onBackPressed() {
        // Back first ends an active selection. In a pick request this also completes the pick and
        // closes; otherwise the screen stays open.
        if (host != null && host.selecting) {
            host.endSelection(recyclerView);

            if (isSelectPhotoRequest()) {
                finish(); // photo selection completed, close
            }

            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (host != null) {
            // Share results are forwarded to the host with the list so it can update the
            // selection.
            host.onShareResult(recyclerView, requestCode, resultCode);
        }
    }

    @Override
    public void finish() {
        // The home screen is started before super.finish(), so closing a screen opened with
        // homeOnClose lands on home.
        if (homeOnClose) {
            startActivity(new Intent(this, HomeScreenActivity.class));
        }
        super.finish();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);

        // Every toolbar made the action bar gets the same listener. The nav arrow therefore goes
        // through onBackPressed and ends a selection before leaving.
        if (navigationClickListener == null) {
            navigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBackPressed();
                }
            };
        }
        toolbar.setNavigationOnClickListener(navigationClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflates menu_story on every rebuild, since callers clear the menu first.
        getMenuInflater().inflate(R.menu.menu_story, menu);

        final int itemCount = menu.size();
        for (int i = 0; i < itemCount; ++i) {
            MenuItem item = menu.getItem(i);
            final int itemId = item.getItemId();

            switch (itemId) {
                case R.id.menu_cancel:
                case R.id.menu_clear:
                case R.id.menu_multi_delete:
                    // A showAsAction value of 0 (never) forces cancel, clear and multi-delete into
                    // the overflow menu.
                    android.support.v4.view.MenuItemCompat.setShowAsAction(item, 0);
                    break;
            }
        }

        // Kept so selection and toolbar changes can rebuild this menu later.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        // Example: selecting outside a pick with 2 selected shows cancel, clear and delete. With 0
        // selected only cancel shows. In any pick or Messenger request all three stay hidden, and
        // done appears only for multi-photo picks.
        final boolean isSelecting = (host != null && host.selecting);
        final boolean hasSelection = (host != null && host.selectedCount() > 0);
        final boolean hasMediaSelected = isSelectPhotoRequest() || isFacebookMessengerRequest();

        // These lookups depend on menu_story having been inflated by onCreateOptionsMenu. Only the
        // cast item is null-checked.
        MenuItem cancel = menu.findItem(R.id.menu_cancel);
        MenuItem clear = menu.findItem(R.id.menu_clear);
        MenuItem done = menu.findItem(R.id.menu_done_select);
        MenuItem delete = menu.findItem(R.id.menu_multi_delete);
        MenuItem chromecast = menu.findItem(R.id.action_chromecast);

        cancel.setVisible(isSelecting && !hasMediaSelected);
        clear.setVisible(isSelecting && hasSelection && !hasMediaSelected);
        done.setVisible(isSelectMultiPhotoRequest());
        delete.setVisible(isSelecting && hasSelection && !hasMediaSelected);

        if (chromecast != null) {
            // This method only ever hides the cast item; the next menu rebuild inflates it visible
            // again.
            if (chromecastHidden) {
                chromecast.setVisible(false);
            }
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Each handled action is followed by refreshSelection, so the rows reflect the new
        // selection state. Unhandled items fall through to super.
        switch (item.getItemId()) {
            case R.id.menu_cancel: // end selection
                host.endSelection(recyclerView);
                handled = true;
                break;

            case R.id.menu_clear: // restart selection
                host.restartSelection(recyclerView);
                handled = true;
                break;

            case R.id.menu_multi_delete: // delete selection
                host.deleteSelection(recyclerView, store);
                handled = true;
                break;

            case R.id.menu_done_select: // done selection
                // Stores all selected keys for the caller, then closes to complete a multi-photo
                // pick.
                ShoeboxData.setSelectedPhotoKeys(host.selectedKeys);
                finish(); // complete photo selection
                handled = true;
                break;
        }

        if (handled) {
            recyclerView.refreshSelection();
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Hides the loading, error and offline views, changing each one only if it is not already
     * GONE.
     */
    private void hideStateViews() {
        if (loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }

        if (errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
        }

        if (offlineView.getVisibility() != View.GONE) {
            offlineView.setVisibility(View.GONE);
        }
    }
}
