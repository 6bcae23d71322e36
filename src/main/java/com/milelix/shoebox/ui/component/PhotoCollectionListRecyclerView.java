/*
 * Shows a vertical list of photo sets, each rendered as a preview grid, and refreshes the labels
 * of the visible cells shortly after scrolling. The view starts with a LoadingAdapter and shows
 * real data only after setUpAdapter installs a PhotoCollectionAdapter. The configuration setters
 * forward to that adapter and do nothing until it exists or after release. The adapter packs
 * orientation and the preview size into each view type, so recycled cells always match their grid
 * shape. Bind tags every cell with its set's key, which is how findCellFor finds a cell again.
 */
package com.milelix.shoebox.ui.component;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.widget.CustomLinearLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.common.TaggedRunnable;

import java.util.List;

public class PhotoCollectionListRecyclerView extends PositionRecyclerView {

    private static final String TAG = PhotoCollectionListRecyclerView.class.getSimpleName();


    public PhotoCollectionAdapter adapter;

    /**
     * Last visible range reported by the scroll callbacks; -1 in either field means no range is
     * known, and the refresh runnable then does nothing.
     */
    private int firstVisiblePosition, lastVisiblePosition;

    /**
     * Refreshes labels for the recorded visible range. It is reposted on every scroll report, so a
     * burst of reports leads to a single refresh.
     */
    private Runnable scrollRunnable;


    public PhotoCollectionListRecyclerView(Context context) {
        this(context, null);
    }

    public PhotoCollectionListRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCollectionListRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHasFixedSize(true);
        setLayoutManager(new CustomLinearLayoutManager(context, TAG));

        //Default adapter
        setAdapter(new LoadingAdapter(context));

