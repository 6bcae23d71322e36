package com.milelix.shoebox.ui.search;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.FacetSummary;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.ImageLoader;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Lists one section per root facet, or the collections of a single facet when the "searchType"
 * extra is given.
 */
public class SearchScreenActivity extends ShoeboxBaseActivity {

	ShoeboxApiClient searchLoader;
	PhotoCache dataManager;
	ImageLoader loadHandler;
	View searchRoot;
	SearchScreenRecyclerView resultsList;
	/**
	 * If null, activity will list the root facets.
	 * If not null, activity will list the collections of the given facet. 
	 */
	String searchType;
	
	private boolean dataRequested;
	private int orientation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		searchLoader = new ShoeboxApiClient(this);
		
		dataManager = PhotoCache.getInstance((Context) this);
		// This listener is removed again in onDestroy.
		dataManager.addListener(this);
		
		loadHandler = new ImageLoader(Looper.getMainLooper(), dataManager);
		
		// The orientation is stored so that onConfigurationChanged only relays out the list after
		// a real rotation.
		orientation = getResources().getConfiguration().orientation;
		
		setContentView(R.layout.view_searchscreen);
		
		searchRoot = findViewById(R.id.searchscreen);
		resultsList = (SearchScreenRecyclerView) findViewById(R.id.searchList);
		
		searchType = getIntent().getStringExtra("searchType");
		
        String analyticsName = AppUtils.getStringRes(this, R.string.activity_title_search);
        
        // With a facet, the analytics name becomes the "search by" title with that facet's title
        // filled in.
        if (searchType != null) {
	        String searchTypeTitle = FacetSummary.title(searchType);
	        analyticsName = getResources().getString(R.string.activity_title_search_by, searchTypeTitle);
        }
        
        sendAnalyticsView(analyticsName);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int newOrientation = newConfig.orientation;
		
		if (newOrientation == orientation)
			return;
		
		orientation = newOrientation;
		// Width and height are read inside the delayed task, 390 ms later, not here, so they come
		// from the layout after rotation.
		resultsList.postDelayed(new Runnable() {
    		@Override
    		public void run() {    			
    			int width = searchRoot.getWidth();
		        int height = searchRoot.getHeight();
    			resultsList.setOrientation(orientation);
    			resultsList.setVisibleRange(width, height);
    			resultsList.notifyAdapterChanged();
    		}
    	}, 390L);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Collections are requested once per activity instance. The work is posted, so it runs on
		// the main thread after onResume returns.
		if (!dataRequested) {
			searchRoot.post(new Runnable() {
				@Override
				public void run() {
					final FacetSummary collectionData = ShoeboxData.getCollections();
					final String[] facets = FacetSummary.allFacets;

					// The cached summary is reused only when it covers the same facet list;
					// otherwise the collections are fetched again.
					if (collectionData != null && collectionData.matchesFacets(facets)) {
						showCollections(collectionData);
						return;
					}

					loadCollections(facets);
				}
			});
			dataRequested = true;
		} else {
			// On later resumes, a next set whose total is 0 is removed from the list. This applies
			// only when a ResultAdapter is showing, that is, when searchType was given.
			PhotoSet emptyCollection = ShoeboxData.getNextSet();
			if (emptyCollection!=null && emptyCollection.total == 0) {
				// remove this from the view
				if (resultsList.sectionAdapter instanceof SearchScreenRecyclerView.ResultAdapter) {
					SearchScreenRecyclerView.ResultAdapter adapter = (SearchScreenRecyclerView.ResultAdapter)resultsList.sectionAdapter;
					adapter.removePhotoCollection(emptyCollection);					
				}
			}

			// Keeps the stored orientation current, so the next onConfigurationChanged compares
			// against the real one.
			int newOrientation = getResources().getConfiguration().orientation;
			if (orientation != newOrientation) {
				orientation = newOrientation;
			}
		}
	}

	/**
	 * Fills the list either with the collections of {@link #searchType}
	 * or, when no type is given, with one section per facet.
	 */
	private void showCollections(FacetSummary collectionData) {
		// A null summary leaves the loading adapter in place.
		if (collectionData != null) {
			SearchScreenRecyclerView list = resultsList;
			PhotoCache cache = dataManager;
			ImageLoader loader = loadHandler;
			String type = searchType;
			
			if (type != null) {
				SearchScreenRecyclerView.ResultAdapter adapter = new SearchScreenRecyclerView.ResultAdapter(this, list.layoutManager);
				adapter.photoSource = cache;
				adapter.photoClickListener = loader;
				adapter.fromSearch = true;
				
				String[] ids = collectionData.getNames(type, false);
				List<PhotoSet> collections = new LinkedList<>();
				
				// One PhotoSet per id, in the order of ids, carrying its label, count and query
				// parameters.
				for (int i = 0; i < ids.length; i++) {
					String id = ids[i];
					String title = collectionData.getLabel(type, id);
					int count = collectionData.getCount(type, id);
					List<NameValuePair> query = collectionData.getParams(type, id);
					collections.add(ShoeboxData.newPhotoSet(id, title, null, collectionData.getDetail(type, id), query, count));
				}
				
				adapter.setPhotoCollections(collections);
				list.sectionAdapter = adapter;
			} else {
				list.sectionAdapter = new SearchScreenRecyclerView.SectionAdapter(this, collectionData);
			}
			
			list.setAdapter(list.sectionAdapter);
			resultsList.notifyAdapterChanged();
		}
	}

	private void loadCollections(final String[] facets) {
		// The fetch runs on a plain thread. A null result is dropped and the loading view stays. A
		// good result is cached and shown on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final FacetSummary collectionInfo = searchLoader.getCollectionInfo(facets);

				if (collectionInfo == null)
					return;

				searchRoot.post(new Runnable() {
					@Override
					public void run() {
						ShoeboxData.setCollections(collectionInfo);
						showCollections(collectionInfo);
					}
				});
			}
		}).start();
	}

	@Override
	public boolean useCustomFinishTransition() {
		return true;
	}

	@Override
	public boolean useEmptyFinishTransition() {
		return false;
	}

	@Override
	public void onAuthenticationError() {
		finish();
	}

	@Override
	public void onUpgradeRequiredError() {
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The released flag keeps release from running twice.
		if (resultsList != null && !resultsList.released) {
			resultsList.release();
		}
		
		if (dataManager != null) {
			dataManager.removeListener(this);
		}
		
		if (searchLoader != null) {
			searchLoader = null;
		}
		
		if (loadHandler != null) {
			loadHandler.cancelPendingRequests();
			loadHandler = null;
		}
		
		// Resets the selection and current set that an entry tap stores before it opens the
		// gallery.
		ShoeboxData.setSelectedIndex(-1);
		ShoeboxData.setCurrentSet(null);
	}
}
