/*
 * Story tile in the default style that spans the full story column count in a single row, so every
 * cell stays visible.
 */
package com.milelix.shoebox.ui.component.fullbleed;

import android.view.ViewGroup;

import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.component.TileStyle;

public final class RowGridItem extends StoryGridItem {
	public RowGridItem(ViewGroup gridView, ViewGroup dummy, PhotoCache cached, ImageLoader imageLoader) {
		super(gridView, dummy, cached, imageLoader, TileStyle.DEFAULT, StoryHelper.getStoryColumns(gridView.getContext()), 1);
	}
}