        /* Turn off change animations on the default item animator. */
        final ItemAnimator itemAnimator = getItemAnimator();
        // Change animations are turned off for the default animator, so rebinding a cell updates
        // it in place instead of cross-fading it.
        if (itemAnimator != null && itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                int first = firstVisiblePosition, last = lastVisiblePosition;
                if (first == -1 || last == -1) {
                    return;
                }

                // Only positions the adapter has a set for are refreshed, and only cells that are
                // currently attached. A cell view that is not a PhotoCollectionLayout is logged
                // and skipped rather than stopping the loop.
                for (int position = first; position <= last; position ++) {
                    final boolean hasDataForPosition = adapter != null && (adapter.getPhotoCollection(position) != null);
                    if (hasDataForPosition) {
                        final ViewHolder holder = findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            try {
                                final PhotoCollectionLayout view = (PhotoCollectionLayout)holder.itemView;
                                view.refreshLabels();
                            } catch (ClassCastException e) {
                                AppUtils.logException(e);
                            }
                        }

                    }
                }
            }
        };
    }

    /**
     * Must run before the other setters, which ignore calls while adapter is null. photoSource is
     * assigned here, before setPhotoCollectionList is called, because setPhotoCollections passes
     * it to every set.
     */
    public final void setUpAdapter(Context context, PhotoCache photoCache, ImageLoader imageClickListener) {
        adapter = new PhotoCollectionAdapter(context, getLayoutManager());
        adapter.photoClickListener = imageClickListener;
        adapter.photoSource = photoCache;
        setAdapter(adapter);
    }

    public void setSelectionRunnable(TaggedRunnable r) {
        if (adapter != null) {
            adapter.selectionListener = r;
        }
    }

    public final void enableSelection() {
        if (adapter != null) {
            adapter.selectionEnabled = true;
        }
    }

    public final void setAnalyticsTags(String category, String action) {
        if (adapter != null) {
            adapter.analyticsCategory = category;
            adapter.analyticsAction = action;
        }
    }

    public void setPhotoCollectionList(List<PhotoSet> photoCollectionList) {
        if (adapter != null) {
            adapter.setPhotoCollections(photoCollectionList);
        }
    }

    public void setMaxPreviewRowCount(int count) {
        if (adapter != null) {
            adapter.maxPreviewRowCount = count;
        }
    }

    public final void removePhotoCollection(PhotoSet photoCollection) {
        if (adapter != null) {
            adapter.removePhotoCollection(photoCollection);
        }
    }

    /**
     * Each cell's grid is released while the adapter still holds its list, because adapter.release
     * drops that list. Once adapter is null, every setter here and the scroll refresh do nothing.
     */
    @Override
    public final void release() {
        super.release();

        final List<PhotoSet> photoCollections = adapter != null ? adapter.photoCollections : null;
        if (photoCollections != null) {
            for (PhotoSet photoCollection : photoCollections) {
                final PhotoCollectionLayout view = photoCollection != null ? findCellFor(photoCollection) : null;
                if (view != null) {
                    view.releaseGrid();
                }
                if (photoCollection != null) {
                    photoCollection.clear();
                }
            }
        }

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    @Override
    public final void onVisibleItemsScrolled(int first, int last) {
        this.firstVisiblePosition = first;
        this.lastVisiblePosition = last;

        // Removing the pending post before reposting delays the refresh 16 ms past the latest
        // report instead of running once per report.
        removeCallbacks(scrollRunnable);
        postDelayed(scrollRunnable, 16L);
    }

    @Override
    public final void onVisibleItemsSettled(int first, int last) {
        this.firstVisiblePosition = first;
        this.lastVisiblePosition = last;

        removeCallbacks(scrollRunnable);
        postDelayed(scrollRunnable, 16L);
    }

    /**
     * Finds a cell by the key tag that onBindViewHolder sets. It returns null for cells that are
     * offscreen, unbound, or of another view type.
     */
    public final PhotoCollectionLayout findCellFor(PhotoSet photoCollection) {
        final View view = findViewWithTag(photoCollection.key);

        if (view instanceof PhotoCollectionLayout) {
            return (PhotoCollectionLayout) view;
        }
        else {
            return null;
        }
    }

    public static class PhotoCollectionAdapter extends ScrollAwareAdapter {

        /*package*/ List<PhotoSet> photoCollections;

        public boolean selectionEnabled;
        /*package*/ String analyticsCategory, analyticsAction;

        public PhotoCache photoSource;
        public ImageLoader photoClickListener;

        private boolean released;

        private Context context;
        /*package*/ int maxPreviewRowCount;

        /*package*/ TaggedRunnable selectionListener;

        public boolean linearLayout;
        public LayoutManager layoutManager;

        public PhotoCollectionAdapter(Context context, LayoutManager layoutManager) {
            super(context);
            this.context = context;
            this.layoutManager = layoutManager;
            // this.context is assigned first because rowCount reads resources through
            // this.context.
            this.maxPreviewRowCount = rowCount(context, orientation);
            this.linearLayout = this.layoutManager instanceof LinearLayoutManager;
        }

        /**
         * The list is kept by reference, so removePhotoCollection later changes the caller's list.
         * A null list empties the adapter and skips the setSource pass.
         */
        public final void setPhotoCollections(List<PhotoSet> photoCollections) {
            this.photoCollections = photoCollections;

            final List<PhotoSet> list = this.photoCollections;
            if (list == null) {
                return;
            }

            for (PhotoSet photoCollection : list) {
                photoCollection.setSource(this.photoSource);
            }
        }

        public final void removePhotoCollection(PhotoSet photoCollection) {
            // The index is taken before removal so notifyItemRemoved reports the right position. A
            // set that is not in the list, or a null list, changes nothing.
            final int indexToRemove = photoCollections != null? photoCollections.indexOf(photoCollection) : -1;
            if (indexToRemove != -1) {
                photoCollections.remove(photoCollection);
                PhotoCollectionAdapter.this.notifyItemRemoved(indexToRemove);
            }
        }

        @Override
        public final void release() {
            if (this.context != null) {
                this.context = null;
            }

            if (this.photoSource != null) {
                this.photoSource = null;
            }

            if (this.photoClickListener != null) {
                this.photoClickListener = null;
            }

            if (this.photoCollections != null) {
                this.photoCollections = null;
            }

            released = true;
        }

        @Override
        public final void onBindViewHolder(LoadingViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            //Update the model
            final PhotoSet photoCollection = getPhotoCollection(position);

            final PhotoCollectionLayout layout = (PhotoCollectionLayout) holder.itemView;

            // The key tag tells a fresh bind apart from a rebind of the same set. Only a new key
            // resets the tag and may mark the grid loaded.
            final Object tag = layout.getTag();
            final String key = photoCollection.key;
            if (!key.equals(tag)) {
                layout.setTag(key);

                final boolean loaded = layout.gridView.isLoaded();
                if (!loaded) {
                    final LayoutManager layoutManager = this.layoutManager;

                    final int firstPosition = findFirstPosition(layoutManager);
                    final int lastPosition = findLastPosition(layoutManager);
                     // diff is the width of the visible range. For example, with first 2 and last
                     // 5, diff is 3: binding position 4 marks an unloaded grid loaded, while
                     // position 1 does not. An unknown range gives diff 0, and nothing is marked.
                     int diff = (firstPosition == -1 || lastPosition == -1)? 0 : lastPosition - firstPosition;

                    if (position >= diff && diff > 0) {
                        layout.gridView.markLoaded();
                    }
                }
            }

            // The count label is omitted when total equals 1000000; any other total is shown as
            // its number.
            layout.bindCollection(photoCollection, photoCollection.getTitle(),
                    (photoCollection.total != 1000000)? String.valueOf(photoCollection.total) : null);
            layout.gridView.scheduleUpdate();
        }

        /**
         * Out-of-range positions give null instead of throwing.
         */
        final PhotoSet getPhotoCollection(int position) {
            final List<PhotoSet> photoCollections = this.photoCollections;
            return position < 0 || position >= photoCollections.size() ? null : photoCollections.get(position);
        }

        /**
         * Cells differ in orientation and preview size, so both go into the view type, and the
         * recycler only reuses a cell built for the same shape. For example, with 3 columns and 2
         * rows, numVisible is 6, and a set of 40 yields orientation << 24 | 6.
         */
        @Override
        public final int getItemViewType(int position) {
            final PhotoSet photoCollection = getPhotoCollection(position);
            final int orientation = this.orientation;
            final int columnCount = columnCount(context, orientation);

            final int numVisible = columnCount * maxPreviewRowCount;
            final int count = photoCollection.total;
            //Orientation in the high byte, visible item count in the low bits.
            return orientation << 24 |  Math.min(count, numVisible);
        }

        @Override
        public final int getItemCount() {
            final List<PhotoSet> photoCollections = this.photoCollections;
            return photoCollections != null? photoCollections.size() : 0;
        }

        /**
         * Column counts come from integer resources, with separate values for portrait, landscape
         * and tablet. Every orientation other than ORIENTATION_PORTRAIT uses the landscape value.
         */
        private static int columnCount(Context context, int orientation) {
            final boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

            final int phoneColumnCount = AppUtils.getInteger(context, portrait ? R.integer.photocollection_num_columns : R.integer.photocollection_num_columns_landscape);
            return AppUtils.isTablet(context)? AppUtils.getInteger(context, portrait ? R.integer.tablet_photocollection_num_columns : R.integer.tablet_photocollection_num_columns_landscape) : phoneColumnCount;
        }

        /**
         * The tablet check uses the context parameter, but resource lookups go through
         * this.context, so this.context must be set before the first call.
         */
        private int rowCount(Context context, int orientation) {
            final boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

            final int phoneRowCount = AppUtils.getInteger(this.context, portrait ? R.integer.photocollection_num_rows : R.integer.photocollection_num_rows_landscape);
            return AppUtils.isTablet(context)? AppUtils.getInteger(this.context, portrait ? R.integer.tablet_photocollection_num_rows : R.integer.tablet_photocollection_num_rows_landscape) : phoneRowCount;
        }

        @Override
        public final LoadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the low 12 bits of the view type are read back, so the orientation in the high
            // byte does not affect the placeholder size.
            final int numVisible = viewType & 0x00000FFF;

            //Build a placeholder photoCollection and use it to create
            //a place-holder layout.
            final PhotoSet defaultPhotoCollection = ShoeboxData.newPhotoSet(
                    "default-items-" + String.valueOf(numVisible),
                    AppUtils.getStringRes(parent.getContext(), R.string.activity_title_content_loading),
                    null,
                    null,
                    null,
                    numVisible);

            int width, height;
            width = Math.max(visibleFirst, parent.getWidth());
            height = Math.max(visibleLast, parent.getHeight());

            final Resources resources = context.getResources();
            final Configuration configuration = resources.getConfiguration();
            final int orientation = configuration.orientation;

            final int column = columnCount(this.context, orientation);
            final int rows = rowCount(this.context, orientation);

            int maxCnt = rows;
            // Trims trailing rows the placeholder cannot fill. For example, with 3 rows and 4
            // columns, a total of 5 gives 5 <= 8, which drops to 2 rows; then 5 <= 4 fails, so 2
            // rows remain. A total of 0 shrinks it to 1 row.
            for(; maxCnt > 1 && (defaultPhotoCollection.total <= (maxCnt - 1) * column); maxCnt --);

            final PhotoCollectionLayout layout = AppUtils.createPhotoCollectionView(context, defaultPhotoCollection, defaultPhotoCollection.getTitle(),
                    "        ", photoSource, photoClickListener, width, height, column, maxCnt);

            // Analytics tags and the selection settings are copied when the cell is created.
            // Changing them later affects only cells created after the change.
            layout.setTag(R.id.tag_analytics_category, analyticsCategory);
            layout.setTag(R.id.tag_analytics_action, analyticsAction);

            layout.setCustomSelectionRunnable(selectionListener);

            if (selectionEnabled) {
                layout.setClickSelectionEnabled(true);
            }

            //Add bottom padding for spacing.
            int bottomMargin = AppUtils.getDimensionPx(parent.getContext(), R.dimen.photocollection_vpadding);
            // The bottom margin is added to the existing bottom padding. Each cell is created here
            // once and then recycled, so the margin is added only once per cell.
            layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom() + bottomMargin);

            return LoadingViewHolder.fromView(layout);
        }
    }
}
