/*
 * Binds one story preview into a grid tile: setStory builds a preview photo set capped at the
 * tile's visible count, hands it to bindCollection and then sets the title. Taps end at the
 * container's click listener, which passes the story id to the current tap listener. Cell
 * selections in the grid reach that listener through performClickAction.
 */
package com.milelix.shoebox.ui.component.fullbleed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.component.TileStyle;
import com.milelix.shoebox.ui.component.story.grid.base.BaseGridItem;

public class StoryGridItem extends BaseGridItem {
	private TaggedRunnable tapListener;
	private TextView titleView;
	private String storyId;
	private ViewGroup container;
	private TaggedRunnable performClickAction;

	/**
	 * Takes the column and row counts from StoryHelper for the grid's context.
	 */
	StoryGridItem(View gridView, ViewGroup dummy, PhotoCache cached, ImageLoader imageLoader, TileStyle tileStyle) {
		this(gridView, dummy, cached, imageLoader, tileStyle, StoryHelper.getStoryColumns(gridView.getContext()), StoryHelper.getStoryRows(gridView.getContext()));
	}

	StoryGridItem(View gridView, ViewGroup dummy, PhotoCache cached, ImageLoader imageLoader, TileStyle tileStyle, int columns, int rows) {
		super(gridView, dummy, cached, imageLoader, tileStyle, columns, rows);

		this.container = dummy;
		titleView = (TextView)container.findViewById(R.id.storyTitle);

		performClickAction = new TaggedRunnable() {
			@Override
			public void run() {
				container.performClick();
			}
		};
		TouchFeedback.setOnClickWithFeedback(container, R.color.touch_feedback_light, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (tapListener != null) {
					tapListener.setPayloadAndTag(storyId, null);
					tapListener.run();
				}
			}
		});
	}


	@Override
	public final boolean isFullWidth() {
		return false;
	}


	/**
	 * Subclasses override this to show fewer previews than cells.
	 */
	protected int getVisibleCount() {
		return getCellCount();
	}

	public final void setStory(StoryPreview previewStory, PhotoCache cached, TaggedRunnable tapListener, boolean force) {
		String key = previewStory.storyId;
		// The same story id without force skips everything, including replacing the tap listener.
		if (!force && key.equals(this.storyId)) {
			// Do nothing.
			return;
		}
		this.storyId = key;
		this.tapListener = tapListener;
		int total = previewStory.getActionCount();
		// Previews are capped by both the visible count and the story's action count; e.g. 13
		// visible and 5 actions gives 5.
		PhotoSet collection = StoryHelper.createSizedStoryPreview(previewStory, total, Math.min(getVisibleCount(), total));

		super.bindCollection(storyId, collection, cached, null, performClickAction, null, force);
		titleView.setText(previewStory.title);
	}
}
