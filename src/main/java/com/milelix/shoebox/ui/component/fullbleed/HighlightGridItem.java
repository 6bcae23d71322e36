/*
 * Story tile in the highlight style, sized by the story column and row counts, that shows fewer
 * previews than it has cells.
 */
package com.milelix.shoebox.ui.component.fullbleed;

import android.view.ViewGroup;

import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.component.TileStyle;

public final class HighlightGridItem extends StoryGridItem {
	public HighlightGridItem(ViewGroup gridView, ViewGroup dummy, PhotoCache cached, ImageLoader imageLoader) {
		super(gridView, dummy, cached, imageLoader, TileStyle.HIGHLIGHT);
	}


	/**
	 * Columns times rows, minus two per row, plus one; e.g. 6 by 3 gives 18 - 6 + 1 = 13 previews.
	 */
	@Override
	protected int getVisibleCount() {
		return (columns * rows) - (rows * 2) + 1;
	}
}
