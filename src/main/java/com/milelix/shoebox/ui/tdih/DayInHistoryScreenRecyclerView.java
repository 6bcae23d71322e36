/*
 * Shows one calendar day's photo collections from past years as a vertical list. The first row is
 * a title with the month and day, and each collection then gets a header row with its label and a
 * content row with a feature image and, for larger collections, one grid row of thumbnails. The
 * view starts with a LoadingAdapter. DayInHistoryAdapter maps each odd position to a header and
 * each even position above zero to content, both for collection index (position - 1) / 2. Each
 * bound PhotoSet gets the adapter's ImageChangeListener, which rebinds the matching on-screen
 * feature image when a transaction ends or a full-size photo arrives. release() detaches those
 * listeners and cache sources again and should run before the view is discarded.
 */
package com.milelix.shoebox.ui.tdih;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.CustomLinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.DayList;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.common.TouchFeedback;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DayInHistoryScreenRecyclerView extends PositionRecyclerView
{
    private static final String TAG = "DayInHistoryScreenRecyclerView";

    /**
     * Released and cleared by release(); nothing in this class assigns it.
     */
    DayInHistoryAdapter historyAdapter;

    public DayInHistoryScreenRecyclerView(Context context)
    {
        this(context, null);
    }

    public DayInHistoryScreenRecyclerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DayInHistoryScreenRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The list's own size does not depend on its rows, so adapter changes need not trigger a
        // relayout of the RecyclerView itself.
        setHasFixedSize(true);
        setLayoutManager(new CustomLinearLayoutManager(context, TAG));
        // A LoadingAdapter fills the list until another adapter is set.
        setAdapter(new LoadingAdapter(context));
    }

    @Override
    public final void release()
    {
        super.release();

        if (historyAdapter != null)
        {
            historyAdapter.release();
            historyAdapter = null;
        }
    }

    /**
     * Drops the rows built so far, so that they are built again for the current orientation and
     * size.
     */
    public final void resetViews()
    {
        // Pooled holders keep the column count and cell size they were built with, so the pool is
        // emptied to make onCreateViewHolder build new ones.
        getRecycledViewPool().clear();
        notifyAdapterChanged();
    }

    /**
     * Adapter rows: position 0 is the day title, then a header and a content row per collection.
     * With 3 collections getItemCount is 7: headers at 1, 3 and 5, content at 2, 4 and 6.
     */
    static final class DayInHistoryAdapter extends ScrollAwareAdapter
    {
        /**
         * Package-visible so the click listener and ImageChangeListener read the same list the
         * adapter binds from.
         */
        DayList dataSource;
        PhotoCache imageLoader;
        ImageLoader loadCallback;

        private LayoutInflater inflater;
        private ImageChangeListener changeListener;
        /**
         * Every content holder created, kept so refreshItem can find the one showing a collection.
         * Cleared only in release().
         */
        List<ContentViewHolder> contentHolders;

        /**
         * Column count for the current orientation; it decides whether a collection gets a grid
         * row and how wide that row is.
         */
        private int columns;
        private int portraitColumns;
        private int landscapeColumns;

        private View.OnClickListener clickListener;

        public DayInHistoryAdapter(Context context, DayList dataSource,
                                   PhotoCache imageLoader, ImageLoader loadCallback)
        {
            super(context);
            this.dataSource = dataSource;
            this.imageLoader = imageLoader;
            this.loadCallback = loadCallback;

            this.inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.changeListener = new ImageChangeListener();
            this.contentHolders = new LinkedList<>();

            // Both orientations are resolved up front so setOrientation can switch columns
            // without a Context.
            this.columns = columnCount(context, orientation);
            this.portraitColumns = columnCount(context, Configuration.ORIENTATION_PORTRAIT);
            this.landscapeColumns = columnCount(context, Configuration.ORIENTATION_LANDSCAPE);

            // Shared by every header action button and content overlay. Each of them carries its
            // collection index in a tag set while binding.
            this.clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Integer index = (Integer) view.getTag(R.id.tag_history_year_index);
                    PhotoSet item = DayInHistoryAdapter.this.dataSource.getItem(index);

                    // The last string names the collection by its label from getDay, for example
                    // "open:" followed by that label.
                    AppUtils.openGalleryCollection(view.getContext(),
                            item, "History", "open:" + DayInHistoryAdapter.this.dataSource.getDay(index), null, false);
                }
            };
        }

        @Override
        public final void release()
        {
            super.release();

            // Clears the cache source and listener from every item, not only bound ones, so no
            // PhotoSet keeps calling back into this adapter.
            int count = dataSource.getCount();
            for (int i = 0; i < count; i++)
            {
                PhotoSet item = dataSource.getItem(i);

                if (item != null)
                {
                    item.setSource(null);
                    item.removeListener(changeListener);
                }
            }

            if (contentHolders != null)
            {
                contentHolders.clear();
            }

            // After this, later binds pass a null cache and callback to the holders.
            if (imageLoader != null)
            {
                imageLoader = null;
            }

            if (loadCallback != null)
            {
                loadCallback = null;
            }
        }

        @Override
        public final void setOrientation(int orientation)
        {
            super.setOrientation(orientation);

            boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
            // Uses the counts resolved in the constructor. rowPosition still asks columnCount for
            // the current orientation itself.
            this.columns = isPortrait ? portraitColumns : landscapeColumns;
        }

        @Override
        public final void onBindViewHolder(LoadingViewHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);

            int flags = getItemViewType(position);
            // Only the low byte is the row kind. The orientation bits are ignored here.
            int type = flags & 0x000000ff;

            switch (type)
            {
                case 0: // day title
                {
                    TitleViewHolder viewHolder = (TitleViewHolder) holder;

                    // Month and day are read as the first two dash-separated fields. For "7-4",
                    // MONTH is set to 6 because Calendar months start at zero, and the title
                    // becomes the default-locale full month name plus " 4".
                    String date = DayList.getMonthDay(dataSource.query);
                    String[] days = date.split("[-]");

                    String month = days[0];
                    String day = days[1];

                    // DayList.calendar is a shared static instance, so this binding overwrites its
                    // month and day fields.
                    DayList.calendar.set(Calendar.MONTH, Integer.valueOf(month) - 1);
                    DayList.calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day));

                    String dateTitle = String.format(Locale.getDefault(),
                            "%tB", DayList.calendar) + " " + Integer.valueOf(day);

                    viewHolder.dayTitle.setText(dateTitle);

                    break;
                }

                case 1: // year header
                {
                    HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

                    // Position 5 gives index 2. Header and content rows of a collection both
                    // resolve to the same index.
                    int index = (position - 1) / 2;
                    String title = dataSource.getDay(index);

                    // The click listener reads this tag to know which collection to open.
                    viewHolder.actionButton.setTag(R.id.tag_history_year_index, index);
                    viewHolder.yearTitle.setText(title);

                    break;
                }

                case 2: // content without grid
                case 3: // content with grid
                {
                    int adapterIndex = (position - 1) / 2;
                    bindContent((ContentViewHolder) holder, adapterIndex);

                    break;
                }
            }
        }

        @Override
        public final int getItemCount()
        {
            if (dataSource != null)
            {
                //noinspection UnnecessaryLocalVariable
                int count = dataSource.getCount() * 2 + 1;
                return count;
            }
            return 0;
        }

        @Override
        public final int getItemViewType(int position)
        {
            // For position 0 the type is 0. For odd positions (position - 1) is even, giving a
            // header (type 1). For even positions above zero the type is content, chosen by
            // getContentType.
            int type = position > 0 ?
                    (position - 1) % 2 != 0 ? getContentType((position - 1) / 2) : 1 : 0;

            // Low byte holds the row kind, the bits from 16 up the orientation.
            return type | (orientation << 16);
        }

        private int getContentType(int adapterIndex)
        {
            PhotoSet item = dataSource.getItem(adapterIndex);
            // A grid row is shown only when the photos fill more than one row's worth. With 3
            // columns, a total of 4 gets type 3 and a total of 3 gets type 2.
            int type = item.total >= columns + 1 ? 3 : 2;

            return type;
        }

        final int rowPosition(Context context, int row)
        {
            int columns = columnCount(context, orientation);
            // Index of the first photo after the given number of full rows. With 3 columns, row 1
            // gives 4 and row 0 gives 1.
            int position = columns * row + 1;
            return position;
        }

        private void bindContent(ContentViewHolder viewHolder, int index)
        {
            PhotoSet data = dataSource.getItem(index);
            if (data == null)
            {
                return;
            }

            final Context context = viewHolder.itemView.getContext();

            int size = data.total;

            // Starts after one grid row and falls back to row 0 when the collection is smaller.
            // With 3 columns and 10 photos the position is 4; with 3 photos, 4 > 3 drops it to 1.
            // The row > 0 guard ends the loop at row 0.
            int row = 1;
            int position = rowPosition(context, row);
            while (position > size && row > 0)
            {
                row--;
                position = rowPosition(context, row);
            }

            if (data != null)
            {
                // Attaching the cache and the listener is what makes later photo arrivals reach
                // refreshItem.
                data.setSource(imageLoader);
                data.addListener(changeListener);
            }

            viewHolder.adapterIndex = index;
            // bindItem uses this to pick a photo that is not already in the first grid row.
            viewHolder.position = position;
            viewHolder.overlayView.setTag(R.id.tag_history_year_index, index);

            if (viewHolder.itemGrid != null)
            {
                // The grid is tagged with the collection key, then filled from the real PhotoSet
                // in place of the placeholder set it was built with.
                viewHolder.itemGrid.setTag(data.key);

                viewHolder.itemGrid.bindCollection(data, "", null);
                viewHolder.itemGrid.gridView.scheduleUpdate();
            }

            viewHolder.bindItem(data, imageLoader, loadCallback);
        }

        /**
         * Counts come from integer resources per orientation; on tablets the tablet resources
         * replace the phone values.
         */
        private static int columnCount(Context context, int orientation)
        {
            boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
            int columns = AppUtils.getInteger(context,
                    isPortrait ? R.integer.timelinescreen_timeline_num_columns :
                            R.integer.timelinescreen_timeline_num_columns_landscape);

            if (AppUtils.isTablet(context))
            {
                columns = AppUtils.getInteger(context,
                        isPortrait ? R.integer.tablet_timelinescreen_timeline_num_columns :
                                R.integer.tablet_timelinescreen_timeline_num_columns_landscape);
            }

            return columns;
        }

        @Override
        public final LoadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LoadingViewHolder holder = null;

            int viewLayoutWidth = RecyclerView.LayoutParams.MATCH_PARENT;
            int viewLayoutHeight = RecyclerView.LayoutParams.WRAP_CONTENT;
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(viewLayoutWidth, viewLayoutHeight);

            int flags = viewType;
            int type = flags & 0x000000ff;

            switch (type)
            {
                case 0: // day title
                {
                    // Inflated without a parent, so the root's layout attributes are dropped; full
                    // width and wrapped height are set explicitly instead.
                    View view = inflater.inflate(R.layout.item_dayinhistory_title, null);
                    view.setLayoutParams(layoutParams);

                    holder = new TitleViewHolder(view);
                    break;
                }
                case 1: // year header
                {
                    View view = inflater.inflate(R.layout.item_dayinhistory_header, null);
                    view.setLayoutParams(layoutParams);

                    HeaderViewHolder viewHolder = new HeaderViewHolder(view);
                    TouchFeedback.setOnClickWithFeedback(viewHolder.actionButton,
                            R.color.touch_feedback_dark, clickListener);

                    holder = viewHolder;
                    break;
                }

                case 2: // content without grid
                case 3: // content with grid
                {
                    // Type 2 builds no grid, so itemGrid stays null for those holders.
                    int numRows = type == 2 ? 0 : 1;

                    //noinspection ConstantConditions
                    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_dayinhistory_content, null);
                    view.setLayoutParams(layoutParams);

                    // The holder sizes its grid from the column count current at creation time.
                    ContentViewHolder viewHolder = new ContentViewHolder(parent, view,
                            imageLoader, loadCallback, columns, numRows);
                    TouchFeedback.setOnClickWithFeedback(viewHolder.overlayView,
                            R.color.overlay_pressed, clickListener);

                    // Registered for refreshItem. The list grows with every content holder
                    // created.
                    contentHolders.add(viewHolder);

                    holder = viewHolder;
                    break;
                }
            }

            return holder;
        }

        final class ImageChangeListener extends PhotoSet.PhotoSetListenerAdapter
        {
            @Override
            public final void onTransactionEnded(String collectionId)
            {
                refreshItem(collectionId);
            }

            @Override
            public final void onPhotoReady(String collectionId, String photoId, PhotoSize size)
            {
                // Only sizes the feature image can use trigger a rebind; smaller sizes are
                // ignored.
                if (size == PhotoSize.FULLSCREEN || size == PhotoSize.ORIGINAL)
                {
                    refreshItem(collectionId);
                }
            }

            private void refreshItem(String collectionId)
            {
                // An id the day list does not know gives -1 and is ignored.
                int index = dataSource.indexOfDay(collectionId);
                if (index == -1) return;

                // Only the first attached holder bound to this index is rebound. contentHolders
                // keeps every content holder ever created until release().
                for (ContentViewHolder viewHolder : contentHolders)
                {
                    // A non-null parent means the holder is still attached to the list and shows
                    // this collection.
                    if (viewHolder.adapterIndex == index && viewHolder.itemView.getParent() != null)
                    {
                        PhotoSet data = dataSource.getItem(index);
                        viewHolder.bindItem(data, imageLoader, loadCallback);

                        break;
                    }
                }
            }
        }
    }

    static final class ContentViewHolder extends LoadingViewHolder
    {
        PhotoCollectionLayout itemGrid;
        View overlayView;

        private ImageView featureImage;

        /**
         * Index of the first photo after the grid row, set in bindContent.
         */
        int position;

        // Bound only in bindContent
        int adapterIndex = -1;

        public ContentViewHolder(ViewGroup source, LinearLayout itemView,
                                 PhotoCache cache, ImageLoader callback, int columns, int numRows)
        {
            super(itemView);

            featureImage = (ImageView) itemView.findViewById(R.id.featureImage);
            overlayView = itemView.findViewById(R.id.featureImageOverlay);

            ViewGroup.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            featureImage.setLayoutParams(layoutParams);

            // Builds a one-row grid over a placeholder PhotoSet of columns × numRows slots. With 3
            // columns its key is "default-items-3" and it has 3 slots.
            if (numRows > 0)
            {
                int count = columns * numRows;
                PhotoSet data = ShoeboxData.newPhotoSet("default-items-" + count,
                        "", null, null, null, count);

                Context context = source.getContext();

                // Cell spacing from resources, with the tablet value used on tablets.
                int prefs = AppUtils.getInteger(context, R.integer.timelinescreen_cell_spacing);
                int spacing = AppUtils.isTablet(context) ?
                        AppUtils.getInteger(context,
                                R.integer.tablet_timelinescreen_cell_spacing) : prefs;

                // Sizes come from the RecyclerView's current dimensions. With a width of 1080 and
                // 3 columns each cell is 360.
                int width = source.getWidth();
                int height = source.getHeight();

                int cellSize = width / columns;

                itemGrid = new PhotoCollectionLayout(context,
                        cache, data, callback, null, null,
                        cellSize, width, height, numRows, columns, spacing)
                {
                    @Override
                    public final boolean isSelectable()
                    {
                        // Overridden so the grid's cells always count as selectable, while click
                        // selection is switched off just below.
                        return true;
                    }
                };

                itemGrid.setClickSelectionEnabled(false);

                itemGrid.gridView.requestLayout();
                itemView.addView(itemGrid);
            }
        }

        public final void bindItem(final PhotoSet data, final PhotoCache cache,
                                   final ImageLoader callback)
        {
            // A collection without photos leaves the feature image as it was.
            if (data.hasPhotos())
            {
                // Posted to the image view, so the choice runs later on the UI thread and reads
                // position as it stands then.
                featureImage.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // With a cover a random photo is used. Otherwise the photo just past
                        // position is taken, capped at the last index: position 4 with 10 photos
                        // gives index 5, and position 1 with 3 photos gives min(2, 2) = 2.
                        String id = data.hasCover() ? data.pickRandomPhoto() : null;
                        if (id == null)
                        {
                            id = data.getPhotoKey(Math.min(position + 1, data.total - 1));

                            // Remember the chosen key for this collection
                            if (id != null && data.knownKeys.contains(id))
                            {
                                data.cachedPhotoKey = id;
                            }
                        }

                        // Falls back to a random photo when no key exists at the chosen index.
                        if (id == null) id = data.pickRandomPhoto();

                        if (id != null)
                        {
                            // The full-screen copy is queued only when the cache does not have it
                            // yet. Its arrival fires onPhotoReady, which rebinds this image.
                            if (!cache.hasPhoto(id, PhotoSize.FULLSCREEN))
                            {
                                cache.enqueuePhoto(data, id, PhotoSize.FULLSCREEN, true);
                            }

                            if (callback != null)
                            {
                                // With no load callback the photo is still queued but not shown
                                // here.
                                AppUtils.loadFullscreenPhoto(id, featureImage, callback, true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Holder for the single day-title row at position 0.
     */
    static final class TitleViewHolder extends LoadingViewHolder
    {
        TextView dayTitle;

        public TitleViewHolder(View itemView)
        {
            super(itemView);

            dayTitle = (TextView) itemView.findViewById(R.id.dayTitle);
        }
    }

    /**
     * Holder for a collection's header row. actionButton carries the collection index tag used by
     * the shared click listener.
     */
    static final class HeaderViewHolder extends LoadingViewHolder
    {
        TextView yearTitle;
        View actionButton;

        public HeaderViewHolder(View itemView)
        {
            super(itemView);

            yearTitle = (TextView) itemView.findViewById(R.id.yearTitle);
            actionButton = itemView.findViewById(R.id.actionButton);
        }
    }
}
