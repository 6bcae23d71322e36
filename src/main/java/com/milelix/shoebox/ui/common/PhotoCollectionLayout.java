package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.component.PhotoGridAdapter;
import com.milelix.shoebox.ui.component.PhotoGridView;
import com.milelix.shoebox.ui.component.ThumbnailHolder;
import com.milelix.shoebox.ui.component.TileStyle;

/**
 * Vertical stack of an optional label header above a photo grid. A rows or columns value of -1
 * means that dimension is unbounded.
 */
public class PhotoCollectionLayout extends LinearLayout {
	public interface HeaderContentProvider extends PhotoGridView.GridContentProvider { }
	public interface FooterContentProvider extends PhotoGridView.GridContentProvider { }

	private Context context;
	private ImageLoader itemProvider;
	private PhotoSet collection;
	private PhotoCache store;
	private int rows, columns;
	private int cellSize;
	private int cellSpacing;
	private int gridHeight, gridWidth;
	private String primaryLabel, secondaryLabel;
	private int textSize, textPadding;
    private boolean clickSelectionEnabled;
    private TaggedRunnable customSelectionCallback;
    private TaggedRunnable customLongPressCallback;
    private TaggedRunnable customScrollCallback;

	public PhotoGridView gridView;
    public LinearLayout primaryContainer;
	public CustomTextView primaryText;
	private CustomTextView secondaryText;
	private LinearLayout secondaryContainer;
    public boolean scrolling;
	private int visibleCount;
    public Runnable itemActionRunnable;

	public PhotoCollectionLayout(Context context, PhotoCache store, PhotoSet collection, ImageLoader itemProvider, String primaryLabel, String secondaryLabel, int cellSize, int gridWidth, int gridHeight, int rows, int columns, int cellSpacing) {
		this(context, store, collection, itemProvider, primaryLabel, secondaryLabel, cellSize, gridWidth, gridHeight, rows, columns, cellSpacing, TileStyle.DEFAULT);
	}

