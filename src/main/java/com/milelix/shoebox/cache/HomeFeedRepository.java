/*
 * Pages through the home feed: loadNextPage asks the DataManager for a slice at the current offset
 * and arms a 7-second timeout. The inner sync listener, registered with the DataManager at
 * construction, takes the reply, advances the offset and forwards stories that have actions. The
 * request side, the reply side and the timeout share offset, pageSize and loading, and a reply
 * only counts when its offset matches the current one. A first page of 3 that returns items chains
 * a page of 12.
 */
package com.milelix.shoebox.cache;

import android.os.Handler;

import com.milelix.shoebox.story.StoryPreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class HomeFeedRepository {
    private static final String TAG = "HomeFeedRepository";
    public static final Companion Companion = new Companion();
    
    public final HomeFeedSyncListener syncListener;
    public final DataManager dataSync;
    
    public final Handler handler = new Handler();
    private boolean endReached;
    int offset;
    int pageSize;
    boolean loading;
    
    private final HomeFeedListener listener;
    
    public interface HomeFeedListener {
        void onItemsLoaded(List<? extends StoryPreview> items);
        void onStoryPreviewChanged(StoryPreview oldItem, StoryPreview newItem);
        void onRefreshComplete();
        void onEmpty();
        void onEndReached();
        void onLoadStarted();
    }
    
    public HomeFeedRepository(HomeFeedListener listener, DataManager dataSyncManager) {
        this.listener = listener;
        this.dataSync = dataSyncManager;
        this.syncListener = new HomeFeedSyncListener();
        dataSync.addListener((DataManager.DataListener) syncListener);
    }
    
    public final void loadNextPage(boolean refresh) {
        // Offset 0 requests 3 items; every later page requests 12.
        int count = 12;
        if (offset == 0) {
            count = 3;
        }
        int startOffset = offset;
        String[] layouts = StoryPreview.previewTypes;
        String[] allActions = StoryPreview.navActionTypes;

        // Drops the call while a request is still waiting for its reply or its timeout.
        if (loading || offset > startOffset) {
            return;
        }
        if (!endReached) {
            // Cancels any earlier pending timeout so that only one is armed.
            handler.removeCallbacks(timeoutTask);
            pageSize = count;
            loading = true;
            listener.onLoadStarted();
            dataSync.refreshHomefeed(startOffset, count, layouts, allActions, refresh);
            handler.postDelayed(timeoutTask, 7000);
        }
    }
    
    public final void sendStoryPreview(StoryPreview item) {
        dataSync.refreshStoryPreview(item);
    }
    
    // Ends a page request that got no answer in time by reporting an empty page
    public final Runnable timeoutTask = new Runnable() {
        @Override
        public final void run() {
            if (loading) {
                try {
                    // Feeds a null page through the normal reply path with the stored offset,
                    // which passes the offset check, reports onEmpty, leaves the offset unchanged
                    // and, on a first page, reports onRefreshComplete.
                    HomeFeedRepository.this.syncListener.onHomefeedUpdate(offset, pageSize, null, false, false);
                } finally {
                    loading = false;
                }
            }
        }
    };
    
    public final class HomeFeedSyncListener extends DataManager.EmptyDataListener {
        @Override
        public final void onHomefeedUpdate(int offset, int limit, List<StoryPreview> items, boolean isFullList, boolean cacheUsed) {
            // A reply for offset 0 that arrives after offset has reached 3 is dropped here.
            if (HomeFeedRepository.this.offset != offset) return;
            
            boolean hasItems = items != null && !items.isEmpty();
            // A non-empty page that is neither a full list nor from cache marks the feed finished,
            // so loadNextPage stops sending requests.
            if (hasItems && !isFullList && !cacheUsed) {
                endReached = true;
                listener.onEndReached();
            }
            if (!hasItems) {
                listener.onEmpty();
            }
            if (items != null) {
                // Advances by every returned item, including those filtered out below; for
                // example, 3 items of which one has no actions move offset by 3 but hand 2 to the
                // listener.
                HomeFeedRepository.this.offset += items.size();
                
                Iterable filteredSource = (Iterable) items;
                Collection filteredDestination = (Collection) new ArrayList();
                
                for (Object element : filteredSource) {
                    if (((StoryPreview) element).getActionCount() > 0) {
                        filteredDestination.add(element);
                    }
                }
                
                List filtered = (List) filteredDestination;
                if (!filtered.isEmpty()) {
                    listener.onItemsLoaded(filtered);
                }
            }
            loading = false;
            // Only a reply for the first page chains another load; later pages wait for the next
            // loadNextPage call.
            if (offset == 0) {
                listener.onRefreshComplete();
                if (HomeFeedRepository.this.offset > 0) {
                    loadNextPage(false);
                }
            }
        }
        
        @Override
        public final void onStoryPreviewUpdate(StoryPreview oldPreview, StoryPreview newPreview) {
            if (oldPreview != null && newPreview != null) {
                listener.onStoryPreviewChanged(oldPreview, newPreview);
            }
        }
    }
    
    public static final class Companion {
        private Companion() {}
    }
}
