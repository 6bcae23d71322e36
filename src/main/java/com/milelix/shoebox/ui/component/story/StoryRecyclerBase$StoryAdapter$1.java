package com.milelix.shoebox.ui.component.story;

import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.story.Section;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.TaggedRunnable;

import java.util.List;

public final class StoryRecyclerBase$StoryAdapter$1 extends TaggedRunnable {
	final StoryRecyclerBase.StoryAdapter adapter;
	final Section section;

	public StoryRecyclerBase$StoryAdapter$1(StoryRecyclerBase.StoryAdapter adapter, Section section) {
		this.adapter = adapter;
		this.section = section;
	}

	@Override
	public final void run() {
		// Without a base activity the tap is ignored.
		ShoeboxBaseActivity sba = AppUtils.getBaseActivity(adapter.context);
		if (sba == null) {
			return;
		}

		if (adapter.selection.selecting) {
			StoryHelper.openQuickShare(sba, adapter.selection, adapter.view, "Sharing-Story");
		} else {
			// Outside selection mode the payload must be a List<String> of photo keys. Any other
			// type throws ClassCastException.
			List<String> keys = (List<String>) payload;
			String[] keyArray = new String[keys.size()];
			keys.toArray(keyArray);

			// Send analytics for the quick share gallery
			sba.logAnalyticsEvent("Sharing-Story", "share-view-launched", "quick share gallery", 0L);

			adapter.selection.startSharing(sba, adapter.view, keyArray, "Sharing-Story");
			// The camera roll view for this section updates 1950 ms later, on the view's thread.
			adapter.view.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.updateCameraRollView(section);
				}
			}, 1950);
		}
	}
}
