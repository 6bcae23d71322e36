/*
 * Horizontal strip inside each search section that shows one EntryView per collection of a facet.
 * SectionHolder calls setData, which stores the facet type and the summary, passes the ids, titles
 * and colour to EntryAdapter, and refreshes. Tapping an entry builds a PhotoSet for that id from
 * the summary, stores it in ShoeboxData as the current set with selected index 0, and opens
 * GalleryScreenActivity.
 */
package com.milelix.shoebox.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CustomLinearLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.FacetSummary;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.gallery.GalleryScreenActivity;

import java.util.List;

import org.apache.http.NameValuePair;

public class SearchSectionData extends PositionRecyclerView {

	private static final String TAG = SearchSectionData.class.getSimpleName();
	
	EntryAdapter entryAdapter;
	
	/**
	 * This holds related facet.
	 */
	String searchType;
	/**
	 * This holds entire facet data.
	 */
	FacetSummary searchData;
	
	public SearchSectionData(Context context) {
		this(context, null);
	}
	
	public SearchSectionData(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SearchSectionData(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// A horizontal layout that is not reversed, tagged with this class name.
		LayoutManager lm = new CustomLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
				false, TAG);
        
        entryAdapter = new EntryAdapter();
        
        setHasFixedSize(true);
		setLayoutManager(lm);
		setAdapter(entryAdapter);
	}
	
	public String getSearchType() {
		return searchType;
	}
	
	public void setData(String type, FacetSummary data, String[] ids, String[] titles, int entryColor) {
		searchType = type;
		searchData = data;
		
		if (entryAdapter != null) {
			entryAdapter.sectionType = searchType;
			entryAdapter.itemIds = ids;
			entryAdapter.itemTitles = titles;
			entryAdapter.itemColor = entryColor;
			notifyAdapterChanged();
		}
	}
	
	final class EntryAdapter extends RecyclerView.Adapter {
		
		String sectionType;
		String[] itemIds;
		String[] itemTitles;
		int itemColor;
		
		@Override
		public int getItemCount() {
			// Shows no items until setData supplies ids.
			return (itemIds != null) ? itemIds.length : 0;
		}
		
		@Override
		public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The listener is attached once, when the view is created, and reads the id, type and
			// title from the view at click time, so a recycled view opens the item it last
			// displayed.
			final EntryView v = new EntryView(parent.getContext());
			
			TouchFeedback.setOnClickWithFeedback(v.getTextView(), R.color.touch_feedback_light,
			 		new OnClickListener() {
						@Override
						public void onClick(View v2) {
			    			final Context context = v2.getContext();
			    			
			    			String itemId = v.getItemId();
			    			String type = v.getType();
			    			String title = v.getTitle();
			    			
			    			// Both values are shared state; SearchScreenActivity.onDestroy resets
			    			// them to -1 and null.
			    			ShoeboxData.setSelectedIndex(0);
			    			Intent i = new Intent(context, GalleryScreenActivity.class);
			    			// Count, query and detail all come from the strip's current
			    			// searchData, looked up by the type and id stored in the view.
			    			int collectionCount = searchData.getCount(type, itemId);
			    			List<NameValuePair> query = searchData.getParams(type, itemId);
			    			ShoeboxData.setCurrentSet(ShoeboxData.newPhotoSet(itemId, title, null, searchData.getDetail(type, itemId), query, collectionCount));

			    			Bundle b = new Bundle();
			    			b.putInt("initialIndex", 0);
			    			i.putExtras(b);

			    			ShoeboxBaseActivity activity = AppUtils.findBaseActivity(context);
			    			
			    			if (activity != null)
			    				activity.startActivityWithSlideLeftAnimation(i);
			    			else
			    				context.startActivity(i);

						}
					});
			
			EntryHolder holder = new EntryHolder(v);
			return holder;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			EntryHolder eh = (EntryHolder) holder;
			// itemIds and itemTitles are indexed together, so they must have the same length;
			// SectionAdapter builds them in parallel.
			eh.setData(sectionType, itemIds[position], itemTitles[position], itemColor);
		}
	}
	
	final class EntryHolder extends LoadingViewHolder {
		
		EntryView entryView;
		
		public EntryHolder(EntryView v) {
			super(v);
			entryView = v;
		}
		
		public void setData(String type, String itemId, String title, int itemColor) {
			entryView.setData(type, itemId, title, itemColor);
		}
	}
}
