package com.milelix.shoebox.ui.share;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.Gallery;
import com.milelix.shoebox.cache.GalleryList;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.SectionItem;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.CustomTextView;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.component.PhotoCollectionListRecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SharedGalleriesScreenActivity extends ShoeboxBaseActivity {
    /**
     * Both comparators hold no state, so one shared instance of each serves every sort.
     */
    private static final NewestFirstComparator NEWEST_FIRST = new NewestFirstComparator();
    private static final NameComparator BY_NAME = new NameComparator();
    private ShoeboxApiClient apiClient;
    private ImageLoader imageLoader;
    private DataManager dataManager;
    private PhotoCache photoCache;
    private PhotoCollectionListener photoUpdateListener;
    private View loadingView;
    private View emptyView;
    private View sharedGalleriesView;
    private PhotoCollectionListRecyclerView galleryList;
    private TabLayout tabLayout;
    /**
     * Keyed by gallery id as a string; holds the last total reported for each set.
     */
    private Map<String, Integer> pageIndexes;
    private GalleryList galleryInfo;
    /**
     * The key is null for an index that fails isValidIndex, and HashMap accepts that single null
     * key.
     */
    private Map<String, SectionItem> collectionsById;
    private int orientation;
    private boolean initialized;
    private Runnable retryRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new ShoeboxApiClient(this);
        dataManager = DataManager.getInstance(this);
        photoCache = PhotoCache.getInstance(this);
        Configuration configuration = getResources().getConfiguration();
        orientation = configuration.orientation;

        photoUpdateListener = new PhotoCollectionListener();
        imageLoader = new ImageLoader(Looper.getMainLooper(), photoCache);
        pageIndexes = new HashMap<>();
        collectionsById = new HashMap<>();

        setContentView(R.layout.view_sharedgalleries);
        sendAnalyticsView(AppUtils.getStringRes(this, R.string.activity_title_shared));
        loadingView = findViewById(R.id.galleryLoadingView);
        emptyView = findViewById(R.id.emptySharedGalleriesView);
        sharedGalleriesView = findViewById(R.id.sharedgalleries);
        galleryList = (PhotoCollectionListRecyclerView) findViewById(R.id.galleryList);
        galleryList.setUpAdapter(this, photoCache, imageLoader);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setOnTabSelectedListener(new TabSelectionListener());
        AppUtils.setElevationCompat(tabLayout, AppUtils.getDimensionPx(this, R.dimen.actionbar_elevation));

        // While offline, this reposts itself every 4000 ms. Once online, it fetches galleries only
        // if none have been shown yet, and then stops rescheduling.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                boolean online = AppUtils.isOnline(SharedGalleriesScreenActivity.this);
                boolean visibleValidPhotosAdded = false;
                // After onDestroy the list is released, so the adapter is only queried while it is
                // live.
                if (galleryList != null && !galleryList.released) {
                    visibleValidPhotosAdded = galleryList.adapter != null
                            && galleryList.adapter.setLoading(online);
                }
                if (visibleValidPhotosAdded) {
                    galleryList.notifyAdapterChanged();
                }
                if (online && galleryInfo == null) {
                    dataManager.refreshGalleries(false);
                } else if (!online) {
                    galleryList.postDelayed(this, 1000 * 4);
                }
            }
        };

        // galleryInfo is always null at this point in onCreate, so starting offline goes straight
        // into the retry loop.
        if (galleryInfo == null && !AppUtils.isOnline(this)) {
            onConnectionError(2);
        }
        setupTabs();
        dataManager.addListener(this);
        photoCache.addListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        // A configuration change that keeps the orientation needs no relayout.
        if (newOrientation == orientation) {
            return;
        }
        orientation = newOrientation;
        // The size is read 390 ms later rather than at once, and the list is then laid out for the
        // new orientation and bounds.
        galleryList.postDelayed(new Runnable() {
            @Override
            public void run() {
                int width = sharedGalleriesView.getWidth();
                int height = sharedGalleriesView.getHeight();
                galleryList.setOrientation(orientation);
                galleryList.setVisibleRange(width, height);
                galleryList.notifyAdapterChanged();
            }
        }, 390);
    }

    @Override
    public void onConnectionError(int statusCode) {
        // Only codes 0, 2 and 3 schedule a retry; any other code is ignored here.
        switch (statusCode) {
            case 0:
            case 2:
            case 3:
                // Removing any pending run first keeps at most one retry queued, however many
                // errors arrive.
                galleryList.removeCallbacks(retryRunnable);
                galleryList.postDelayed(retryRunnable, 1000 * 4);
                break;
        }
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
    public void onResume() {
        super.onResume();
        // The first resume only posts the initial load. Setting initialized also lets
        // TabSelectionListener start handling tab changes.
        if (!initialized) {
            sharedGalleriesView.post(new Runnable() {
                @Override
                public void run() {
                    GalleryList info = ShoeboxData.getPhotoList();
                    if (info != null) {
                        showGalleriesForTab(info, tabLayout.getSelectedTabPosition());
                    } else {
                        dataManager.refreshGalleries(false);
                    }
                }
            });
            initialized = true;
            return;
        }
        PhotoSet nextSet = ShoeboxData.getNextSet();
        // On a later resume, a next set whose total has dropped to 0 gets page index 0 and is
        // taken off the list.
        if (nextSet != null && nextSet.total == 0) {
            pageIndexes.put(nextSet.key, 0);
            galleryList.removePhotoCollection(nextSet);
        }
        // Only the stored orientation is updated here; no relayout happens in this path.
        int newOrientation = getResources().getConfiguration().orientation;
        if (orientation != newOrientation) {
            orientation = newOrientation;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are only attached once galleries have been shown, so they only need detaching
        // in that case.
        if (galleryInfo != null) {
            for (SectionItem set : collectionsById.values()) {
                set.removeListener(photoUpdateListener);
            }
        }
        if (galleryList != null) {
            galleryList.removeCallbacks(retryRunnable);
        }
        if (galleryList != null && !galleryList.released) {
            galleryList.release();
        }
        if (apiClient != null) {
            apiClient = null;
        }
        if (photoCache != null) {
            photoCache.removeListener(this);
        }
        if (imageLoader != null) {
            imageLoader.cancelPendingRequests();
            imageLoader = null;
        }
        if (dataManager != null) {
            dataManager.removeListener(this);
        }
        // Clears the gallery list held in ShoeboxData when this screen goes away.
        ShoeboxData.setPhotoList(null);
    }

    @Override
    public void onGalleryInfoUpdate(GalleryList info) {
        showGalleriesForTab(info, tabLayout.getSelectedTabPosition());
    }

    @Override
    public void onGalleryDelete(final String galleryId, boolean success) {
        if (!success) {
            return;
        }
        if (galleryInfo == null) {
            return;
        }
        // The delete is applied to the list already held rather than refetched. The view is
        // rebuilt and scrolled back to the item that was first visible.
        sharedGalleriesView.post(new Runnable() {
            @Override
            public void run() {
                int index = galleryList.getFirstVisibleItem();
                GalleryList info = galleryInfo;
                Iterator<Gallery> iterator = info.galleries.iterator();
                while (iterator.hasNext()) {
                    // Ids are compared as strings. Only the first matching gallery is removed.
                    if (galleryId.equals(String.valueOf(iterator.next().galleryId))) {
                        iterator.remove();
                        break;
                    }
                }
                showGalleriesForTab(galleryInfo, tabLayout.getSelectedTabPosition());
                galleryList.scrollToPosition(index);
            }
        });

    }

    @Override
    public void onGalleryRename(String galleryId, String name, boolean success) {
        if (!success) {
            return;
        }
        if (galleryInfo == null) {
            return;
        }
        // A rename refetches galleries rather than editing the held list.
        dataManager.refreshGalleries(true);
    }

    /**
     * Tab 0 sorts newest edit first and tab 1 sorts by name; any other tab value does nothing. A
     * null info leaves the screen unchanged. Each call replaces galleryInfo and both maps and
     * builds fresh SectionItems.
     */
    private void showGalleriesForTab(final GalleryList info, final int tab) {
        sharedGalleriesView.post(new Runnable() {
            @Override
            public void run() {
                String key;
                switch (tab) {
                    case 0:
                        if (info == null) {
                            return;
                        }

                        galleryInfo = info;
                        pageIndexes.clear();
                        collectionsById.clear();
                        int size = info.galleries.size();
                        List<PhotoSet> sets = new LinkedList<>();
                        for (int i = 0; i < size; i++) {
                            // An invalid index yields a null key, but getGallery(i) is still used
                            // to build the item.
                            Gallery gallery = info.isValidIndex(i) ? info.galleries.get(i) : null;
                            key = gallery != null ? String.valueOf(gallery.galleryId) : null;
                            // 1000000 is the same sentinel that onTotalChanged skips. A set's
                            // total is recorded into pageIndexes only after it moves off this
                            // default.
                            int page = pageIndexes.containsKey(key) ? pageIndexes.get(key) : 1000000;
                            SectionItem set = ShoeboxData.newSectionItem(info.getGallery(i), page);
                            set.addListener(photoUpdateListener);
                            collectionsById.put(key, set);
                            sets.add(set);
                        }

                        Collections.sort(sets, NEWEST_FIRST);
                        // An empty result is not pushed to the adapter; the empty view covers the
                        // list instead.
                        if (sets.size() > 0) {
                            galleryList.setPhotoCollectionList(sets);
                            galleryList.notifyAdapterChanged();
                        }

                        // With no galleries, the tabs are hidden along with the list, and only the
                        // empty view shows.
                        boolean show = (galleryInfo.galleries.size() > 0);
                        if (loadingView.getVisibility() != View.GONE) {
                            loadingView.setVisibility(View.GONE);
                        }
                        if (emptyView.getVisibility() != (show ? View.GONE : View.VISIBLE)) {
                            emptyView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                        if (galleryList.getVisibility() != (show ? View.VISIBLE : View.GONE)) {
                            galleryList.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                        if (tabLayout.getVisibility() != (show ? View.VISIBLE : View.GONE)) {
                            tabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                        break;
                    case 1:
                        if (info == null) {
                            return;
                        }

                        galleryInfo = info;
                        pageIndexes.clear();
                        collectionsById.clear();
                        size = info.galleries.size();
                        sets = new LinkedList<>();
                        for (int i = 0; i < size; i++) {
                            Gallery gallery = info.isValidIndex(i) ? info.galleries.get(i) : null;
                            key = gallery != null ? String.valueOf(gallery.galleryId) : null;
                            int page = pageIndexes.containsKey(key) ? pageIndexes.get(key) : 1000000;
                            SectionItem set = ShoeboxData.newSectionItem(info.getGallery(i), page);
                            set.addListener(photoUpdateListener);
                            collectionsById.put(key, set);
                            sets.add(set);
                        }

                        Collections.sort(sets, BY_NAME);
                        if (sets.size() > 0) {
                            galleryList.setPhotoCollectionList(sets);
                            galleryList.notifyAdapterChanged();
                        }

                        show = (galleryInfo.galleries.size() > 0);
                        if (loadingView.getVisibility() != View.GONE) {
                            loadingView.setVisibility(View.GONE);
                        }
                        if (emptyView.getVisibility() != (show ? View.GONE : View.VISIBLE)) {
                            emptyView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                        if (galleryList.getVisibility() != (show ? View.VISIBLE : View.GONE)) {
                            galleryList.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                        if (tabLayout.getVisibility() != (show ? View.VISIBLE : View.GONE)) {
                            tabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Sorts by gallery.editedAt, largest first. It casts to SectionItem, so it only works on lists
     * of SectionItem. Comparing instead of subtracting avoids long overflow. Collections.sort is
     * stable, so equal times keep their server order.
     */
    private static class NewestFirstComparator implements Comparator<PhotoSet> {
        @Override
        public int compare(PhotoSet lhs, PhotoSet rhs) {
            long left = ((SectionItem) lhs).source2.editedAt;
            long right = ((SectionItem) rhs).source2.editedAt;
            if (left == right) {
                return 0;
            } else if (left > right) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Titles must be non-null.
     */
    private static class NameComparator implements Comparator<PhotoSet> {
        @Override
        public int compare(PhotoSet lhs, PhotoSet rhs) {
            String left = lhs.getTitle().toLowerCase();
            String right = rhs.getTitle().toLowerCase();
            return left.compareToIgnoreCase(right);
        }
    }

    private class PhotoCollectionListener extends PhotoSet.PhotoSetListenerAdapter {
        @Override
        public void onTotalChanged(String key) {
            // The set is looked up in the current map, which is rebuilt on every redisplay.
            final PhotoSet set = collectionsById.get(key);
            int total = set.total;
            if (total == 1000000) {
                // default value used when no page index is known
                return;
            }
            pageIndexes.put(key, total);
            // A set that has become empty is removed from the list.
            if (total == 0) {
                // The delay is a random 16 to 63 ms: (int)(Math.random() * 48) gives 0 to 47, and
                // 16 is added.
                int delay = (int) (Math.random() * 48.0) + 16;
                galleryList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        galleryList.removePhotoCollection(set);
                    }
                }, delay);
            }
        }

        @Override
        public void onPhotosRemoved(String setKey, String[] photoKeys) {
            // A removal is handled the same way as a total change, so a set emptied by removals
            // also leaves the list.
            onTotalChanged(setKey);
        }
    }

    /**
     * Re-sorts from the held galleryInfo without refetching. Selections made before the first
     * onResume are ignored.
     */
    private final class TabSelectionListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (!initialized) {
                return;
            }
            final int id = tab.getPosition();
            sharedGalleriesView.post(new Runnable() {
                @Override
                public void run() {
                    String key;
                    switch (id) {
                        case 0:
                            // A null galleryInfo means nothing has loaded yet, so the selection is
                            // ignored.
                            GalleryList info = galleryInfo;
                            if (info == null) {
                                return;
                            }

                            galleryInfo = info;
                            pageIndexes.clear();
                            collectionsById.clear();
                            int size = info.galleries.size();
                            List<PhotoSet> sets = new LinkedList<>();
                            for (int i = 0; i < size; i++) {
                                Gallery gallery = info.isValidIndex(i) ? info.galleries.get(i) : null;
                                key = gallery != null ? String.valueOf(gallery.galleryId) : null;
                                int page = pageIndexes.containsKey(key) ? pageIndexes.get(key) : 1000000;
                                SectionItem set = ShoeboxData.newSectionItem(info.getGallery(i), page);
                                set.addListener(photoUpdateListener);
                                collectionsById.put(key, set);
                                sets.add(set);
                            }

                            Collections.sort(sets, NEWEST_FIRST);
                            if (sets.size() > 0) {
                                galleryList.setPhotoCollectionList(sets);
                                galleryList.notifyAdapterChanged();
                            }

                            boolean show = (galleryInfo.galleries.size() > 0);
                            if (loadingView.getVisibility() != View.GONE) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (emptyView.getVisibility() != (show ? View.GONE : View.VISIBLE)) {
                                emptyView.setVisibility(show ? View.GONE : View.VISIBLE);
                            }
                            if (galleryList.getVisibility() != (show ? View.VISIBLE : View.GONE)) {
                                galleryList.setVisibility(show ? View.VISIBLE : View.GONE);
                            }
                            if (tabLayout.getVisibility() != (show ? View.VISIBLE : View.GONE)) {
                                tabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                            }
                            break;
                        case 1:
                            GalleryList result = galleryInfo;
                            if (result == null) {
                                return;
                            }

                            galleryInfo = result;
                            pageIndexes.clear();
                            collectionsById.clear();
                            size = result.galleries.size();
                            sets = new LinkedList<>();
                            for (int i = 0; i < size; i++) {
                                Gallery gallery = result.isValidIndex(i) ? result.galleries.get(i) : null;
                                key = gallery != null ? String.valueOf(gallery.galleryId) : null;
                                int page = pageIndexes.containsKey(key) ? pageIndexes.get(key) : 1000000;
                                SectionItem set = ShoeboxData.newSectionItem(result.getGallery(i), page);
                                set.addListener(photoUpdateListener);
                                collectionsById.put(key, set);
                                sets.add(set);
                            }

                            Collections.sort(sets, BY_NAME);
                            if (sets.size() > 0) {
                                galleryList.setPhotoCollectionList(sets);
                                galleryList.notifyAdapterChanged();
                            }

                            show = (galleryInfo.galleries.size() > 0);
                            if (loadingView.getVisibility() != View.GONE) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (emptyView.getVisibility() != (show ? View.GONE : View.VISIBLE)) {
                                emptyView.setVisibility(show ? View.GONE : View.VISIBLE);
                            }
                            if (galleryList.getVisibility() != (show ? View.VISIBLE : View.GONE)) {
                                galleryList.setVisibility(show ? View.VISIBLE : View.GONE);
                            }
                            if (tabLayout.getVisibility() != (show ? View.VISIBLE : View.GONE)) {
                                tabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    /**
     * One tab is created per entry in album_sections, with the label upper-cased. Entry order must
     * match the tab cases 0 and 1 used by showGalleriesForTab and TabSelectionListener.
     */
    private void setupTabs() {
        String[] tabs = getResources().getStringArray(R.array.album_sections);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (String tab : tabs) {
            CustomTextView label = (CustomTextView) inflater.inflate(R.layout.item_tabview, null);
            label.setText(tab.toUpperCase());
            TabLayout.Tab tabItem = tabLayout.newTab().setCustomView(label);
            tabLayout.addTab(tabItem);
        }
    }
}
