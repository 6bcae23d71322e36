/*
 * Base view holder that owns a PhotoCollectionLayout placed inside itemView and swaps PhotoSets
 * into it. The constructor builds the layout around a placeholder story of columns times rows
 * cells, with click selection turned off. bindCollection replaces the bound set and clears the
 * previous one. refresh rebinds the same set, and release clears it and releases the grid.
 */
package com.milelix.shoebox.ui.component.story.grid.base;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;
import com.milelix.shoebox.ui.common.PhotoSelection;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.component.TileStyle;

public abstract class BaseGridItem extends LoadingViewHolder {
	public PhotoSet photoCollection;
	public PhotoCollectionLayout gridView;

	private String currentKey;
	protected int columns;
	protected int rows;
	/**
	 * Height of the default display in pixels, read once at construction.
	 */
	public int screenHeight;

	public BaseGridItem(View gridView, ViewGroup dummyItem, PhotoCache cached, ImageLoader imageLoader, TileStyle tileStyle, int columns, int rows) {
		super(dummyItem);

		this.columns = columns;
		this.rows = rows;

		Display display = ((WindowManager)gridView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		this.screenHeight = size.y;

		// isFullWidth and getCellCount are called here, before subclass constructors run, so
		// overrides must not rely on subclass fields.
		PhotoCollectionLayout grid = StoryHelper.createStoryCellView(gridView, StoryHelper.createPlaceholderStory(getCellCount()), cached, imageLoader, tileStyle, columns, rows, isFullWidth());
		grid.setClickSelectionEnabled(false);
		grid.gridView.scheduleUpdate();
		grid.markInitialized();
		this.gridView = grid;
		addGridView(grid);
	}


	public final void bindCollection(String key, PhotoSet collection, PhotoCache cached, PhotoSelection selection, TaggedRunnable customSelection, TaggedRunnable customLongPress, boolean force) {
		// key must be non-null; an equal key without force leaves the bound set and the runnables
		// untouched.
		if (!force && key.equals(currentKey)) {
			// Do nothing.
			return;
		}
		currentKey = key;

		// Release items from the current collection.
		if (photoCollection != null) {
			photoCollection.clear();
		}

		photoCollection = collection;
		// collection must be non-null, since setSource is called on it directly.
		photoCollection.setSource(cached);

		// A null runnable or selection keeps whatever the grid had before instead of clearing it.
		if (customSelection != null) {
			gridView.setCustomSelectionRunnable(customSelection);
		}

		if (customLongPress != null) {
			gridView.setCustomLongPressRunnable(customLongPress);
		}

		if (selection != null) {
			gridView.setPhotoGridViewSelector(selection);
		}

		gridView.setTag(photoCollection.key);
		gridView.setPhotoCollection(photoCollection);

		// A forced bind refreshes the labels at once; otherwise only an update is scheduled.
		if (force) {
			gridView.refreshLabels();
		} else {
			gridView.gridView.scheduleUpdate();
		}
	}


	public final void refresh() {
		gridView.setPhotoCollection(photoCollection);
		gridView.refreshLabels();
		gridView.gridView.scheduleUpdate();
	}


	public final void release() {
		if (photoCollection != null) {
			photoCollection.clear();
		}
		gridView.releaseGrid();
	}

	protected void addGridView(View view) {
		((ViewGroup)itemView).addView(view);
	}

	public abstract boolean isFullWidth();

	public final int getCellCount() {
		return columns * rows;
	}
}
