/*
 * Story tile in the jumbotron style showing a single preview, sized to two thirds of the story
 * column and row counts.
 */
package com.milelix.shoebox.ui.component.fullbleed;

import android.view.ViewGroup;

import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.component.TileStyle;

public final class JumbotronGridItem extends StoryGridItem {
	public JumbotronGridItem(ViewGroup gridView, ViewGroup dummy, PhotoCache cached, ImageLoader imageLoader) {
		// Integer division rounds down: e.g. 6 columns and 4 rows give 4 by 2.
		super(gridView, dummy, cached, imageLoader, TileStyle.JUMBOTRON, ((StoryHelper.getStoryColumns(gridView.getContext()) * 2) / 3), ((StoryHelper.getStoryRows(gridView.getContext()) * 2) / 3));
	}


	@Override
	protected int getVisibleCount() {
		return 1;
	}
}
