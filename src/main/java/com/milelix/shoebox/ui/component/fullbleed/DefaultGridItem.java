/*
 * Story tile in the default style whose column and row counts come from the caller instead of from
 * StoryHelper.
 */
package com.milelix.shoebox.ui.component.fullbleed;

import android.view.ViewGroup;

import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.component.TileStyle;

public final class DefaultGridItem extends StoryGridItem {
	public DefaultGridItem(ViewGroup gridView, ViewGroup dummy, PhotoCache cached, ImageLoader imageLoader, int columns, int rows) {
		super(gridView, dummy, cached, imageLoader, TileStyle.DEFAULT, columns, rows);
	}
}
