/*
 * Replaces a photo set's contents with a story's gallery photos once the data manager reports that
 * story. The loader is a lifecycle observer. On create it registers its listener and asks the
 * manager to refresh the story. On destroy it unregisters and drops the queued update. A matching
 * update builds the key list on the callback's thread, but the rewrite of the set and the pager
 * refresh are posted to the main thread.
 */
package com.milelix.shoebox.ui.singlephoto;

import kotlin.jvm.internal.Intrinsics;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Handler;
import android.os.Looper;

import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.story.Story;
import com.milelix.shoebox.net.StoryHelper;

import java.util.ArrayList;
import java.util.List;

public final class SinglePhotoStoryLoader implements LifecycleObserver
{
    private final PhotoSet photoCollection;
    private final SinglePhotoPagerAdapter pagerAdapter;
    private final DataManager dataSyncManager;

    private final Handler handler;
    private final String storyKey;
    private Runnable pendingUpdate;

    private final StoryUpdateHandler storyListener;
    private final String firstPhotoKey;

    private final SinglePhotoScreenViewPager viewPager;

    public SinglePhotoStoryLoader(final PhotoSet photoCollection, final SinglePhotoScreenViewPager viewPager, final DataManager dataSyncManager, final SinglePhotoPagerAdapter adapter)
    {
        this.photoCollection = photoCollection;
        this.viewPager = viewPager;
        this.dataSyncManager = dataSyncManager;
        this.pagerAdapter = adapter;

        // Captured at construction, before any update replaces the set's contents, so the update
        // can later remove this key.
        this.firstPhotoKey = photoCollection.getPhotoKey(0);
        this.storyKey = StoryHelper.extractStoryId(photoCollection.getKey());
        this.storyListener = new StoryUpdateHandler();
        // Bound to the main looper so set changes and adapter notification happen on the UI
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public final void create()
    {
        // The listener is registered before the refresh is requested, so it can receive the update
        // that refresh produces.
        this.dataSyncManager.addListener(this.storyListener);
        this.dataSyncManager.refreshStory(this.storyKey);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void destroy()
    {
        this.dataSyncManager.removeListener(this.storyListener);
        // The field holds only the most recently posted update, so only that runnable is removed.
        this.handler.removeCallbacks(this.pendingUpdate);
    }

    final class StoryUpdateHandler extends DataManager.EmptyDataListener
    {
        public StoryUpdateHandler()
        {
        }

        @Override
        public void onStoryUpdate(Story story)
        {
            if (story != null)
            {
                // Only stories whose id equals storyKey are applied.
                if (Intrinsics.areEqual(story.getStoryId(), storyKey))
                {
                    final List<String> photoKeys = new ArrayList<>();
                    story.addGalleryPhotos(photoKeys);

                    pendingUpdate = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            photoCollection.onPhotoRemove(firstPhotoKey, true);

                            int i = 0;
                            for (final String key : photoKeys)
                            {
                                // Keys are written at consecutive positions: for three gallery
                                // keys, positions 0, 1 and 2.
                                photoCollection.putPhoto(photoCollection.getKey(), i, key);
                                i++;
                            }

                            photoCollection.growTo(photoKeys.size());
                            // Notified last, after the set holds all new keys and its size is set.
                            pagerAdapter.notifyDataSetChanged();
                        }
                    };

                    handler.post(pendingUpdate);
                }
            }
        }
    }
}
