package com.milelix.shoebox.ui.component;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PhotoSelection;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.common.TaggedRunnable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Provides an adapter to display photos in a grid.
 * <p>
 * Photo items of this adapter are instances of {@link ThumbnailHolder}.
 */
public final class PhotoGridAdapter extends PositionRecyclerView.ScrollAwareAdapter {

    /** The context inflater instance. */
    private LayoutInflater inflater;

    /** Handler for executing enqueued posts asynchronously. */
    private Handler handler;

    /** The shared thumbnail provider. */
    private ImageLoader thumbnailCache;

    /** The layout to manipulate for a grid view. */
    GridLayoutManager layoutManager;

    /** The global shared photo cache. */
    private PhotoCache imageLoader;

    /** The style of the grid tiles. */
    TileStyle gridStyle;

    /** The current photo set to display in this view. */
    public PhotoSet album;

    /** The number of photos to display from the set. */
    private int albumLimit;

    /** The set's total as the grid was last told of it; the set's own total changes on other threads. */
    int albumTotal;

    /** The header provider. */
    PhotoGridView.GridContentProvider headerProvider;

    /** The footer provider. */
    PhotoGridView.GridContentProvider footerProvider;

    /** The list of holders created so far. */
    public List<ThumbnailHolder> holders;

    /** The holders from recycler view mapped for easy position lookup. */
    Map<Integer, ThumbnailHolder> holdersByPosition;

    /** The runnable that rebinds the holders of pending photos. */
    private TaggedRunnable refreshTask;

    /** The currently pending photos to refresh. */
    SparseArray<String> pendingTexts;

    /** Whether the tiles are selectable. */
    private boolean selectable;

    /** The click listener to propagate to each holder. */
    private TaggedRunnable tapListener;

    /** The long-click listener to propagate to each holder. */
    private TaggedRunnable longTapListener;

    /** Policy callback for holder un/selections. */
    PhotoSelection selectionChecker;

    /** Whether metadata or image has been loaded before. */
    boolean loaded;

    /** The position of the active highlight. */
    public int highlightIndex;

    /** The photo key to display. */
    public String highlightKey;

    /** The description to display. */
    public String highlightLabel;

