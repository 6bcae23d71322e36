/*
 * Keeps a photo grid in step with one PhotoSet and drives what the PhotoCache loads for it. The
 * constructor picks a grid layout manager by tile style, and showAlbum attaches an AlbumObserver
 * to the current set and hands the set to the adapter. Set events and album changes funnel through
 * scheduleUpdate into refreshGrid. refreshGrid builds a load window around the visible positions,
 * stretched in the scroll direction, enqueues images for it and asks for metadata where keys are
 * still missing. GridDividerDecoration draws strokes over each laid-out child and skips header and
 * footer rows through flags set with the providers.
 */
package com.milelix.shoebox.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CustomGridLayoutManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PhotoSelection;
import com.milelix.shoebox.ui.common.PositionRecyclerView;

import java.util.LinkedList;

/**
 * A grid view for displaying photos in albums.
 */
public final class PhotoGridView extends PositionRecyclerView {

    /** Multiplier of the visible range used when preloading in the scroll direction. */
    private static final int defaultSpanCount =
            AppUtils.hasLowMemory() ? 3 : 5;

    /** The style of tiles to show. */
    public TileStyle gridStyle;

    /** The number of spans to show. */
    private int spanCount;

    /** The photo cache. */
    public PhotoCache imageLoader;

    /** The current album to display. */
    private PhotoSet album;

    /** The observer of album changes. */
    private AlbumObserver albumObserver;

    /** Handler bound to the main looper. */
    public Handler handler;

    /** Whether to skip preloading a random photo of the album. */
    public boolean suppressAutoLoad;

    /** Grid divider. */
    private GridDividerDecoration decoration;

    /** The first item position that last was shown. */
    private int lastFirstPosition;

    /** The position change seen on the last refresh. */
    private int lastScrollDirection;

    /** The underlying adapter used for displaying photos. */
    public PhotoGridAdapter adapter;

    /** The generic layout manager used. */
    public GridLayoutManager layoutManager;

    /** The runnable to invoke for grid refresh. */
    private Runnable updateTask;

    /** Whether no refresh has completed yet. */
    private boolean firstPass = true;

    /**
     * Set once refreshGrid has asked for the first metadata of an empty, hidden set, so later
     * refreshes do not ask again; showAlbum and the end of the outermost transaction clear it.
     */
    private boolean preloadPending;

    /**
     * While true, the preload window and the metadata prefetch shrink to one visible range;
     * showAlbum sets it, so callers must clear it to get the wider windows.
     */
    private boolean onlyLoadInitialData;

    /** Set once the owning layout has finished setting the grid up. */
    public boolean initialized;

    public PhotoGridView(Context context, TileStyle gridStyle, int gridSpan, int strokeWidth) {
        super(context, null, 0);

        this.gridStyle = gridStyle;
        this.spanCount = gridSpan;

        // Bound to the main looper no matter which thread builds the view.
        handler = new Handler(Looper.getMainLooper());
        albumObserver = new AlbumObserver();
        decoration = new GridDividerDecoration(strokeWidth);

        // HIGHLIGHT ignores gridSpan and lays out two rows that scroll horizontally; JUMBOTRON
        // uses gridSpan columns scrolling vertically.
        switch (this.gridStyle) {
            case JUMBOTRON:
                layoutManager = new CustomGridLayoutManager(context, spanCount,
                        GridLayoutManager.VERTICAL);
                break;
            case HIGHLIGHT:
                layoutManager = new CustomGridLayoutManager(context, 2,
                        GridLayoutManager.HORIZONTAL);
                break;
            default:
                layoutManager = new CustomGridLayoutManager(context, spanCount);
                break;
        }

        // Tells RecyclerView that adapter changes do not alter the view's own size, so item
        // inserts and removals skip a full relayout of the parent.
        setHasFixedSize(true);
        setLayoutManager(layoutManager);
        setAdapter(adapter);

        addItemDecoration(decoration);

        // Created once, so scheduleUpdate can remove and re-post the same instance.
        updateTask = new Runnable() {
            @Override
            public void run() {
                refreshGrid();
            }
        };

        // Without an item animator, the notifyItemChanged calls from the observer rebind tiles in
        // place with no change animation.
        setItemAnimator(null);
    }

    /** Set the header provider for the current adapter. */
    public void setHeaderContentProvider(GridContentProvider provider) {
        if (adapter != null) {
            // The divider flags must match the providers, since a header or footer takes a whole
            // row and shifts every photo position by one; notifyDataSetChanged is needed because
            // the item count changes too.
            decoration.skipFirst = provider != null;
            adapter.headerProvider = provider;
            adapter.notifyDataSetChanged();
        }
    }

