/*
 * List view for the search screen. It starts with a LoadingAdapter and later receives a
 * SectionAdapter, with one row per facet, or a ResultAdapter of photo collections. SectionAdapter
 * keeps only facets whose FacetType is in a fixed set, sorts them with the summary's facetOrder,
 * and assigns colours in rotation from a resource array. Each SectionHolder fills its
 * SearchSectionData strip, and its "all" button opens another SearchScreenActivity limited to that
 * facet.
 */
package com.milelix.shoebox.ui.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.CustomLinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.FacetSummary;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.component.PhotoCollectionListRecyclerView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SearchScreenRecyclerView extends PositionRecyclerView {

    private static final String TAG = SearchScreenRecyclerView.class.getSimpleName();

    /**
     * Set by SearchScreenActivity.showCollections and dropped by release.
     */
    ScrollAwareAdapter sectionAdapter;
    /**
     * Also passed to each ResultAdapter that SearchScreenActivity creates.
     */
    RecyclerView.LayoutManager layoutManager;
    
    public SearchScreenRecyclerView(Context context) {
        this(context, null);
    }

    public SearchScreenRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchScreenRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        layoutManager = new CustomLinearLayoutManager(context, TAG);
        
        setHasFixedSize(true);
        setLayoutManager(layoutManager);
        // Remains the adapter until SearchScreenActivity installs one.
        setAdapter(new LoadingAdapter(context));
    }
    
    @Override
    public final void release() {
        // Releases the base class first, then the current adapter, and clears the reference so it
        // is not released again.
        super.release();
        
        if (sectionAdapter != null) {
            sectionAdapter.release();
            sectionAdapter = null;
        }
    }
    
    static final class SectionAdapter extends ScrollAwareAdapter {
        
        private FacetSummary searchData;
        private String[] sectionTitles;
        private int[] sectionColors;
        private LayoutInflater inflater;
        
        public SectionAdapter(Context context, FacetSummary searchData) {
            super(context);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            List<String> collections = new LinkedList<String>();

            // Labels that FacetType.fromLabel does not recognise are skipped. The switch tests
            // enum ordinals, so reordering FacetType changes which facets become sections.
            for (String facet : searchData.bucketsByFacet.keySet()) {
                FacetSummary.FacetType type = FacetSummary.FacetType.fromLabel(facet);
                boolean validType = false;

                if (type != null) {
                    // facet types that are shown as sections
                    switch (type.ordinal()) {
                        case 0:
                        case 1:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 13:
                        case 15:
                            validType = true;
                            break;
                    }
                }

                if (validType) {
                    collections.add(facet);
                }
            }

            String[] facets = new String[collections.size()];
            collections.toArray(facets);

            // facetOrder decides the section order; the order in which the key set was iterated
            // above does not matter.
            Arrays.sort(facets, searchData.facetOrder);
            this.sectionTitles = facets;

            this.searchData = searchData;

            loadColors(context);
        }

        @Override
        public int getItemCount() {
            return sectionTitles.length;
        }

        @Override
        public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.item_search_collection, null);
            final SectionHolder holder = new SectionHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(LoadingViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            
            SectionHolder sectionHolder = (SectionHolder ) holder;
            // Colours rotate through the array; with 4 colours, position 5 uses index 1.
            int entryColor = sectionColors[position % sectionColors.length];
            String facet = sectionTitles[position];
            String[] ids = searchData.getNames(facet, true);
            // The header shows the facet's top title followed by the number of names in brackets.
            String title = FacetSummary.topTitle(facet)+" ("+ids.length+")";

            // titles is filled in the same order as ids, so the strip can index both arrays with
            // one position.
            String[] titles = new String[ids.length];

            for (int i = 0; i < titles.length; i++) {
                String id = ids[i];
                String collectionTitle = searchData.getLabel(facet, id);
                titles[i] = collectionTitle;
            }

            FacetSummary data = searchData;

            sectionHolder.setData(facet, data, title, ids, titles, entryColor);
        }
        
        private void loadColors(Context context) {
            // Missing or invalid entries become 0, and the TypedArray is recycled once the colours
            // have been copied.
            TypedArray ar = context.getResources().obtainTypedArray(R.array.search_entry_colors);
            sectionColors = new int[ar.length()];
            
            for (int i = 0; i < ar.length(); ++i) {
                sectionColors[i] = ar.getColor(i, 0);
            }
            
            ar.recycle();
        }
        
    }
    
    static final class SectionHolder extends LoadingViewHolder {
        
        TextView titleView;
        SearchSectionData contentList;
        
        public SectionHolder(View root) {
            super(root);
            
            titleView = (TextView) root.findViewById(R.id.entryTitle);
            contentList = (SearchSectionData) root.findViewById(R.id.entryContent);
            
            // Opens a new search screen for the strip's current facet, starting at index 0; it
            // slides in from the left when a base activity is found and starts plainly otherwise.
            View allButton = root.findViewById(R.id.entryAllButton);
            TouchFeedback.setOnClickWithFeedback(allButton, R.color.touch_feedback_dark,
                    new OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	Context context = v.getContext();
	                        Intent i = new Intent(context, SearchScreenActivity.class);
	                        Bundle b = new Bundle();
	                        b.putString("searchType", contentList.getSearchType());
			    			b.putInt("initialIndex", 0);
			    			i.putExtras(b);
	                        
	                        ShoeboxBaseActivity activity = AppUtils.findBaseActivity(context);
	                        
	                        if (activity != null)
	                            activity.startActivityWithSlideLeftAnimation(i);
	                        else
	                            context.startActivity(i);
	                    }
                    });
        }
        
        public void setData(String type, FacetSummary data, String title, String[] ids, String[] titles, int entryColor) {
            titleView.setText(title);
            contentList.setData(type, data, ids, titles, entryColor);
        }
    }
    
    /**
     * fromSearch is set to true by SearchScreenActivity; nothing in this file reads it.
     */
    static final class ResultAdapter extends PhotoCollectionListRecyclerView.PhotoCollectionAdapter {
        
        boolean fromSearch;

        public ResultAdapter(Context context, RecyclerView.LayoutManager layoutManager) {
            super(context,layoutManager);
        }
    }
}