    /**
     * Create a new grid adapter.
     *
     * @param context the context reference to use
     * @param hdl the main handler instance used for updates
     * @param layoutManager the grid layout manager
     * @param imageLoader the cache implementation to apply
     * @param thumbnailCache the shared thumbnail provider
     * @param tapListener the callback for tapping on a tile
     * @param longTapListener the callback for long-tapping a tile
     * @param selectable whether the tiles are selectable
     */
    public PhotoGridAdapter(Context context,
            Handler hdl,
            GridLayoutManager layoutManager,
            PhotoCache imageLoader,
            ImageLoader thumbnailCache,
            TaggedRunnable tapListener,
            TaggedRunnable longTapListener,
            boolean selectable) {

        super(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.handler = hdl;
        this.thumbnailCache = thumbnailCache;
        this.layoutManager = layoutManager;
        this.imageLoader = imageLoader;

        this.tapListener = tapListener;
        this.longTapListener = longTapListener;
        this.selectable = selectable;

        this.holders = new LinkedList<ThumbnailHolder>();
        this.holdersByPosition = new HashMap<Integer, ThumbnailHolder>();

        this.pendingTexts = new SparseArray<String>();
        this.highlightIndex = -1;

        // Drains every pending position under the same lock that refreshThumbnail takes, so an
        // entry added meanwhile is not lost between reading and removing it. Positions with no
        // bound holder are dropped; onBindViewHolder binds them later.
        this.refreshTask = new TaggedRunnable() {
            @Override
            public void run() {
                synchronized (PhotoGridAdapter.this) {
                    while (pendingTexts.size() > 0) {
                        int index = pendingTexts.keyAt(0);
                        String photoKey = pendingTexts.get(index);

                        ThumbnailHolder holder = holdersByPosition.get(index);
                        if (holder != null) {
                            bindThumbnail(holder, photoKey, index);
                        }
                        pendingTexts.removeAt(0);
                    }
                    pendingTexts.clear();
                }
            }
        };
    }

    @Override
    public void setVisibleRange(int visStart, int visEnd) {
        super.setVisibleRange(visStart, visEnd);

        // Resizes every holder ever created, including ones currently off screen.
        for (ThumbnailHolder holder : holders) {
            View view = holder.itemView;
            holder.sizeVideoPlayIcon(view.getWidth(), view.getHeight());
        }
    }

    /**
     * timeChange is true only for a different instance; the same album with a new limit only
     * adjusts counts. For example, prevLimit 10 and limit 25 over 40 photos, with no header or
     * footer, give start 10 and diff 15. A shrinking limit removes the items past the new count.
     */
    public void bindAlbum(PhotoSet newAlbum, int limit) {
        final PhotoSet prevAlbum = this.album;
        boolean timeChange = (prevAlbum != newAlbum);
        int prevLimit = this.albumLimit;
        int curLimit = limit;
        int prevCount = getItemCount();

        this.albumLimit = limit;
        this.album = newAlbum;
        this.albumTotal = newAlbum.total;

        if (curLimit != prevLimit) {
            int curCount = getItemCount();
            int diff = curCount - prevCount;
            int start = Math.min(prevCount, curCount) - ((footerProvider != null) ? 1 : 0);
            if (diff > 0) {
                notifyItemRangeInserted(start, diff);
            } else if (diff < 0) {
                notifyItemRangeRemoved(start, -diff);
            }
        }

        if (timeChange) {
            // decide whether to display loading view etc.
            rebindAll();
        }
    }

    @Override
    public void clearState() {
        super.clearState();
        if (album != null) {
            album = null;
        }

        if (holders != null) {
            holders.clear();
        }

        if (holdersByPosition != null) {
            holdersByPosition.clear();
        }
    }

    public void setGridStyle(TileStyle gridStyle) {
        this.gridStyle = gridStyle;
        // The header, the footer and, in JUMBOTRON and HIGHLIGHT styles, position 0 take the whole
        // span; every other cell takes one. With a header present, position 0 is the header, so no
        // photo is widened.
        this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int span = layoutManager.getSpanCount();
                if (isHeaderPosition(position) || isFooterPosition(position)) {
                    return span;
                }

                return ((position == 0 && PhotoGridAdapter.this.gridStyle == TileStyle.JUMBOTRON) ? span
                        : ((position == 0 && PhotoGridAdapter.this.gridStyle == TileStyle.HIGHLIGHT) ? span
                        : 1));
            }
        });
    }

    public void refreshThumbnail(String photoKey) {
        // Unknown keys and a missing album are ignored. Entries are keyed by album index, so
        // repeated refreshes of one photo before the task runs collapse into one, and reposting
        // cancels any queued run.
        int index = album != null ? album.indexOf(photoKey) : -1;
        if (index == -1) {
            return;
        }

        synchronized (PhotoGridAdapter.this) {
            this.pendingTexts.put(index, photoKey);
        }
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /** Rebinds the holder showing the given album position, if one is bound. */
    public void selectPosition(int position) {
        ThumbnailHolder holder = holdersByPosition.get(position);
        if (holder != null && album != null) {
            bindThumbnail(holder, album.getPhotoKey(position), position);
        }
    }

    private void rebindAll() {
        for (ThumbnailHolder holder : holders) {
            int position = holder.position;
            // Holders not yet bound to a position are bound with no photo.
            String photoKey = (position != -1) ? album.getPhotoKey(position) : null;

            holder.setPhoto(photoKey, position);
            bindThumbnail(holder, photoKey, position);
        }
    }

    public void bindThumbnail(ThumbnailHolder holder, String photoKey, int position) {
        // determine the state of the tile
        boolean selected = false;
        boolean recording = false;
        boolean shutter = false;
        // A null key leaves the tile unselected, not recording and without shutter.
        if (photoKey != null) {
            String recordingSession = ShoeboxData.getCurrentPhotoKey();
            recording = ShoeboxData.isSyncing();
            // The shutter state marks only the tile whose key equals the current session token.
            shutter = recordingSession != null && recordingSession.equals(photoKey);
            selected = (photoKey != null && selectionChecker != null)
                    ? selectionChecker.isSelected(photoKey) : false;
        }

        // determine what to load
        PhotoSize size = StoryHelper.getStoryCellSize(gridStyle, position);
        // Once set, loaded stays true; this class never clears it. A null key counts as loaded
        // because there is nothing to fetch.
        if (photoKey == null || imageLoader.hasPhoto(photoKey, size)) {
            loaded = true;
        }

        if (highlightIndex != -1 & highlightKey != null && highlightLabel != null) {
            holder.setTextInfo(highlightIndex, highlightKey, highlightLabel);
        }

        holder.bindPhoto(imageLoader, thumbnailCache, size,
                photoKey, position, loaded, selected, recording, shutter);
    }

    @Override
    public void onBindViewHolder(LoadingViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (isHeaderPosition(position)) {
            headerProvider.bindHolder(holder);
            return;
        } else if (isFooterPosition(position)) {
            footerProvider.bindHolder(holder);
            return;
        }

        try {
            ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
            if (headerProvider != null) {
                // Converts the adapter position to an album index when a header holds position 0.
                position--;
            }

            // Moves the holder's entry away from its previous position, so each position maps to
            // the holder now showing it; refreshTask relies on this.
            int prevPosition = thumbnailHolder.position;
            holdersByPosition.remove(prevPosition);
            holdersByPosition.put(position, thumbnailHolder);

            // Without an album the position map is still updated, but the tile is left as it was.
            if (album == null)
                return;

            String photoKey = album.getPhotoKey(position);

            bindThumbnail(thumbnailHolder, photoKey, position);
        } catch (ClassCastException ex) {
            // A photo position bound to a holder of another type is logged and skipped.
            AppUtils.logException(ex);
        }
    }

    @Override
    public int getItemCount() {
        // For example, album total 40, limit 25, plus a header and a footer gives 27 items. A
        // limit of -1 shows the whole album, and a missing album yields only the header and
        // footer.
        int total = album != null ? albumTotal : 0;
        if (albumLimit != -1) {
            total = Math.min(albumLimit, total);
        }
        total = (headerProvider != null) ? total + 1 : total;
        total = (footerProvider != null) ? total + 1 : total;
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // The orientation goes in the bits from 24 up and the row kind in the low bits: 0 header,
        // 1 photo, 2 footer. Separate types per orientation keep holders from being recycled
        // across orientations.
        int viewType = orientation;
        if (isHeaderPosition(position)) {
            return (viewType << 24) | 0;
        } else if (isFooterPosition(position)) {
            return (viewType << 24) | 2;
        }
        return (viewType << 24) | 1;
    }

    final boolean isHeaderPosition(int position) {
        return headerProvider != null && position == 0;
    }

    final boolean isFooterPosition(int position) {
        // Depends on getItemCount, so this position moves whenever the album, limit or header
        // changes.
        return footerProvider != null && position == getItemCount() - 1;
    }

    @Override
    public LoadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the low 12 bits hold the row kind; for example, 0x01000002 gives 2, a footer.
        int typeIndex = viewType & 0xFFF;

        if (typeIndex == 0 && headerProvider != null) {
            return headerProvider.createHolder(parent);
        } else if (typeIndex == 2 && footerProvider != null) {
            return footerProvider.createHolder(parent);
        }

        // get the template view to inflate
        View child = inflater.inflate(R.layout.item_thumbnail_select, null);
        // The view is inflated without a parent, so layout params are set here; MATCH_PARENT fills
        // the container below.
        child.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int span = layoutManager.getOrientation();

        // determine the container to use
        ViewGroup container;
        // JUMBOTRON tiles are as tall as the RecyclerView when the holder is created, and later
        // height changes do not resize existing holders. Other styles measure both sides with one
        // spec.
        if (gridStyle == TileStyle.JUMBOTRON) {
            container = new FixedHeightLayout(parent.getContext(), parent.getHeight());
        } else {
            container = new SquareLayout(parent.getContext(), span);
        }
        container.addView(child);

        // create the new inflated layout
        ThumbnailHolder holder = new ThumbnailHolder(parent, container, child,
                tapListener, longTapListener, selectable);
        // Kept for rebindAll and setVisibleRange; only clearState empties the list.
        holders.add(holder);

        return holder;
    }

    /** A layout measured with the same spec for both dimensions, chosen by the given value. */
    final static class SquareLayout extends RelativeLayout {
        private int matchHeight;

        public SquareLayout(Context context, int matchHeight) {
            super(context);
            this.matchHeight = matchHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A matchHeight of 0 measures both dimensions with the height spec; any other value
            // measures both with the width spec.
            super.onMeasure((matchHeight == 0) ? heightMeasureSpec : widthMeasureSpec,
                    (matchHeight == 0) ? heightMeasureSpec : widthMeasureSpec);
        }
    }

    /** A view that occupies a fixed pixel height in a grid cell. */
    final static class FixedHeightLayout extends RelativeLayout {
        public FixedHeightLayout(Context context, int matchHeight) {
            super(context);
            // The height is fixed at construction and the width fills the parent.
            super.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, matchHeight));
        }
    }
}