    /** Set the footer provider for the current adapter. */
    public void setFooterContentProvider(GridContentProvider provider) {
        if (adapter != null) {
            decoration.skipLast = provider != null;
            adapter.footerProvider = provider;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the number of items in the grid.
     *
     * @return the number of items in the grid
     */
    public int getItemCount() {
        // Returns -1 when there is no adapter; the divider decoration reads this count to find the
        // footer position.
        int count = -1;
        if (adapter != null) {
            count = adapter.getItemCount();
        }
        return count;
    }

    /**
     * Display an album in the grid view.
     *
     * @param album the album to display
     * @param limit the maximum number of items to show
     */
    public void showAlbum(PhotoSet album, int limit) {
        if (adapter == null) {
            return;
        }

        // Forgets the previous scroll state, so the next refresh sees lastFirstPosition -1 and,
        // for a first position of 0, computes dn = 1, a forward scroll.
        lastFirstPosition = -1;
        lastScrollDirection = 0;
        // A newly shown set starts with the one-screen windows until setOnlyLoadInitialData(false)
        // is called.
        onlyLoadInitialData = true;
        preloadPending = false;

        PhotoSet prevAlbum = this.album;
        // The listener moves only when the instance changes, so showing the same set again with a
        // new limit does not register the observer twice.
        if (prevAlbum != null && album != prevAlbum) {
            prevAlbum.removeListener(albumObserver);
        }

        this.album = album;
        if (this.album != null && this.album != prevAlbum) {
            this.album.addListener(albumObserver);
        }

        adapter.bindAlbum(album, limit);
        scheduleUpdate();
    }

    /** Set the number of columns to show in the grid view. */
    public void setSpanCount(int numColumns) {
        // Changes only the layout manager; the spanCount field read when the view was built keeps
        // its value.
        layoutManager.setSpanCount(numColumns);
    }

    /** Update the range of visible items. */
    @Override
    public void setVisibleRange(int visStart, int visEnd) {
        if (adapter != null) {
            adapter.setVisibleRange(visStart, visEnd);
        }
    }

    /** Set the style of the grid. */
    public void setGridStyle(TileStyle gridStyle) {
        if (adapter != null) {
            adapter.setGridStyle(gridStyle);
        }
    }

    /** Release resources. */
    @Override
    public void release() {
        super.release();
        // Detaching stops the set from calling into a released view, and the null album makes
        // isCurrentAlbum reject any event still in flight.
        if (album != null) {
            album.removeListener(albumObserver);
            album = null;
        }
    }

    /** Set the selection checker. */
    public void setPhotoGridViewSelector(PhotoSelection selectionChecker) {
        if (adapter != null) {
            adapter.selectionChecker = selectionChecker;
        }
    }

    /** Set whether only initial data and images should load. */
    public void setOnlyLoadInitialData(boolean onlyLoad) {
        onlyLoadInitialData = onlyLoad;
    }

    /** Helper class that observes album changes and updates the UI. */
    final class AlbumObserver extends PhotoSet.PhotoSetListenerAdapter {
        /** The depth of batch updates. */
        private int batchDepth;

        /** The photos which need to be refreshed. */
        private LinkedList<String> pendingIds;

        private AlbumObserver() {
            pendingIds = new LinkedList<String>();
        }

        /**
         * Transactions may nest; batchDepth counts the open ones so that deferred work runs only
         * when the outermost one ends.
         */
        @Override
        public void onTransactionStarted(String albumKey) {
            if (!isCurrentAlbum(albumKey))
                return;

            // Every start, nested or not, drops the keys gathered so far.
            pendingIds.clear();
            batchDepth++;
        }

        @Override
        public void onTransactionEnded(String albumKey) {
            if (!isCurrentAlbum(albumKey))
                return;

            PhotoCache cache = imageLoader;
            // An end with no open transaction is ignored, which keeps batchDepth from going
            // negative.
            if (batchDepth == 0) {
                return;
            }

            batchDepth--;
            if (batchDepth == 0) {
                if (preloadPending) {
                    preloadPending = false;
                }

                // Warms the cache with one random photo of the set at MEDIUM size, but only if
                // neither MEDIUM nor FULLSCREEN is cached for it already.
                if (!suppressAutoLoad) {
                    if (!suppressAutoLoad) {
                        String randomPhotoKey = album.pickRandomPhoto();
                        if (randomPhotoKey != null) {
                            boolean hasMedium =
                                    cache.hasPhoto(randomPhotoKey, PhotoSize.MEDIUM);
                            boolean hasFullscreen =
                                    cache.hasPhoto(randomPhotoKey, PhotoSize.FULLSCREEN);
                            if (!hasMedium && !hasFullscreen) {
                                cache.enqueuePhoto(album, randomPhotoKey,
                                        PhotoSize.MEDIUM, true);
                            }
                        }
                    }
                }

                // Keys deferred by onPhotoMetadataChanged during the batch are loaded here in one
                // pass.
                if (pendingIds.size() > 0) {
                    scheduleUpdate();

                    // The copy means the clear below does not empty the list passed to the cache.
                    LinkedList<String> dirty = new LinkedList<String>(pendingIds);
                    // Regular tile sizes go as a single thumbnail batch; other styles need a size
                    // per position, so each key is enqueued alone with the size for its current
                    // index.
                    if (StoryHelper.isRegularSize(gridStyle)) {
                        cache.enqueueThumbnails(album, dirty);
                    } else {
                        for (String photoKey : dirty) {
                            int uiIndex = album.indexOf(photoKey);
                            PhotoSize size = StoryHelper.getStoryCellSize(gridStyle, uiIndex);
                            cache.enqueuePhoto(album, photoKey, size, true);
                        }
                    }
                    pendingIds.clear();
                }
            }
        }

        @Override
        public void onPhotoMetadataChanged(String albumKey, int index, String photoKey) {
            if (!isCurrentAlbum(albumKey))
                return;

            // The size depends on the cell position, for example position 0 in JUMBOTRON or
            // HIGHLIGHT spans the whole row.
            PhotoSize selectionSize = StoryHelper.getStoryCellSize(gridStyle, index);
            // If the image for this cell is already cached, only the tile is rebound; otherwise
            // the load is deferred while a batch is open, or enqueued at once outside one.
            if (imageLoader.hasPhoto(photoKey, selectionSize)) {
                refreshItem(photoKey);
            } else {
                if (batchDepth > 0) {
                    pendingIds.add(photoKey);
                } else {
                    scheduleUpdate();
                    imageLoader.enqueuePhoto(album, photoKey, selectionSize, true);
                }
            }
        }

        /**
         * Each ready image, at any size, asks the adapter to rebind the matching tile.
         */
        @Override
        public void onPhotoReady(String albumKey, String photoKey, PhotoSize size) {
            if (!isCurrentAlbum(albumKey))
                return;

            refreshItem(photoKey);
        }

        @Override
        public void onPhotoAdded(String albumKey, final int index, String photoKey) {
            if (!isCurrentAlbum(albumKey))
                return;

            // The count update and notification are posted to the view's message queue rather than
            // run in the caller.
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getOuter().adapter != null) {
                            PhotoGridAdapter ga = getOuter().adapter;
                            // Copies the set's current total into the adapter before notifying, so
                            // getItemCount agrees with the change.
                            ga.albumTotal = ga.album.total;
                            // Adapter positions include the header row, so with a header, album
                            // index 4 is item 5.
                            int offsetIndex = ga.headerProvider != null ? index + 1 : index;
                            if (offsetIndex != -1) {
                                ga.notifyItemChanged(offsetIndex);
                            }
                        }
                    } finally {
                        // In finally, a refresh is scheduled even if the update throws.
                        scheduleUpdate();
                    }
                }
            });
        }

        @Override
        public void onPhotoRemoved(String albumKey, int index, String photoKey) {
            if (!isCurrentAlbum(albumKey))
                return;

            // Only sets that report isAlbum get the position refresh; other sets ignore single
            // removals here.
            if (album != null && album.isAlbum()) {
                // refresh the affected position the same way as for an added photo
                onPhotoAdded(albumKey, index, photoKey);
            }
        }

        /**
         * A bulk removal is treated as a change of total; the current-set check happens in
         * onTotalChanged.
         */
        @Override
        public void onPhotosRemoved(String albumKey, String[] photoKeys) {
            onTotalChanged(albumKey);
        }

        @Override
        public void onTotalChanged(String albumKey) {
            if (!isCurrentAlbum(albumKey))
                return;

            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Posted like onPhotoAdded, so the adapter total is re-read on the view's
                        // thread before it is told of the change.
                        adapter.albumTotal = adapter.album.total;
                        notifyAdapterChanged();
                    } finally {
                        scheduleUpdate();
                    }
                }
            });
        }

        /**
         * Events from any other set, and every event after release, are ignored.
         */
        private boolean isCurrentAlbum(String albumKey) {
            return album != null && album.key.equals(albumKey);
        }

        private void refreshItem(String photoKey) {
            if (adapter != null) {
                adapter.refreshThumbnail(photoKey);
            }
        }

        /**
         * Lets the posted runnables reach the enclosing view's adapter field.
         */
        final PhotoGridView getOuter() {
            return PhotoGridView.this;
        }
    }

    /** A divider decoration for the grid. */
    public final class GridDividerDecoration extends RecyclerView.ItemDecoration {

        private int strokeWidth;
        private Paint paint;
        private Rect bounds;

        boolean skipFirst;
        boolean skipLast;

        public GridDividerDecoration(int strokeWidth) {
            bounds = new Rect();
            this.strokeWidth = strokeWidth;

            // The paint exists only for a positive width; onDrawOver returns before drawing
            // otherwise, so the paint is never used while null.
            if (this.strokeWidth > 0) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                paint.setColor(0xFFFFFFFF);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(this.strokeWidth);
            }
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(canvas, parent, state);

            if (strokeWidth <= 0)
                return;

            // The count includes header and footer rows, so count - 1 is the footer position
            // checked by skipLast.
            int count = PhotoGridView.this.getItemCount();
            int span = PhotoGridView.this.layoutManager.getSpanCount();
            GridLayoutManager.SpanSizeLookup sizeLookup = PhotoGridView.this.layoutManager.getSpanSizeLookup();

            // check all children for draw positions
            int childCount = parent.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View child = parent.getChildAt(index);

                int childPos = parent.getChildAdapterPosition(child);
                int spanSize = (sizeLookup != null) ? sizeLookup.getSpanSize(childPos) : span;
                // spanSize is the child's own span: 1 for a regular tile and the full span count
                // for full-row items.
                int halfSpanSize = spanSize / 2;

                // discard invalid views etc.
                if (childPos == -1 || skipFirst && childPos == 0 || skipLast && childPos == count - 1)
                    continue;

                // One Rect is reused for every child on every frame instead of allocating during
                // drawing.
                bounds.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());

                // 1. top divider
                canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, paint);

                // 2. column divider
                int effectivePos = skipFirst ? (childPos - 1) : childPos;
                // With a header, position 1 becomes 0 so the column arithmetic starts at the first
                // photo.
                int adjacentPos = (effectivePos % spanSize);

                // 2.A. we're exactly aligned with the center of the column span
                if (adjacentPos == halfSpanSize) {
                    // With spanSize 1, halfSpanSize and adjacentPos are both 0, so every regular
                    // tile gets both side lines.
                    canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
                    canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, paint);
                    continue;
                }

                // 2.B. left of the center: left edge, right of the center: right edge
                if (adjacentPos < halfSpanSize && adjacentPos != 0) {
                    // A full-row tile at position 0 with span 3 has adjacentPos 0 and halfSpanSize
                    // 1, so none of the side cases apply and it gets only the top line.
                    canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
                } else if (adjacentPos > halfSpanSize && adjacentPos != spanSize - 1) {
                    canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, paint);
                }
            }
        }
    }

    /**
     * Removing the pending post first coalesces a burst of calls into one refreshGrid about 16 ms
     * after the last call, roughly one frame at 60 Hz.
     */
    public void scheduleUpdate() {
        removeCallbacks(updateTask);
        postDelayed(updateTask, 16);
    }

    /**
     * Needs both a set and a cache. It loads images for a window around the visible positions and
     * asks for metadata where keys are still missing.
     */
    public void refreshGrid() {
        PhotoSet album = this.album;
        PhotoCache cache = imageLoader;
        if (album == null || cache == null) {
            return;
        }

        // A set with no photos that is not visible gets one metadata request for its first
        // positions and no image loads; for a total of 40 that is positions 0 to 15.
        if (!album.hasPhotos() && !album.visible) {
            if (!preloadPending) {
                cache.enqueueMetadata(album, 0, Math.min(16, album.total) - 1, true);
                preloadPending = true;
            }
            return;
        } else {
            preloadPending = false;
        }

        // Returns early only when both ends are -1, meaning nothing is laid out.
        int firstPos = findFirstPosition(layoutManager);
        int lastPos = findLastPosition(layoutManager);
        if (firstPos == -1 && lastPos == -1) {
            return;
        }

        // dn is the change of the first position since the last move; while the first position
        // stays put, the previous direction is reused.
        int dn = 0;
        if (lastFirstPosition != firstPos) {
            dn = firstPos - lastFirstPosition;
        } else {
            dn = lastScrollDirection;
        }

        // Example: firstPos 20, lastPos 34 gives columnRange 15 and rowRange 75. Moving forward,
        // the window runs from 5 to min(34 + 75 - 7 = 102, total - 1); moving backward, from
        // max(20 - 75 + 7, 0) = 0 to 49. With onlyLoadInitialData, rowRange is 15, so the forward
        // end is 42.
        int columnRange = lastPos - firstPos + 1;
        int rowRange = columnRange * defaultSpanCount;

        if (onlyLoadInitialData) {
            rowRange = columnRange;
        }

        int start = 0;
        int end = 0;
        if (dn >= 0) {
            start = Math.max(firstPos - columnRange, 0);
            end = Math.min(lastPos + rowRange - columnRange / 2, album.total - 1);
        } else {
            start = Math.max(firstPos - rowRange + columnRange / 2, 0);
            end = Math.min(lastPos + columnRange, album.total - 1);
        }

        LinkedList<String> batchKeys = new LinkedList<String>();
        boolean hasMetadata = true;
        boolean refreshThumbnails = false;

        for (int index = start; index <= end; index += 1) {
            // When moving backward, positions are visited from end down to start.
            int curIndex = (dn >= 0) ? index : (end + start - index);
            String photoKey = album.getPhotoKey(curIndex);
            if (photoKey != null) {
                PhotoSize size = StoryHelper.getStoryCellSize(gridStyle, curIndex);
                // TINY cells are gathered for one batch; larger sizes are enqueued one key at a
                // time, with no set and a false flag.
                if (size == PhotoSize.TINY) {
                    batchKeys.add(photoKey);
                } else {
                    cache.enqueuePhoto(null, photoKey, size, false);
                    refreshThumbnails = true;
                }
            } else {
                hasMetadata = false;
            }
        }

        // enqueue the tiny thumbnails as one batch
        if (batchKeys.size() > 0) {
            cache.enqueueThumbnails(album, batchKeys);
        }

        // issue next batch of metadata queries if necessary
        if (!hasMetadata) {
            prefetchRange(cache, album, firstPos, lastPos, dn);
        }

        // trigger loading of the larger photos
        if (refreshThumbnails) {
            // Wakes the cache's photo thread once, after all the larger sizes are queued.
            cache.photoThread.wake();
        }

        // continue prefetching anyway
        prefetchRange(cache, album, firstPos, lastPos, dn);

        // remember the scroll position
        if (lastFirstPosition != firstPos) {
            // Direction is stored only when the first position moved, so a still grid keeps its
            // last direction.
            lastFirstPosition = firstPos;
            lastScrollDirection = dn;
        }

        // notify data is loaded
        if (!firstPass && !isLoaded()) {
            // The first refresh never marks the data loaded; the next one does, unless
            // bindThumbnail has already set the shared flag.
            markLoaded();
        }
        firstPass = false;
    }

    /**
     * Enqueues metadata only when a key is missing at either edge of a one-screen margin around
     * the visible range. With firstPos 20 and lastPos 34, it checks positions 5 and 49, then,
     * moving forward, requests 5 to min(34 + 200 - 15 = 219, total - 1).
     */
    private void prefetchRange(PhotoCache cache, PhotoSet album,
            int firstPos, int lastPos, int dn) {

        int columnRange = lastPos - firstPos + 1;
        int prefetchRange = (onlyLoadInitialData) ? columnRange : 200;

        int prePrefetchStart = Math.max(firstPos - columnRange, 0);
        int prePrefetchEnd = Math.min(lastPos + columnRange, album.total - 1);
        if (album.getPhotoKey(prePrefetchStart) == null
                || album.getPhotoKey(prePrefetchEnd) == null) {
            int start = 0;
            int end = 0;
            if (dn >= 0) {
                start = Math.max(firstPos - columnRange, 0);
                end = Math.min(lastPos + prefetchRange - columnRange, album.total - 1);
            } else {
                start = Math.max(firstPos - prefetchRange + columnRange, 0);
                end = Math.min(lastPos + columnRange, album.total - 1);
            }

            // The same flag value is passed as for the first metadata request in refreshGrid.
            cache.enqueueMetadata(album, start, end, true);
        }
    }

    /** Mark the displayed data as loaded. */
    public void markLoaded() {
        // The flag lives on the adapter and is shared with it, since bindThumbnail also sets it
        // when a cell has nothing to load or is already cached.
        if (adapter != null && !adapter.loaded) {
            adapter.loaded = true;
        }
    }

    /** Whether displayed data has finished loading. */
    public boolean isLoaded() {
        return adapter != null && adapter.loaded;
    }

    /** Provider of additional content inside the grid. */
    public static interface GridContentProvider {
        /** Create a new holder. */
        public LoadingViewHolder createHolder(ViewGroup parent);
        /** Update a previously created holder. */
        public void bindHolder(LoadingViewHolder holder);
    }
}