	public PhotoCollectionLayout(Context context, PhotoCache store, PhotoSet collection, ImageLoader itemProvider, String primaryLabel, String secondaryLabel, int cellSize, int gridWidth, int gridHeight, int rows, int columns, int cellSpacing, TileStyle tileStyle) {
		super(context, null);

		this.context = context;
		this.itemProvider = itemProvider;
		this.collection = collection;
		this.store = store;
		this.cellSize = cellSize;
        this.cellSpacing = cellSpacing;

		this.rows = rows;
		this.columns = columns;
		// Only a fixed rows-by-columns grid caps the count. For example, 2 rows by 3 columns with
		// a total of 10 shows 6, and with a total of 4 shows 4.
		this.visibleCount = (this.rows != -1 && this.columns != -1)
				? Math.min(this.rows * this.columns, this.collection.total) : this.collection.total;

		this.gridWidth = this.columns != -1 ? Math.min(gridWidth, this.columns * cellSize) : gridWidth;
		this.gridHeight = this.rows != -1 ? Math.min(gridHeight, cellSize * this.rows) : gridHeight;
		// With unbounded rows, cells are sized from the width. With unbounded columns, cells are
		// sized from the height. For example, a width of 600 with 3 columns gives cells of 200.
		if (this.rows == -1) {
			this.cellSize = gridWidth/this.columns;
		} else if (this.columns == -1) {
			this.cellSize = gridHeight/this.rows;
		}

		this.primaryLabel = primaryLabel;
		this.secondaryLabel = secondaryLabel;
		this.textSize = 16;
		this.textPadding = 20;

        this.clickSelectionEnabled = true;
        // This always acts on position 0, whatever was tapped.
        this.itemActionRunnable = new Runnable() { @Override public final void run() { handleItemAction(0); } };

        int textColor = AppUtils.getColor(context, R.color.photocollection_text);
        int viewWidth = this.gridWidth;
        int viewHeight = this.gridHeight;
		int cellWidth = this.cellSize;

        // This shrinks cells so a fixed grid fits both ways. For example, cell 200, width 500 by 3
        // columns and height 400 by 2 rows gives min(200, 166, 200) = 166.
        if (columns != -1 && rows != -1) {
            cellWidth = Math.min(cellWidth, Math.min(viewWidth / columns, viewHeight / rows));
        }

        RelativeLayout photoCollectionHeader = null;
        // A header exists exactly when either label is non-empty, so the addView calls below
        // always have a header to add to.
        if ((primaryLabel != null && primaryLabel.length() > 0)
                || (secondaryLabel != null && secondaryLabel.length() > 0)) {
            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            photoCollectionHeader = new RelativeLayout(context);
            photoCollectionHeader.setLayoutParams(headerParams);
        }

        if (primaryLabel != null && primaryLabel.length() > 0) {
            int rightMargin = (secondaryLabel != null)
                    ? AppUtils.getDimensionPx(context, R.dimen.photocollection_text_with_secondary_margin_right)
                    : 0;

            primaryText = new CustomTextView(context);
            LinearLayout.LayoutParams primaryTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            primaryTextParams.setMargins(primaryTextParams.leftMargin, primaryTextParams.topMargin,
                    primaryTextParams.rightMargin + rightMargin, primaryTextParams.leftMargin);
            primaryText.setLayoutParams(primaryTextParams);
            primaryText.setTextSize(this.textSize);
            primaryText.setText(primaryLabel);
            primaryText.setTextColor(textColor);
            primaryText.setSingleLine();
            primaryText.setEllipsize(TextUtils.TruncateAt.END);

            primaryContainer = new LinearLayout(context);
            primaryContainer.setPadding(0, this.textPadding, rightMargin, this.textPadding);
            primaryContainer.addView(primaryText);

            photoCollectionHeader.addView(primaryContainer);
        }

        if (secondaryLabel != null && secondaryLabel.length() > 0) {
            int fontSize = AppUtils.getDimensionPx(context, R.dimen.photocollection_secondary_text_size);
            int color = AppUtils.getColor(context, R.color.photocollection_secondary_text);

            final int rightMargin = (secondaryLabel != null)
                    ? AppUtils.getDimensionPx(context, R.dimen.photocollection_secondary_text_padding_right)
                    : 0;

            LinearLayout.LayoutParams secondaryTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            secondaryTextParams.setMargins(secondaryTextParams.leftMargin, secondaryTextParams.topMargin,
                    secondaryTextParams.rightMargin + rightMargin, secondaryTextParams.leftMargin);
            secondaryText = new CustomTextView(context);
            secondaryText.setLayoutParams(secondaryTextParams);
            secondaryText.setText(secondaryLabel);
            secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            secondaryText.setTextColor(color);
            secondaryText.setGravity(Gravity.CENTER_VERTICAL);
            secondaryText.setSingleLine();

            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerParams.addRule(RelativeLayout.CENTER_VERTICAL);

            secondaryContainer = new LinearLayout(context);
            secondaryContainer.setLayoutParams(containerParams);
            secondaryContainer.addView(secondaryText);

            photoCollectionHeader.addView(secondaryContainer);
        }

        // For example, 3 columns of 166 gives min(498, 500) = 498. The height also uses the cell
        // width, so cells stay square.
        int gridViewWidth = (columns != -1) ? Math.min(columns * cellWidth, viewWidth) : viewWidth;
        int gridViewHeight = (rows != -1) ? Math.min(rows * cellWidth, viewHeight) : viewHeight;
        // An unbounded dimension makes the grid fill its parent in both directions.
        if (columns == -1 || rows == -1) {
            gridViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            gridViewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Whenever a header is shown, the grid always matches the parent width.
        if (photoCollectionHeader != null) {
            gridViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        gridView = new PhotoGridView(context, tileStyle, columns, cellSpacing);
        gridView.setLayoutParams(new LinearLayout.LayoutParams(gridViewWidth, gridViewHeight));
        boolean selectable = isSelectable();
        gridView.imageLoader = this.store;
        // clickRunnable and selectRunnable are field initializers. They have already run when the
        // constructor body executes, so they are non-null here.
        gridView.adapter = new PhotoGridAdapter(context, gridView.handler, gridView.layoutManager, this.store,
                this.itemProvider, clickRunnable, selectRunnable, selectable);
        gridView.setVisibleRange(gridViewWidth, gridViewHeight);
        gridView.setItemScrollListener(scrollListener);
        gridView.setGridStyle(gridView.gridStyle);
        gridView.setAdapter(gridView.adapter);

        if (this.clickSelectionEnabled) {
            final View selectionView = gridView;
            TouchFeedback.applyFeedbackDrawables(selectionView, this, this.getBackground(),
                    R.color.activity_background, R.color.touch_feedback_selector);

            GestureDetector gestureDetector = new GestureDetector(selectionView.getContext(),
                    new TouchFeedbackTapListener(selectionView, this, longPressRunnable));
            // This detector never calls the listener's onLongPress, so long presses are not
            // reported through it.
            gestureDetector.setIsLongpressEnabled(false);
            this.setOnTouchListener(new TouchFeedbackTouchListener(gestureDetector));
            TouchFeedback.postClearSelection(selectionView, this);
        }

        if (photoCollectionHeader != null) {
            addView(photoCollectionHeader);
        }

        // The header is added first, so the vertical orientation places it above the grid.
        addView(gridView);
        setOrientation(LinearLayout.VERTICAL);
        // This must come last. It calls gridView.showAlbum and updates the label views, so all of
        // them must already exist.
        bindCollection(this.collection, this.primaryLabel, this.secondaryLabel);
	}
	
	/**
	 * This is read during construction, before any subclass field initializers run. An override
	 * must not depend on subclass fields.
	 */
	protected boolean isSelectable() { return false; }
	
	public void setHeaderContentProvider(HeaderContentProvider provider) {
		gridView.setHeaderContentProvider(provider);
	}
	
	public void setFooterContentProvider(FooterContentProvider provider) {
		gridView.setFooterContentProvider(provider);
	}

	public String getPhotoCollectionId() {
		return collection != null ? collection.key : null;
	}

	public final void markInitialized() {
		gridView.initialized = true;
	}
	
	/**
	 * This rebinds every holder in place, so visible tiles pick up changed data without reloading
	 * the collection.
	 */
	public final void refreshLabels() {
		PhotoGridView grid = gridView;
		if (grid.adapter != null) {
			PhotoGridAdapter adapter = grid.adapter;
			for (ThumbnailHolder holder : adapter.holders) {
				int position = holder.position;
				// A position of -1 marks a holder with no item, and it is skipped. A null key is
				// skipped too.
				String key = (position != -1) ? adapter.album.getPhotoKey(position) : null;
				if (key != null) {
					adapter.bindThumbnail(holder, key, position);
				}
			}
			grid.scheduleUpdate();
		}
	}

	public final void selectItem(int position) {
		PhotoGridView grid = gridView;
		if (grid.adapter != null) {
			grid.adapter.selectPosition(position);
		}
	}

    public void setCustomLongPressRunnable(TaggedRunnable runnable) {
        customLongPressCallback = runnable;
    }

	public void setCustomSelectionRunnable(TaggedRunnable runnable) {
		customSelectionCallback = runnable;
	}

	public void setCustomScrollRunnable(TaggedRunnable runnable) {
		customScrollCallback = runnable;
	}
	
	public void setOnlyLoadInitialData(boolean val) {
		gridView.setOnlyLoadInitialData(val);
	}
	
	public void setPhotoGridViewSelector(PhotoSelection photoSelector) {
		gridView.setPhotoGridViewSelector(photoSelector);
	}
	
	public final void setGridSize(int width, int height) {
		gridView.setVisibleRange(width, height);
	}

	/**
	 * Passing null keeps the current secondary text.
	 */
	public void setPhotoCollection(PhotoSet collection) {
		bindCollection(collection, collection.getTitle(), null);
	}

	/**
	 * The collection must be non-null, because its total is read directly.
	 */
	public final void bindCollection(PhotoSet collection, String primaryLabel, String secondaryLabel) {
		updateLabels(primaryLabel, secondaryLabel);

		this.collection = collection;

		// This applies the same cap as the constructor, recomputed for the new collection.
		this.visibleCount = (this.rows != -1 && this.columns != -1)
				? Math.min(this.collection.total, this.rows * this.columns) : this.collection.total;

		gridView.showAlbum(this.collection, this.visibleCount);
	}

    /**
     * A null label leaves the current text unchanged. A label view exists only if its label was
     * non-empty at construction, so a header that started empty never gains text.
     */
    private void updateLabels(String primaryLabel, String secondaryLabel) {
        if (this.primaryText != null
                && primaryLabel != null
                && !primaryLabel.equals(this.primaryLabel)) {
            this.primaryLabel = primaryLabel;
            this.primaryText.setText(this.primaryLabel);
        }

        if (this.secondaryText != null
                && secondaryLabel != null
                && !secondaryLabel.equals(this.secondaryLabel)) {
            this.secondaryLabel = secondaryLabel;
            this.secondaryText.setText(this.secondaryLabel);
        }
    }

	public void setMaxCols(int numCols) {
		this.gridView.setSpanCount(numCols);
	}

	public int getGridChildCount() {
		return gridView.getChildCount();
	}

	public final void scrollToPosition(int offset) {
		gridView.layoutManager.scrollToPositionWithOffset(offset, 0);
	}

	public void setGridOrientation(int orientation) {
		gridView.setOrientation(orientation);
	}
	
	/**
	 * release() runs at most once, guarded by the grid's released flag.
	 */
	public final void releaseGrid() {
		if (!gridView.released) {
			gridView.release();
		}
	}

	public final void resetSelection() {
		if (clickSelectionEnabled) {
			TouchFeedback.updateSelectionDrawable(gridView, this, false);
		}
		gridView.scheduleUpdate();
	}

	public int getFirstVisibleItemTop() {
		return gridView.getFirstVisibleItemTop();
	}

	public int getFirstVisibleItemHeight() {
		return gridView.getFirstVisibleItemHeight();
	}

	public int getFirstVisiblePosition() {
		return gridView.getFirstVisibleItem();
	}

	public int getLastVisiblePosition() {
		return gridView.getLastVisibleItem();
	}

	public int getItemCount() {
		return gridView.getItemCount();
	}

    public void setClickSelectionEnabled(boolean clickSelectionEnabled) {
        this.clickSelectionEnabled = clickSelectionEnabled;
    }

	/**
	 * A custom selection callback replaces the default action entirely. It receives the collection
	 * key as payload and the photo key as tag.
	 */
	protected void onItemClicked(int position) {
		if (customSelectionCallback != null) {
			customSelectionCallback.setPayloadAndTag(collection.key, collection.getPhotoKey(position));
			customSelectionCallback.run();
			return;
		}

		handleItemAction(position);
	}

    /**
     * A story preview ignores the position. A story section opens the featured set at the tapped
     * photo's index within that set.
     */
    private void handleItemAction(int position) {
        String collectionKey = collection.key;
        if (StoryHelper.isStoryPreviewId(collectionKey)) {
            String storyId = StoryHelper.extractStoryId(collectionKey);
            AppUtils.openStory(context, storyId);
        } else if (StoryHelper.isStorySectionId(collectionKey)) {
            String photoKey = collection.getPhotoKey(position);
            PhotoSet featuredCollection = ShoeboxData.getFeaturedSet();
            int selectedIndex = featuredCollection.indexOf(photoKey);

            AppUtils.openSinglePhotoAt(context, "Sharing-Story", featuredCollection, selectedIndex);
        } else {
            String category = (String) getTag(R.id.tag_analytics_category);
            String action = (String) getTag(R.id.tag_analytics_action);
            String nostalgiaAlbum = (String) getTag(R.id.tag_nostalgia_action);

            if (this.collection.isDateOrder()) {
                AppUtils.openDayInHistory(context, this.collection, category, action, nostalgiaAlbum);
            } else {
                AppUtils.openGalleryCollection(context, this.collection, category, action, nostalgiaAlbum, false);
            }
        }
    }

	/**
	 * Interface callbacks.
	 */

	private PositionRecyclerView.ItemScrollListener scrollListener = new PositionRecyclerView.ItemScrollListener() {
        @Override
        public final void onFirstItemSettled(int position) {
            setScrolling(false);
        }

        @Override
        public final void onVisibleItemChanged(int position, boolean unused) {
            setScrolling(true);
        }

        // Both scroll events refresh the grid and then notify the custom scroll callback, if one
        // is set.
        private void setScrolling(boolean s) {
            scrolling = s;

            if (gridView != null) {
                gridView.scheduleUpdate();
            }

            if (customScrollCallback != null) {
                customScrollCallback.run();
            }
        }
    };

	/**
	 * Opens the item at position 0, going through the custom selection callback when one is set.
	 */
	private Runnable longPressRunnable = new Runnable() {
        @Override
        public final void run() {
            onItemClicked(0);
        }
    };

	/**
	 * When click selection is enabled, the touch feedback handles the tap and ends in
	 * longPressRunnable. Otherwise the payload must be an Integer position.
	 */
	private TaggedRunnable clickRunnable = new TaggedRunnable() {
        @Override
        public final void run() {
            if (clickSelectionEnabled) {
                TouchFeedback.performClick(gridView, PhotoCollectionLayout.this, longPressRunnable);
            } else if (payload != null) {
                onItemClicked((Integer) payload);
            }
        }
    };

	/**
	 * This does nothing unless a custom long-press callback is set. It forwards the collection key
	 * and the tag supplied by the adapter.
	 */
	private TaggedRunnable selectRunnable = new TaggedRunnable() {
        @Override
        public final void run() {
            if (customLongPressCallback == null) {
                return;
            }

            customLongPressCallback.setPayloadAndTag(collection.key, tag);
            customLongPressCallback.run();
        }
    };
}
