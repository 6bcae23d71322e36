/*
 * Supplies the pages of a photo pager by drawing image frames from a pool, binding each page's
 * photo through the activity and scheduling a debounced fetch of metadata and fullscreen images
 * around the current index. The inner PhotoSetListener reacts to changes in the shown set by
 * posting page refreshes or rebinds to the UI thread through the activity. Pager callbacks and
 * listener share activeViews, unloadedPositions and paused, so a page can only be rebound while it
 * is registered in activeViews. Scale and pan gestures from the frames reach the activity's
 * Chromecast methods only while it is broadcasting.
 */
package com.milelix.shoebox.ui.singlephoto;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.PlayButtonImageFrame;
import com.milelix.shoebox.ui.common.ScalePanListener;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides the pages of the single photo pager in SinglePhotoScreenActivity.
 */
public class SinglePhotoPagerAdapter
    extends PagerAdapter
    implements ScalePanListener
{
    /**
     * Number of neighbouring photos fetched ahead on one side of the current one: 1 on low-memory
     * devices, otherwise 2.
     */
    public static final int PRELOAD_RANGE = AppUtils.hasLowMemory() ? 1 : 2;
    /** Number of views created up front for the pool */
    private static final int POOL_SIZE = PRELOAD_RANGE * 2 + 1;

    /**
     * Set whose total is the page count; the constructor registers listener on it.
     */
    PhotoSet photoList;

    PhotoCache photoCache;

    /** Unused views ready for reuse */
    List<PlayButtonImageFrame> viewPool;

    /** Maps a position to its active view */
    SparseArray<PlayButtonImageFrame> activeViews;

    /**
     * Supplies the current index, image binding, Chromecast calls and finishIfEmpty.
     */
    private SinglePhotoScreenActivity activity;

    /**
     * View used only to post and cancel pendingUpdate; it is separate from the ViewGroup passed to
     * instantiateItem.
     */
    private View container;
    /**
     * Index seen by the previous pendingUpdate run; it starts at 0, so the first run always counts
     * as moving forward.
     */
    private int lastPosition;
    /**
     * Page the pager opened on; pendingUpdate widens its metadata range near this index.
     */
    private int initialPosition;
    /**
     * Positions whose page was created before its fullscreen image was cached;
     * onPhotoMetadataChanged enqueues fetches only for these.
     */
    private HashSet<Integer> unloadedPositions;

    /**
     * When true, onPhotoReady, onPhotoMetadataChanged and onStatusChanged do nothing.
     */
    boolean paused;

    PhotoSetListener listener;

    private Runnable pendingUpdate;

    SinglePhotoPagerAdapter(
        SinglePhotoScreenActivity activity, View container, PhotoSet photoList, PhotoCache photoCache,
        int initialPosition)
    {
        this.activity = activity;
        this.container = container;
        this.initialPosition = initialPosition;

        this.viewPool = new LinkedList<PlayButtonImageFrame>();
        this.activeViews = new SparseArray<PlayButtonImageFrame>();

        this.photoCache = photoCache;
        this.unloadedPositions = new HashSet<Integer>();
        // Seeded so the first page gets its fetch when its metadata arrives.
        this.unloadedPositions.add(this.initialPosition);

        this.photoList = photoList;
        this.listener = new PhotoSetListener();
        this.photoList.addListener(this.listener);

        this.pendingUpdate = new Runnable() {
            public final void run() {
                // An index of -1 means no photo is selected, so nothing is queued.
                int currentIndex = SinglePhotoPagerAdapter.this.activity.currentIndex;
                if (currentIndex == -1) {
                    return;
                }

                final int total = SinglePhotoPagerAdapter.this.photoList.total;

                // Only the sign matters: zero or more counts as forward, below zero as backward.
                final int direction = currentIndex - SinglePhotoPagerAdapter.this.lastPosition;
                SinglePhotoPagerAdapter.this.lastPosition = currentIndex;

                // Metadata range: 16 on the initial page, 200 on the page right after it or every
                // 50 pages away, otherwise 50. With initial 10 and current 60, (60 - 10) % 50 is
                // 0, so 200; Java's % keeps the sign, so current -40 relative steps such as 10 -
                // 50 also give 200.
                int range = 50;
                if (currentIndex == SinglePhotoPagerAdapter.this.initialPosition) {
                    range = 16;
                } else if (currentIndex == SinglePhotoPagerAdapter.this.initialPosition + 1 ||
                    (currentIndex - SinglePhotoPagerAdapter.this.initialPosition) % 50 == 0) {
                    range = 200;
                }

                final int metaStart, metaEnd;
                // Mostly ahead when moving forward, mostly behind when moving back. Forward at
                // index 5 with range 50 and total 30 gives 4..29; backward gives 0..6.
                if (direction >= 0) {
                    metaStart = Math.max(currentIndex - 1, 0);
                    metaEnd = Math.min((currentIndex + range), total - 1);
                } else {
                    metaStart = Math.max(currentIndex - range, 0);
                    metaEnd = Math.min(currentIndex + 1, total - 1);
                }
                SinglePhotoPagerAdapter.this.photoCache.enqueueMetadata(
                    SinglePhotoPagerAdapter.this.photoList, metaStart, metaEnd, false);

                final int start, end;
                // Image window is the current index plus PRELOAD_RANGE in the direction of travel,
                // e.g. forward from 5 with range 2 gives 5..7, clamped to the set's bounds.
                if (direction >= 0) {
                    start = Math.max(currentIndex, 0);
                    end = Math.min(currentIndex + PRELOAD_RANGE, total - 1);
                } else {
                    start = Math.max(currentIndex - PRELOAD_RANGE, 0);
                    end = Math.min(currentIndex, total - 1);
                }

                // Neighbours are walked from end down to start and enqueued only if not cached;
                // the current index is skipped here and enqueued on its own afterwards without the
                // cache check.
                for (int i = end; i >= start; --i) {
                    final String photoKey = SinglePhotoPagerAdapter.this.photoList.getPhotoKey(i);
                    // skip if we already have the photo
                    if (photoKey != null && i != currentIndex &&
                        !SinglePhotoPagerAdapter.this.photoCache.hasPhoto(photoKey, PhotoSize.FULLSCREEN)) {
                        SinglePhotoPagerAdapter.this.photoCache.enqueuePhoto(SinglePhotoPagerAdapter.this.photoList, photoKey, PhotoSize.FULLSCREEN, false);
                    }
                }

                // then the current photo
                final String photoKey = SinglePhotoPagerAdapter.this.photoList.getPhotoKey(currentIndex);
                if (photoKey != null) {
                    SinglePhotoPagerAdapter.this.photoCache.enqueuePhoto(SinglePhotoPagerAdapter.this.photoList, photoKey, PhotoSize.FULLSCREEN, false);
                }

                // Both worker threads are woken so the newly queued work is picked up.
                SinglePhotoPagerAdapter.this.photoCache.photoThread.wake();
                SinglePhotoPagerAdapter.this.photoCache.metadataThread.wake();
            }
        };

        // The pool is pre-filled to cover the current page plus PRELOAD_RANGE on each side, e.g. 5
        // frames when the range is 2.
        for (int i = 0; i < POOL_SIZE; ++i) {
            final PlayButtonImageFrame photo = new PlayButtonImageFrame(activity, activity);
            photo.setScalePanListener(this);
            this.viewPool.add(photo);
        }
    }

    /******
     * BEGIN ScalePanListener Interface
     ******/
    @Override
    public final void onScale(float scale, float focusX, float focusY, int viewWidth, int viewHeight) {

        // Gestures stay local unless a cast session is supported and broadcasting.
        if (!activity.isChromecastSupported() || !activity.isChromecastBroadcasting()) {
            return;
        }

        // Position comes from ShoeboxData's selected index rather than the activity's
        // currentIndex.
        final int currentPosition = ShoeboxData.getSelectedIndex();
        final String photoKey = currentPosition != -1 ? photoList.getPhotoKey(currentPosition) : null;
        // The photo's own width and height go along with the view size; without cached metadata
        // nothing is sent.
        final MediaItem item = photoKey != null ? photoCache.getPhoto(photoKey) : null;

        if (item != null) {
            activity.scalePhotoOnChromecast(scale, focusX, focusY, viewWidth, viewHeight,
                    item.width, item.height);
        }
    }

    @Override
    public final void onPan(float scale, float translateX, float translateY, int viewWidth, int viewHeight) {

        // Same guard and lookup as onScale, forwarding the pan offsets instead.
        if (!activity.isChromecastSupported() || !activity.isChromecastBroadcasting()) {
            return;
        }

        final int currentPosition = ShoeboxData.getSelectedIndex();

        final String photoKey = currentPosition != -1 ? photoList.getPhotoKey(currentPosition) : null;
        final MediaItem item = photoKey != null ? photoCache.getPhoto(photoKey) : null;

        if (item != null) {
            activity.panPhotoOnChromecast(scale, translateX, translateY, viewWidth, viewHeight,
                    item.width, item.height);
        }
    }

    @Override
    public final void onScalePanEnd() {

        // Ending a gesture resets the cast scale only while broadcasting.
        if (!activity.isChromecastSupported() || !activity.isChromecastBroadcasting()) {
            return;
        }

        activity.resetScaleOnChromecast();
    }
    /******
     * END ScalePanListener Interface
     ******/

    private void showPhoto(int position, String photoKey, PlayButtonImageFrame photo) {
        // A page counts as loaded only once its key is known; binding still happens for a null
        // key.
        if (photoKey != null) {
            this.unloadedPositions.remove(position);
        }

        activity.bindImageView(position, photoKey, photo);
    }

    @Override
    public final int getCount() {
        return this.photoList.total;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        PlayButtonImageFrame photo;
        // Frames come from the pool head when available, otherwise a new one is built; the
        // listener is set again because destroyItem clears it.
        if (this.viewPool.size() > 0) {
            photo = this.viewPool.remove(0);
            photo.setScalePanListener(this);
        } else {
            photo = new PlayButtonImageFrame(container.getContext(), activity);
            photo.setScalePanListener(this);
        }

        final String photoKey = this.photoList.getPhotoKey(position);
        // The key and the position are both stored on the frame because getItemPosition compares
        // them later to detect moved photos.
        photo.setTag(R.id.tag_photo_key, photoKey);
        photo.setTag(position);

        MediaItem item = null;
        if (photoKey != null) {
            item = this.photoCache.getPhoto(photoKey);
        }

        // zoom only when the photo is larger than the pager
        final int mediaSize = (item != null) ? (item.width * item.height) : 0;
        // Zoom is allowed only when the photo's pixel count exceeds the container's area:
        // 4000x3000 (12,000,000) against 1080x1920 (2,073,600) enables it, and unknown metadata
        // gives 0 and disables it.
        photo.setZoomEnabled(mediaSize > (container.getWidth() * container.getHeight()));
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        photo.showLoading();

        container.addView(photo, 0);

        final boolean hasPhoto = (photoKey != null &&
            this.photoCache.hasPhoto(photoKey, PhotoSize.FULLSCREEN));
        if (hasPhoto) {
            showPhoto(position, photoKey, photo);
        } else {
            if (photoKey != null) {
                // showPhoto drops the position from unloadedPositions, so it is added back right
                // after, keeping uncached pages marked for fetching.
                showPhoto(position, photoKey, photo);
            }
            // not cached yet: remember the position and schedule a fetch
            this.unloadedPositions.add(position);
            scheduleUpdate();
        }

        // Registering the frame lets onPhotoReady find and rebind it later.
        this.activeViews.put(position, photo);

        return photo;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // A destroyed page no longer needs its fetch tracked.
        this.unloadedPositions.remove(position);

        PlayButtonImageFrame photo = (PlayButtonImageFrame)object;
        photo.setTag(R.id.tag_photo_key, null);
        photo.setTag(null);
        photo.setScalePanListener(null);
        // Tags, listener and image are cleared before the frame returns to the pool; the pool can
        // grow beyond POOL_SIZE when frames were built on demand.
        photo.getImageView().setImageBitmap(null);
        photo.getImageView().setImageDrawable(null);
        container.removeView(photo);
        this.viewPool.add(photo);

        this.activeViews.remove(position);
    }

    @Override
    public final int getItemPosition(Object object) {
        final PlayButtonImageFrame photo = (PlayButtonImageFrame)object;
        // Compares the key stored on the frame with the set's current contents. A frame at
        // position 3 whose key now sits at 4 is moved to 4 in activeViews and 4 is returned; a key
        // no longer in the set yields POSITION_NONE so the pager destroys the page.
        final Integer position = (Integer)photo.getTag();
        final String prevPhotoKey = position != null ? this.photoList.getPhotoKey(position) : null;
        final String photoKey = (String)photo.getTag(R.id.tag_photo_key);
        final int index = photoKey != null ? this.photoList.indexOf(photoKey) : -1;

        if (index == position && prevPhotoKey != null && prevPhotoKey.equals(photoKey)) {
            return POSITION_UNCHANGED;
        }

        if (index != -1) {
            this.activeViews.remove(position);
            this.activeViews.put(index, photo);
            photo.setTag(index);
        } else {
            return POSITION_NONE;
        }

        return index;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Each page object is its frame view itself.
        return view == object;
    }

    public final void scheduleUpdate() {
        // Cancelling the pending run first debounces bursts of calls into one run 16 ms after the
        // last.
        this.container.removeCallbacks(this.pendingUpdate);
        final int delay = 16;
        this.container.postDelayed(this.pendingUpdate, delay);
    }

    /**
     * Set callbacks post their view work to the UI thread through the activity and ignore events
     * for other sets.
     */
    final class PhotoSetListener extends PhotoSet.PhotoSetListenerAdapter {
        @Override
        public final void onChanged(String setKey) {
            if (!isForCurrentSet(setKey)) {
                return;
            }

            // notifyDataSetChanged runs on the UI thread, makes the pager call getItemPosition for
            // each page, and the activity may then close if the set is empty.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyDataSetChanged();
                    } catch (ConcurrentModificationException e) {
                        // ignored
                    }
                    activity.finishIfEmpty();
                }
            });
        }

        @Override
        public final void onPhotoReady(String setKey, final String photoKey, PhotoSize size) {
            // Only fullscreen and original images update the pager.
            if (size != PhotoSize.FULLSCREEN && size != PhotoSize.ORIGINAL) {
                return;
            }

            if (!isForCurrentSet(setKey) || paused) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The position is looked up again at run time, and pages not present in
                    // activeViews are skipped.
                    final int position = photoList.indexOf(photoKey);
                    if (photoKey == null || activeViews.indexOfKey(position) < 0) {
                        return;
                    }

                    final PlayButtonImageFrame photo = activeViews.get(position);
                    if (photo != null) {
                        showPhoto(position, photoKey, photo);
                    }
                }
            });
        }

        @Override
        public final void onPhotoMetadataChanged(String setKey, final int index, String photoKey) {
            if (!isForCurrentSet(setKey) || paused) {
                return;
            }

            // A cached image is shown through onPhotoReady; otherwise a fetch is queued only for
            // pages created unloaded, while the photo thread is woken either way.
            if (photoCache.hasPhoto(photoKey, PhotoSize.FULLSCREEN)) {
                // already cached: show it right away
                onPhotoReady(
                    setKey, photoKey, PhotoSize.FULLSCREEN);
            } else {
                if (unloadedPositions.contains(index)) {
                    photoCache.enqueuePhoto(
                        photoList, photoKey, PhotoSize.FULLSCREEN, false);
                }
                photoCache.photoThread.wake();
            }
        }

        @Override
        public final void onPhotoAdded(String setKey, int index, String photoKey) {
            if (!isForCurrentSet(setKey)) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyDataSetChanged();
                    } catch (ConcurrentModificationException e) {
                        // ignored
                    }
                    activity.finishIfEmpty();
                }
            });
        }

        @Override
        public final void onPhotoRemoved(String setKey, int index, String photoKey) {
            if (!isForCurrentSet(setKey)) {
                return;
            }
            // Removals from non-album sets do not refresh pages here.
            if (!photoList.isAlbum()) {
                return;
            }

            // removal from an album refreshes the pages like an addition
            onPhotoAdded(setKey, index, photoKey);
        }

        @Override
        public final void onPhotosRemoved(String setKey, String[] photoKeys) {
            // Unlike the other handlers, this path and onTotalChanged do not check the set key.
            onTotalChanged(setKey);
        }

        @Override
        public final void onTotalChanged(String setKey) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyDataSetChanged();
                    } catch (ConcurrentModificationException e) {
                        // ignored
                    }
                    activity.finishIfEmpty();
                }
            });
        }

        @Override
        public final void onStatusChanged(String setKey, int oldStatus) {
            if (!isForCurrentSet(setKey) || paused) {
                return;
            }

            String errorMessage = null;

            // status 0: removing or deleting a photo failed
            if (oldStatus == 0) {
                if (photoList != null && photoList.isAlbum()) {
                    errorMessage = activity.getResources().getString(
                        R.string.status_remove_photo_failed);
                } else {
                    errorMessage = activity.getResources().getString(
                        R.string.status_delete_photo_failed);
                }
                // updateTitle is called directly here, while the toast is posted to the UI thread.
                activity.updateTitle();
            }

            if (errorMessage != null) {
                final String text = errorMessage;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        private boolean isForCurrentSet(String setKey) {
            // A listener event applies only when its key equals the shown set's key.
            return photoList.key.equals(setKey);
        }
    }
}
