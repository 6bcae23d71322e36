/*
 * Keeps photo metadata and image bytes in memory-bounded LRU caches and fills them from
 * ShoeboxApiClient on background worker threads. Callers hand work to the enqueue methods, which
 * append a job to one worker's lists under that worker's monitor. Each worker takes the newest job
 * from the tail, fetches through source, stores the result in metaCache or in the byte cache for
 * that size, and reports to the registered PhotoCacheListener objects. pendingKeys is shared by
 * the delete path and the metadata fetches, which skip keys found in it. getInstance creates one
 * instance lazily; its constructor starts all six workers, and shutdown stops them and empties
 * every cache.
 */
package com.milelix.shoebox.cache;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.milelix.shoebox.api.Listener;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shoebox API image caching engine.
 * 
 */
public class PhotoCache implements ShoeboxApiClient.ApiListener, Listener {
    /**
     * Callbacks raised by this cache. Every call is made while holding the PhotoCache monitor,
     * usually on a worker thread, so an implementation that blocks also stalls every other worker
     * that tries to notify.
     */
    public static interface PhotoCacheListener {
        /**
         * key is the folder key of the PhotoSet being filled, position is the item's index within
         * that set, and id is the item's own key.
         */
        void onPhotoMetadata(final String key, final int position, final String id);

        void onPhotoAvailable(final String key, final PhotoSize quality);

        void onApiError(final int status);

        void onApiCacheReady();

        /**
         * onStartTransaction and onEndTransaction bracket each non-empty batch of onPhotoMetadata
         * calls from the metadata and prefetch workers, so a listener can apply a batch in one
         * step.
         */
        void onStartTransaction(final String folderId);

        void onEndTransaction(final String folderId);

        /**
         * Raised for sets that are not albums, with the result of deletePhoto. An exception in
         * either delete path, or a key whose metadata is gone, is also reported here with false.
         */
        void onPhotoDelete(final String id, final boolean success);

        /**
         * Raised for album sets, with the result of deleteGalleryMedia.
         */
        void onPhotoRemove(final String id, final boolean success);

        void onMultiDelete(final String[] ids, final boolean success);

        /**
         * Raised with the PhotoSet key after each prefetch range, whether or not anything was
         * fetched or primed.
         */
        void onPrefetchDone(final String folderId);
    }

    /**
     * Empty implementation of every callback, so a listener can extend it and override only the
     * calls it needs.
     */
    public static class NoOpListener implements PhotoCache.PhotoCacheListener {
        @Override
        public void onPhotoMetadata(final String key, final int position, final String id) {
        	// No-op
        }

        @Override
        public void onPhotoAvailable(final String key, final PhotoSize quality) {
        	// No-op
        }

        @Override
        public void onApiError(final int status) {
        	// No-op
        }

        @Override
        public void onApiCacheReady() {
        	// No-op
        }

        @Override
        public void onStartTransaction(final String folderId) {
        	// No-op
        }

        @Override
        public void onEndTransaction(final String folderId) {
        	// No-op
        }

        @Override
        public void onPhotoDelete(final String id, final boolean success) {
        	// No-op
        }

        @Override
        public void onPhotoRemove(final String id, final boolean success) {
        	// No-op
        }

        @Override
        public void onMultiDelete(final String[] ids, final boolean success) {
        	// No-op
        }

        @Override
        public void onPrefetchDone(final String id) {
        	// No-op
        }
    }

    /**
     * Fetches the non-tiny image sizes one key at a time. enqueue and run change keys, requests
     * and qualities together under this thread's monitor, so one index describes one job; jobs are
     * appended at the tail and taken from the tail, so the newest request is served first.
     */
    public final class PhotoThread extends Thread {
        LinkedList<String> keys;

        LinkedList<PhotoSet> requests;

        private LinkedList<PhotoSize> qualities;

        private boolean stopped;

        public PhotoThread() {
            // Sits just below normal priority so fetching gives way to normal-priority threads.
            setPriority(Thread.NORM_PRIORITY - 1);
            keys = new LinkedList<String>();
            requests = new LinkedList<PhotoSet>();
            qualities = new LinkedList<PhotoSize>();
        }

        @Override
        public final void run() {
            while (!stopped) {
                String key = null;
                MediaItem photo = null;
                PhotoSet request = null;
                PhotoSize quality = null;
                synchronized (this) {
                    // Waits only when nothing is queued; wake or the notifyAll in shutdown ends
                    // the wait, which is why stopped is checked again right after.
                    if (!stopped && keys.isEmpty()) {
                        try {
                            wait();
                        } catch (final InterruptedException e) {
                            // ignore
                        }
                    }

                    if (stopped) break;

                    if (!keys.isEmpty()) {
                        key = keys.removeLast();
                        quality = qualities.removeLast();
                        request = requests.removeLast();
                        // The item's metadata must already be in metaCache, since source needs the
                        // MediaItem to fetch bytes.
                        photo = key != null ? metaCache.get(key) : null;
                        // A job whose metadata is not cached yet is pushed back onto the tail and
                        // skipped. The monitor is reentrant, so the synchronized block inside
                        // enqueue does not block here.
                        if (key != null && quality != null && photo == null) enqueue(request, key,
                                quality);
                        final LruCache<Object, byte[]> cache = getCache(quality);
                        // Jobs with a missing part, or whose bytes are already cached at this
                        // size, are dropped without a fetch.
                        if (key == null || quality == null || photo == null || cache == null
                                || cache.get(key) != null) {
                            continue;
                        }
                    } else
                        continue;
                }

                if (request != null) request.indexOf(key);

                boolean done = false;
                byte[] bytes = null;
                int tries = 0;
                // Up to three attempts. A null result or a null cache leaves done false, so the
                // attempt counts as failed and is followed by a short random sleep.
                while (!done && tries < 3) {
                    tries++;
                    try {
                        final LruCache<Object, byte[]> cache = getCache(quality);
                        bytes = source.getPhotoBytes(photo, quality);
                        if (bytes != null && cache != null) {
                            done = isPending(key);
                            cache.put(key, bytes);
                            // Listeners are told only after the bytes are in the cache, so they
                            // can read them back through getPhotoBytes.
                            notifyPhotoAvailable(key, quality);
                            done = true;
                        }
                    } catch (final OutOfMemoryError e) {
                        // Out of memory drops all four byte caches, though not metaCache, and then
                        // the attempt is retried.
                        Log.d(TAG, "out of memory...clearing cache: " + e.getMessage());
                        tinyCache.evictAll();
                        mediumCache.evictAll();
                        largeCache.evictAll();
                        fullscreenCache.evictAll();
                    } catch (final Exception e) {
                        Log.d(TAG, "error: " + e.getMessage());
                    }
                    if (!done) sleepBeforeRetry();
                }
                Thread.yield();
            }
        }

        /**
         * Keeps at most 129 jobs: once the list holds more than 128, the oldest job at the head is
         * dropped before the new one is appended. For example, with 129 queued the head goes and
         * the size stays 129. run also calls this while it already holds the monitor.
         */
        final void enqueue(final PhotoSet request, final String key, final PhotoSize quality) {
            synchronized (this) {
                if (keys.size() > 128) {
                    final String evicting = keys.peek();
                    Log.d(TAG, "photo-thread: queue is full, evict key=" + evicting);
                    keys.removeFirst();
                    requests.removeFirst();
                    qualities.removeFirst();
                }
                keys.addLast(key);
                requests.addLast(request);
                qualities.addLast(quality);
            }
        }

        /**
         * Notifies only when a job is queued. enqueue never notifies by itself, so a job added
         * without a wake sits until some later wake, or until run loops back while jobs remain.
         */
        public final void wake() {
            synchronized (this) {
                if (keys.size() > 0) {
                    notifyAll();
                }
            }
        }

        /**
         * Only sets the flag. A thread blocked in wait stays there until someone notifies it,
         * which shutdown does right after calling this.
         */
        public final void terminate() {
            synchronized (this) {
                stopped = true;
            }
        }
    }

    /**
     * Fetches tiny thumbnails in batches of keys. This thread dispatches each key to a
     * ThreadPoolExecutor whose SynchronousQueue holds no tasks, so execute succeeds only while a
     * pool thread is free or can still be created up to maxPoolSize. Otherwise rejectedExecution
     * sets rejected, the dispatch loop stops, and the rest of the batch is put back.
     */
    public final class ThumbThread extends Thread implements RejectedExecutionHandler {
        /**
         * batches and requests are parallel lists. Each batch list is emptied both by this thread
         * and by the executor tasks, always under this thread's monitor.
         */
        LinkedList<LinkedList<String>> batches;

        LinkedList<PhotoSet> requests;

        /**
         * Set by clearThumbnailQueue so that a batch in progress that gets cut short is dropped
         * rather than requeued. It is reset when the next batch is taken.
         */
        boolean retryPending;

        private SynchronousQueue<Runnable> queue;

        private ThreadPoolExecutor executor;

        /**
         * Written by rejectedExecution on this dispatching thread, and read by both the dispatch
         * loop and the executor tasks.
         */
        private boolean rejected;

        private boolean stopped;

        public ThumbThread() {
            setPriority(Thread.NORM_PRIORITY - 1);
            queue = new SynchronousQueue<Runnable>();
            // The pool starts with 2 or 4 core threads and grows to 6 or 12, depending on lowRam.
            // Threads beyond the core count end after 10 idle seconds.
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 10L, keepAliveUnit, queue,
                    this);
            executor.setThreadFactory(new ThreadFactory() {
                
                @Override
                public final Thread newThread(final Runnable r) {
                    final Thread t = new Thread(r);
                    // Pool threads run at MIN_PRIORITY + 1, below the dispatching thread.
                    t.setPriority(Thread.MIN_PRIORITY + 1);
                    return t;
                }
            });
            batches = new LinkedList<LinkedList<String>>();
            requests = new LinkedList<PhotoSet>();
        }

        @Override
        public final void run() {
            while (!stopped) {
                LinkedList<String> batch = null;
                PhotoSet request = null;
                synchronized (this) {
                    if (!stopped && batches.isEmpty()) {
                        try {
                            wait();
                        } catch (final InterruptedException e) {
                            // ignore
                        }
                    }

                    if (stopped) break;

                    if (!batches.isEmpty()) {
                        // The newest batch is served first, matching the other workers.
                        batch = batches.removeLast();
                        request = requests.removeLast();
                        if (batch == null) continue;
                        // Both flags are cleared per batch, so a rejection or a clear during an
                        // earlier batch does not affect this one.
                        rejected = false;
                        retryPending = false;
                    } else
                        continue;
                }

                // A final alias that the anonymous tasks can capture. It is the same list as
                // batch, so a removal by a task shrinks the loop's list too.
                final LinkedList<String> queuedBatch = batch;
                // Always looks at the head key, which stays in place until a task or one of the
                // branches below removes it. The same key can therefore be dispatched more than
                // once before the first task claims it; the contains check inside the task makes
                // the extra copies return early.
                while (batch.size() > 0 && !rejected) {
                    String key = null;
                    synchronized (this) {
                        // the batch may be emptied concurrently by the executor tasks
                        key = !batch.isEmpty() ? batch.get(0) : null;
                    }

                    MediaItem photo = null;
                    if (key != null) photo = metaCache.get(key);
                    // Thumbnail already cached: the key is removed and listeners are told at once,
                    // with no task dispatched.
                    if (key != null && tinyCache.get(key) != null) {
                        synchronized (this) {
                            batch.remove(key);
                        }
                        notifyPhotoAvailable(key, PhotoSize.TINY);
                    } else if (key != null && photo != null) {
                        final String queuedKey = key;
                        final MediaItem queuedPhoto = photo;
                        final PhotoSet queuedRequest = request;

                        executor.execute(new Runnable() {
                            @Override
                            public final void run() {
                                // Claims the key: the first task to get here removes it from the
                                // batch, and any later task for the same key finds it gone, logs
                                // and returns.
                                synchronized (ThumbThread.this) {
                                    if (!queuedBatch.contains(queuedKey)) {
                                        Log.d(TAG, "thumb-thread: photo key already dequeued "
                                                + queuedKey);
                                        return;
                                    }
                                    try {
                                        queuedBatch.remove(queuedKey);
                                    } catch (final Exception e) {
                                        Log.d(TAG, "thumb-thread: error dequeuing photo key "
                                                + queuedKey);
                                    }
                                }

                                // The cache is checked again because another path may have stored
                                // the thumbnail since the key was dispatched.
                                if (tinyCache.get(queuedKey) == null) {
                                    if (queuedRequest != null) {
                                        queuedRequest.indexOf(queuedKey);
                                    }

                                    final PhotoSize size = PhotoSize.TINY;
                                    boolean done = false;
                                    byte[] bytes = null;
                                    int tries = 0;
                                    // Same three-attempt retry as PhotoThread, fixed to the tiny
                                    // size.
                                    while (!done && tries < 3) {
                                        tries++;

                                        try {
                                            final LruCache<Object, byte[]> cache = getCache(size);
                                            bytes = source.getPhotoBytes(queuedPhoto, size);
                                            if (bytes != null && cache != null) {
                                                done = isPending(queuedKey);
                                                cache.put(queuedKey, bytes);
                                                notifyPhotoAvailable(queuedKey, size);
                                                done = true;
                                            }
                                        } catch (final OutOfMemoryError e) {
                                            Log.d(TAG, "out of memory...clearing cache: "
                                                    + e.getMessage());
                                            tinyCache.evictAll();
                                            mediumCache.evictAll();
                                            largeCache.evictAll();
                                            fullscreenCache.evictAll();
                                        } catch (final Exception e) {
                                            Log.d(TAG, "error: " + e.getMessage());
                                        }
                                        if (!done) sleepBeforeRetry();
                                    }
                                } else {
                                    Log.d(TAG, "thumb-thread: [active] small photo already exists "
                                            + queuedKey);

                                    notifyPhotoAvailable(queuedKey, PhotoSize.TINY);
                                }

                                // If this batch was cut short by a rejection and fewer than half
                                // the pool threads are busy, the dispatcher is woken to retry.
                                // With maxPoolSize 12, that means fewer than 6 active tasks.
                                if (rejected
                                        && executor.getActiveCount() < (maxPoolSize / 2)) {
                                    synchronized (ThumbThread.this) {
                                        wake();
                                    }
                                }

                                Thread.yield();
                            }
                        });
                    } else if (key != null) {
                        // A key without metadata is dropped from the batch and is not retried.
                        Log.d(TAG, "thumb-thread: metadata missing for " + key + "... skipping");
                        synchronized (this) {
                            batch.remove(key);
                        }
                    }

                    Thread.yield();
                }

                // requeue a batch cut short by a full executor unless the queue was cleared
                if (rejected && !retryPending) {
                    synchronized (this) {
                        // The rest of the batch goes back at the head. Since run takes from the
                        // tail, any newer batches are served before it.
                        batches.addFirst(batch);
                        requests.addFirst(request);
                    }
                    Thread.yield();
                }
            }
        }

        /**
         * ThreadPoolExecutor calls this on the thread that called execute, which is the dispatch
         * loop. The rejected task is discarded and its key stays in the batch.
         */
        @Override
        public final void rejectedExecution(final Runnable r,
                final ThreadPoolExecutor executor) {
            rejected = true;
        }

        /**
         * Keeps at most 129 batches and drops the oldest when full. The caller's list is stored as
         * given and later emptied by this thread and its tasks, so the caller should not reuse it.
         */
        public final void enqueue(final PhotoSet request, final LinkedList<String> keys) {
            synchronized (this) {
                if (batches.size() > 128) {
                    final LinkedList<String> evicting = batches.peek();
                    Log.d(TAG, "thumb-thread: queue is full, evict key=" + evicting);
                    batches.removeFirst();
                    requests.removeFirst();
                }
                batches.addLast(keys);
                requests.addLast(request);
            }
        }

        public final void wake() {
            synchronized (this) {
                if (batches.size() > 0) {
                    notifyAll();
                }
            }
        }

        public final void terminate() {
            synchronized (this) {
                stopped = true;
            }
        }
    }

    /**
     * Fetches metadata for ranges of positions in a PhotoSet. starts, ends and requests are
     * parallel lists, changed together under this thread's monitor; the newest range is served
     * first.
     */
    public final class MetadataThread extends Thread {
        public LinkedList<Integer> starts;

        public LinkedList<Integer> ends;

        public LinkedList<PhotoSet> requests;

        private boolean stopped;

        public MetadataThread() {
            setPriority(Thread.NORM_PRIORITY - 1);
            starts = new LinkedList<Integer>();
            ends = new LinkedList<Integer>();
            requests = new LinkedList<PhotoSet>();
        }

        @Override
        public final void run() {
            while (!stopped) {
                PhotoSet request = null;
                int start = -1, end = -1;
                synchronized (this) {
                    if (!stopped && requests.isEmpty()) {
                        try {
                            wait();
                        } catch (final InterruptedException e) {
                            // ignore
                        }
                    }

                    if (stopped) break;

                    if (!requests.isEmpty()) {
                        request = requests.removeLast();
                        start = starts.removeLast();
                        end = ends.removeLast();
                    } else
                        continue;
                }

                int s = start, e = end;
                // When request.isFull(), both ends are clamped to request.total.
                if (request.isFull()) {
                    s = Math.min(s, request.total);
                    e = Math.min(e, request.total);
                }
                final int first = s;

                // Trims the front: s moves forward past positions whose key and metadata are both
                // cached, stopping at the first gap. For a range of 0 to 9 where positions 0 to 3
                // are cached, s becomes 4.
                String key = request.getPhotoKey(s);
                MediaItem photo = key != null ? metaCache.get(key) : null;
                while (key != null && photo != null) {
                    if (++s > e) break;
                    key = request.getPhotoKey(s);
                    photo = key != null ? metaCache.get(key) : null;
                }

                // Trims the back in the same way, never going below first. If positions 8 and 9
                // are also cached, e becomes 7 and positions 4 to 7 are fetched. If the whole
                // range is cached, e drops below s and the fetch is skipped.
                key = request.getPhotoKey(e);
                photo = key != null ? metaCache.get(key) : null;
                while (key != null && photo != null) {
                    if (--e < first) break;
                    key = request.getPhotoKey(e);
                    photo = key != null ? metaCache.get(key) : null;
                }

                if (request.isFull()) {
                    s = Math.min(s, request.total);
                    e = Math.min(e, request.total);
                    if (s == e && metaCache.get(s) != null) e = s - 1;
                }

                MediaItem[] photos = null;
                int tries = 0;
                boolean done = false;
                if (s <= e) {
                    while (!done && tries < 3) {
                        tries++;
                        // Number of positions asked for, counting both ends. For s = 4 and e = 7
                        // that is 4.
                        final int batch = (e - s) + 1;
                        try {
                            // photos[i] belongs at position s + i of the set, which is the
                            // position reported to listeners.
                            photos = source.queryMedia(request, s, batch);
                            if (photos != null && photos.length > 0) {
                                final String folder = request.key;
                                notifyStartTransaction(folder);
                                for (int i = 0; i < photos.length; i++) {
                                    if (photos[i] == null) continue;
                                    key = photos[i].key;

                                    // skip keys that are pending deletion
                                    if (!isPending(key)) {
                                        metaCache.put(key, photos[i]);
                                        notifyPhotoMetadata(folder, (s + i), key);
                                    }
                                }

                                // When a query not answered by the client's cache returns fewer
                                // items than asked for, the set is shrunk to end after them. For
                                // example, asking for 50 items at s = 100 and getting 20 gives
                                // shrinkTo(120).
                                if (photos.length < batch && !source.lastCacheHit) request
                                        .shrinkTo(s + photos.length);

                                notifyEndTransaction(folder);
                                done = true;
                            } else if (photos != null && photos.length == 0 && !source.lastCacheHit) {
                                request.shrinkTo(s);
                            }
                        } catch (final OutOfMemoryError eek) {
                            Log.d(TAG, "out of memory...clearing cache: " + eek.getMessage());
                            metaCache.evictAll();
                        } catch (final Exception eek) {
                            Log.d(TAG, "error: " + eek.getMessage());
                        }
                        if (!done) sleepBeforeRetry();
                    }
                } else
                    Log.d(TAG, "metadata-thread: metadata already exists for positions " + start
                            + " to " + end);
                Thread.yield();
            }
        }

        /**
         * Uses the same trimming as run to skip a range that is already fully cached. The original
         * start and end are queued rather than the trimmed values, because run trims again when it
         * takes the job and the cache may have changed by then. Keeps at most 129 ranges and drops
         * the oldest when full.
         */
        final void enqueue(final PhotoSet request, final int start, final int end) {
            // avoid enqueue if we have identical range already in cache
            int s = start, e = end;
            if (request.isFull()) {
                s = Math.min(s, request.total);
                e = Math.min(e, request.total);
            }
            final int first = s;

            String key = request.getPhotoKey(s);
            MediaItem photo = key != null ? metaCache.get(key) : null;
            while (key != null && photo != null) {
                if (++s > e) break;
                key = request.getPhotoKey(s);
                photo = key != null ? metaCache.get(key) : null;
            }

            key = request.getPhotoKey(e);
            photo = key != null ? metaCache.get(key) : null;
            while (key != null && photo != null) {
                if (--e < first) break;
                key = request.getPhotoKey(e);
                photo = key != null ? metaCache.get(key) : null;
            }

            if (request.isFull()) {
                s = Math.min(s, request.total);
                e = Math.min(e, request.total);
                if (s == e && metaCache.get(s) != null) e = s - 1;
            }

            if (s > e) {
                Log.d(TAG, "metadata-thread: (enqueue) metadata already exists for positions "
                        + start + " to " + end);
                return;
            }

            synchronized (this) {
                if (requests.size() > 128) {
                    requests.removeFirst();
                    starts.removeFirst();
                    ends.removeFirst();
                }
                requests.addLast(request);
                starts.addLast(start);
                ends.addLast(end);
            }
        }

        public final void wake() {
            synchronized (this) {
                if (requests.size() > 0) {
                    notifyAll();
                }
            }
        }

        public final void terminate() {
            synchronized (this) {
                stopped = true;
            }
        }
    }

    /**
     * Deletes or removes items one key at a time. It has no enqueue or wake method: enqueueDelete
     * appends to keys and requests directly and notifies this thread itself.
     */
    final class DeleteThread extends Thread {
        LinkedList<String> keys;

        LinkedList<PhotoSet> requests;

        private boolean stopped;

        public DeleteThread() {
            keys = new LinkedList<String>();
            requests = new LinkedList<PhotoSet>();
        }

        @Override
        public final void run() {
            while (!stopped) {
                String ids = null;
                MediaItem photo = null;
                PhotoSet request = null;
                synchronized (this) {
                    if (!stopped && keys.isEmpty()) {
                        try {
                            wait();
                        } catch (final InterruptedException e) {
                            // ignore
                        }
                    }

                    if (stopped) break;

                    if (!keys.isEmpty()) {
                        ids = keys.removeLast();
                        request = requests.removeLast();
                        // Metadata is looked up when the job is taken, not when it was queued, so
                        // an item evicted in between is reported as a failed delete.
                        photo = ids != null ? metaCache.get(ids) : null;
                    } else
                        continue;
                }

                boolean handled = false;
                // A key whose metadata has left the cache is reported as a failed delete, and it is
                // removed from pendingKeys.
                if (ids != null && photo != null && request != null) {
                    try {
                        // Album sets use deleteGalleryMedia and report through onPhotoRemove; all
                        // other sets use deletePhoto and report through onPhotoDelete.
                        if (request.isAlbum()) {
                            handled = source.deleteGalleryMedia(photo);
                            Log.d(TAG, "remove-thread: photo remove success=" + handled + "; key="
                                    + ids);
                            synchronized (PhotoCache.this) {
                                for (final PhotoCacheListener l : listeners) {
                                    l.onPhotoRemove(ids, handled);
                                }
                            }
                        } else {
                            handled = source.deletePhoto(photo);
                            Log.d(TAG, "delete-thread: photo deletion success=" + handled + "; key="
                                    + ids);
                            synchronized (PhotoCache.this) {
                                for (final PhotoCacheListener l : listeners) {
                                    l.onPhotoDelete(ids, handled);
                                }
                            }
                        }
                    } catch (final Exception e) {
                        Log.d(TAG, "error: " + e.getMessage());
                        synchronized (PhotoCache.this) {
                            for (final PhotoCacheListener l : listeners) {
                                l.onPhotoDelete(ids, false);
                            }
                        }
                    }

                    // a successfully deleted photo stays pending
                    if (!handled || request.isAlbum()) {
                        // Album removals release the key whatever the result, so the item can be
                        // cached again.
                        synchronized (pendingKeys) {
                            pendingKeys.remove(ids);
                        }
                    }
                } else if (ids != null) {
                    synchronized (pendingKeys) {
                        pendingKeys.remove(ids);
                    }
                    synchronized (PhotoCache.this) {
                        for (final PhotoCacheListener l : listeners) {
                            l.onPhotoDelete(ids, false);
                        }
                    }
                }
            }
        }

        public final void terminate() {
            synchronized (this) {
                stopped = true;
            }
        }
    }

    /**
     * Loads smart sets in one pass through VideoUtils.getFilteredVideos rather than by position
     * ranges. contexts and requests are parallel lists, and the newest job is served first.
     */
    final class ListLoadThread extends Thread {
        private boolean stopped;

        private LinkedList<Context> contexts;

        private LinkedList<PhotoSet> requests;

        public ListLoadThread() {
            setPriority(Thread.NORM_PRIORITY - 1);
            contexts = new LinkedList<Context>();
            requests = new LinkedList<PhotoSet>();
        }

        @Override
        public final void run() {
            while (!stopped) {
                Context context = null;
                PhotoSet request = null;
                synchronized (this) {
                    if (!stopped && requests.isEmpty()) {
                        try {
                            wait();
                        } catch (final InterruptedException e) {
                            // ignore
                        }
                    }

                    if (stopped) break;

                    // Both lists must hold an entry. A set that already has photos is skipped, so
                    // loading the same set twice does no work.
                    if (!requests.isEmpty() && !contexts.isEmpty()) {
                        context = contexts.removeLast();
                        request = requests.removeLast();
                        if (request.hasPhotos()) {
                            continue;
                        }
                    } else
                        continue;
                }

                final List<MediaItem> items = VideoUtils.getFilteredVideos(
                        context, PhotoCache.this, request);
                int pos = 0;
                final String album = request.key;
                // Each item goes into loadedPhotos, which getPhoto falls back to and which has no
                // size limit, and into metaCache. Positions are numbered from 0 in the list's
                // order.
                for (final MediaItem item : items) {
                    synchronized (loadedPhotos) {
                        final String key = item.key;
                        loadedPhotos.put(key, item);
                        metaCache.put(key, item);
                        notifyPhotoMetadata(album, pos++, key);
                    }
                    Thread.yield();
                }

                // Once loaded, the set's total is set to the number of items returned.
                request.shrinkTotal(items.size(), true);
            }
        }

        public final void enqueue(final PhotoSet request, final Context context) {
            synchronized (this) {
                if (requests.size() > 128) {
                    requests.removeFirst();
                    contexts.removeFirst();
                }
                contexts.addLast(context);
                requests.addLast(request);
            }
        }

        public final void wake() {
            synchronized (this) {
                if (requests.size() > 0) {
                    notifyAll();
                }
            }
        }

        public final void terminate() {
            synchronized (this) {
                stopped = true;
            }
        }
    }

    /**
     * Runs the same range fetch as MetadataThread at the lowest priority, then primes tinyCache
     * from images the API client has stored and raises onPrefetchDone. The newest range is served
     * first.
     */
    public final class PrefetchThread extends Thread {
        private boolean stopped;

        private LinkedList<Integer> startPositions;

        private LinkedList<Integer> endPositions;

        private LinkedList<PhotoSet> requests;

        public PrefetchThread() {
            setPriority(Thread.MIN_PRIORITY);
            startPositions = new LinkedList<Integer>();
            endPositions = new LinkedList<Integer>();
            requests = new LinkedList<PhotoSet>();
        }

        @Override
        public final void run() {
            while (!stopped) {
                PhotoSet request = null;
                int start = -1, end = -1;
                synchronized (this) {
                    if (!stopped && requests.isEmpty()) {
                        try {
                            wait();
                        } catch (final InterruptedException e) {
                            // ignore
                        }
                    }

                    if (stopped) break;

                    if (!requests.isEmpty()) {
                        request = requests.removeLast();
                        start = startPositions.removeLast();
                        end = endPositions.removeLast();
                    } else
                        continue;
                }

                int s = start, e = end;
                // Start time, used only for the timing in the log line at the end.
                final long startTime = System.currentTimeMillis();
                if (request.isFull()) {
                    s = Math.min(s, request.total);
                    e = Math.min(e, request.total);
                }
                final int first = s;

                String key = request.getPhotoKey(s);
                boolean exists = key != null ? metaCache.get(key) != null : false;
                while (key != null && exists) {
                    if (++s > e) break;
                    key = request.getPhotoKey(s);
                    exists = key != null ? metaCache.get(key) != null : false;
                }

                key = request.getPhotoKey(e);
                exists = key != null ? metaCache.get(key) != null : false;
                while (key != null && exists) {
                    if (--e < first) break;
                    key = request.getPhotoKey(e);
                    exists = key != null ? metaCache.get(key) != null : false;
                }

                if (request.isFull()) {
                    s = Math.min(s, request.total);
                    e = Math.min(e, request.total);
                    if (s == e && metaCache.get(s) != null) e = s - 1;
                }

                MediaItem[] photos = null;
                int tries = 0;
                boolean done = false;
                if (s <= e) {
                    while (!done && tries < 3) {
                        tries++;
                        final int batch = (e - s) + 1;
                        try {
                            photos = source.queryMedia(request, s, batch);
                            if (photos != null && photos.length > 0) {
                                final String folder = request.key;
                                notifyStartTransaction(folder);
                                for (int i = 0; i < photos.length; i++) {
                                    if (photos[i] == null) continue;
                                    key = photos[i].key;
                                    if (!isPending(key)) {
                                        metaCache.put(key, photos[i]);
                                        notifyPhotoMetadata(folder, (s + i), key);
                                    }
                                }

                                if (photos.length < batch && !source.lastCacheHit) request
                                        .shrinkTo(s + photos.length);

                                notifyEndTransaction(folder);
                                done = true;
                            } else if (photos != null && photos.length == 0 && !source.lastCacheHit) {
                                request.shrinkTo(s);
                            }
                        } catch (final OutOfMemoryError eek) {
                            Log.d(TAG, "out of memory...clearing cache: " + eek.getMessage());
                            metaCache.evictAll();
                        } catch (final Exception eek) {
                            Log.d(TAG, "error: " + eek.getMessage());
                        }
                        if (!done) sleepBeforeRetry();
                    }
                }

                // Walks the original start to end range, not the trimmed one, and collects every
                // key that has no tiny bytes yet.
                final List<String> keys = new LinkedList<String>();
                for (int i = start; i <= end; i++) {
                    key = request.getPhotoKey(i);
                    if (key != null && tinyCache.get(key) == null) {
                        keys.add(key);
                    }
                }

                // prime the tiny cache from stored images while it is below 70% full
                for (final String tinyKey : keys) {
                    final byte[] data = ShoeboxApiClient.getCachedImage(tinyKey, PhotoSize.TINY);
                    // Priming stops adding once tinyCache is 70% full. For example, with a maxSize
                    // of 8,388,608 bytes and 5,242,880 bytes used, (5,242,880 × 100) / 8,388,608 =
                    // 62, which is below 70, so the image is stored.
                    if (data != null && (tinyCache.size() * 100) / tinyCache.maxSize() < 70) {
                        tinyCache.put(tinyKey, data);
                    }
                }

                // Raised even when the fetch failed or nothing was primed.
                synchronized (PhotoCache.this) {
                    for (final PhotoCacheListener l : listeners) {
                        l.onPrefetchDone(request.key);
                    }
                }

                Log.d(TAG, "prefetch-thread: cache priming done: data=" + metaCache.size()
                        + "; tinys=" + tinyCache.putCount() + " (" + (tinyCache.size() / 1024)
                        + " KB); title=" + request.getTitle() + "; time="
                        + (System.currentTimeMillis() - startTime) + "ms");
                Thread.yield();
            }
        }

        /**
         * Unlike MetadataThread, queues the range without checking the cache first. Keeps at most
         * 129 ranges and drops the oldest when full.
         */
        final void enqueue(final PhotoSet request, final int start, final int end) {
            synchronized (this) {
                if (requests.size() > 128) {
                    requests.removeFirst();
                    startPositions.removeFirst();
                    endPositions.removeFirst();
                }
                requests.addLast(request);
                startPositions.addLast(start);
                endPositions.addLast(end);
            }
        }

        public final void wake() {
            synchronized (this) {
                if (requests.size() > 0) {
                    notifyAll();
                }
            }
        }

        public final void terminate() {
            synchronized (this) {
                stopped = true;
            }
        }
    }

    private static final String TAG = PhotoCache.class.getSimpleName();

    /**
     * Guarded by the PhotoCache monitor in addListener, removeListener and every notify path.
     */
    public ArrayList<PhotoCacheListener> listeners = new ArrayList<PhotoCacheListener>();

    public MetadataThread metadataThread;

    public ThumbThread thumbThread;

    public PhotoThread photoThread;

    public PrefetchThread prefetchThread;

    private ListLoadThread listLoadThread;

    private DeleteThread deleteThread;

    /**
     * The client through which every worker fetches metadata and bytes.
     */
    public ShoeboxApiClient source;

    /**
     * Keys queued for deletion or being deleted, guarded by the set's own monitor. Metadata
     * fetches skip these keys. A non-album key that was deleted successfully stays in the set
     * until shutdown.
     */
    private HashSet<String> pendingKeys;

    /**
     * Items loaded by ListLoadThread. getPhoto falls back to this map when metaCache misses; it
     * has no size limit and is emptied only by shutdown.
     */
    private HashMap<Object, MediaItem> loadedPhotos;

    /**
     * Counts entries rather than bytes, since no sizeOf override is given, and is capped at
     * metadataCacheSize.
     */
    public LruCache<Object, MediaItem> metaCache;

    /**
     * The four byte caches are sized in bytes through createCache, one per PhotoSize handled by
     * getCache.
     */
    private LruCache<Object, byte[]> tinyCache;

    private LruCache<Object, byte[]> mediumCache;

    private LruCache<Object, byte[]> largeCache;

    private LruCache<Object, byte[]> fullscreenCache;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile PhotoCache instance;

    /**
     * Evaluated once, when the class loads; it picks every pool and cache size below.
     */
    private static final boolean lowRam = AppUtils.hasLowMemory();

    private static final int corePoolSize = (lowRam ? 2 : 4);

    private static final int maxPoolSize = (lowRam ? 6 : 12);

    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * Limits are given in entries for metadata and in bytes for images. For example, the tiny
     * cache gets 8 × 1024 × 1024 = 8,388,608 bytes unless lowRam is set.
     */
    private static final int metadataCacheSize = (lowRam ? 4000 : 10000);

    private static final int tinyCacheBytes = (lowRam ? 3 : 8) * 1024 * 1024;

    private static final int mediumCacheBytes = (lowRam ? 1 : 2) * 1024 * 1024;

    private static final int largeCacheBytes = (lowRam ? 1 : 2) * 1024 * 1024;

    private static final int fullscreenCacheBytes = (lowRam ? 1 : 5) * 1024 * 1024;

    /**
     * Uses the default sizes chosen by lowRam.
     */
    public static PhotoCache getInstance(final Context context) {
        return getInstance(context, metadataCacheSize, tinyCacheBytes, mediumCacheBytes,
                largeCacheBytes, fullscreenCacheBytes);
    }

    /**
     * The size arguments are used only when the instance is first created; later calls return the
     * existing instance and ignore them.
     */
    public static PhotoCache getInstance(final Context context, final int metaCacheSize,
            final int tinyCacheSize, final int mediumCacheSize, final int bigCacheSize,
            final int fullscreenCacheSize) {

        PhotoCache inst = instance;
        if (inst == null) {
            synchronized (PhotoCache.class) {
                inst = instance;
                if (inst == null) {
                    // Holds the application context rather than the caller's, so the single
                    // instance does not keep a shorter-lived context alive.
                    inst = new PhotoCache(context.getApplicationContext(), metaCacheSize,
                            tinyCacheSize, mediumCacheSize, bigCacheSize, fullscreenCacheSize);
                    instance = inst;
                }
            }
        }

        return inst;
    }

    private PhotoCache(final Context context, final int metaCacheSize, final int tinyCacheSize,
            final int mediumCacheSize, final int bigCacheSize,
            final int fullscreenCacheSize) {
        source = new ShoeboxApiClient(context);
        // Registers with the client's static listener and observer lists; shutdown removes both
        // registrations.
        ShoeboxApiClient.addListener(this);
        ShoeboxApiClient.addObserver(this);
        listLoadThread = new ListLoadThread();
        metadataThread = new MetadataThread();
        deleteThread = new DeleteThread();
        prefetchThread = new PrefetchThread();
        thumbThread = new ThumbThread();
        photoThread = new PhotoThread();
        pendingKeys = new HashSet<String>();
        loadedPhotos = new HashMap<Object, MediaItem>();
        metaCache = new LruCache<Object, MediaItem>(metaCacheSize);
        tinyCache = createCache(tinyCacheSize);
        mediumCache = createCache(mediumCacheSize);
        largeCache = createCache(bigCacheSize);
        fullscreenCache = createCache(fullscreenCacheSize);

        // Threads start only after every cache and collection is assigned, and Thread.start makes
        // those writes visible to the new threads.
        listLoadThread.start();
        metadataThread.start();
        deleteThread.start();
        prefetchThread.start();
        thumbThread.start();
        photoThread.start();
    }

    /**
     * Observer callback: updated items replace their metaCache entries without raising any
     * listener event.
     */
    @Override
    public final void onMediaUpdate(final List<MediaItem> items) {
        for (final MediaItem item : items) {
            metaCache.put(item.key, item);
        }
    }

    /**
     * Returns false and does nothing when the key is already pending, so a second delete of the
     * same key is dropped. Writes the jobs straight into deleteThread's lists and then notifies
     * it.
     */
    public final boolean enqueueDelete(final PhotoSet request, final String key) {
        boolean enqueued = false;
        // note: key is pending only if it is enqueued, or being deleted
        if (!isPending(key)) {
            synchronized (pendingKeys) {
                pendingKeys.add(key);
            }
            final DeleteThread q = deleteThread;
            Log.d(TAG, request.isAlbum()
                    ? "remove-thread: enqueue remove request " + request.key + "," + key
                    : "delete-thread: enqueue delete request " + request.key + "," + key);
            synchronized (q) {
                q.keys.addLast(key);
                q.requests.addLast(request);
            }
            synchronized (deleteThread) {
                deleteThread.notifyAll();
            }
            enqueued = true;
        }
        return enqueued;
    }
    
    /**
     * A null request is ignored. With wake false the range waits for a later wake.
     */
    public final void enqueuePrefetch(final PhotoSet request, final int start, final int end,
            final boolean wake) {
        if (request == null) return;

        prefetchThread.enqueue(request, start, end);
        if (wake) prefetchThread.wake();
    }

    /**
     * Smart sets go to the list loader, which loads the whole set and ignores start and end; all
     * other sets are fetched by range.
     */
    public final void enqueueMetadata(final PhotoSet request, final int start, final int end,
            final boolean wake) {
        if (request.isSmart()) {
            listLoadThread.enqueue(request, source.context);
            if (wake) listLoadThread.wake();
        } else {
            metadataThread.enqueue(request, start, end);
            if (wake) metadataThread.wake();
        }
    }
    
    /**
     * Wraps a single key in a new one-key batch.
     */
    private void enqueueThumbnail(final PhotoSet request, final String key, final boolean wake) {
        final LinkedList<String> keys = new LinkedList<String>();
        keys.add(key);

        thumbThread.enqueue(request, keys);
        if (wake) thumbThread.wake();
    }

    /**
     * Always wakes the thumbnail worker, unlike the single-key path.
     */
    public final void enqueueThumbnails(final PhotoSet request, final LinkedList<String> keys) {
        thumbThread.enqueue(request, keys);
        thumbThread.wake();
    }

    /**
     * The tiny size goes to the batching thumbnail worker; every other size goes to PhotoThread.
     */
    public final void enqueuePhoto(final PhotoSet request, final String key,
            final PhotoSize quality, final boolean wake) {
        if (quality == PhotoSize.TINY) {
            enqueueThumbnail(request, key, wake);
            return;
        }
        photoThread.enqueue(request, key, quality);
        if (wake) photoThread.wake();
    }

    /**
     * Drops queued batches. Setting retryPending makes the dispatcher drop the batch in progress
     * if it is cut short, but tasks already on the executor still run.
     */
    public final void clearThumbnailQueue() {

        final ThumbThread q = thumbThread;
        synchronized (q) {
            q.batches.clear();
            q.requests.clear();
            q.retryPending = true;
        }
    }

    /**
     * Drops queued jobs; a job already taken by run still finishes.
     */
    public final void clearPhotoQueue() {
        final PhotoThread q = photoThread;
        synchronized (q) {
            q.keys.clear();
            q.requests.clear();
        }
    }

    /**
     * Flags are set before the notifyAll calls, so a worker woken from wait sees stopped and
     * exits. A worker in the middle of a fetch finishes that job first. The executor's shutdown
     * lets running tasks complete. Resetting instance lets the next getInstance build a fresh
     * cache.
     */
    public final void shutdown() {
        listLoadThread.terminate();
        metadataThread.terminate();
        deleteThread.terminate();
        prefetchThread.terminate();
        thumbThread.terminate();
        photoThread.terminate();
        for (final Thread t : new Thread[] { listLoadThread, metadataThread, deleteThread,
                prefetchThread, thumbThread, photoThread }) {
            synchronized (t) {
                t.notifyAll();
            }
        }
        thumbThread.executor.shutdown();
        synchronized (pendingKeys) {
            pendingKeys.clear();
        }
        loadedPhotos.clear();
        fullscreenCache.evictAll();
        largeCache.evictAll();
        mediumCache.evictAll();
        tinyCache.evictAll();
        metaCache.evictAll();

        // important! make sure any observers are removed...
        if (source != null) {
            ShoeboxApiClient.removeListener(this);
            ShoeboxApiClient.removeObserver(this);
        }
        
        instance = null;
    }

    // photo metadata
    public final boolean hasMetadata(final String key) {
        return getPhoto(key) != null;
    }

    /**
     * Looks in metaCache first and then in the items loaded for smart sets.
     */
    public final MediaItem getPhoto(final String key) {
        MediaItem photo = metaCache.get(key);
        if (photo == null && !loadedPhotos.isEmpty()) photo = loadedPhotos.get(key);
        return photo;
    }

    // photo data
    public final boolean hasPhoto(final String key, final PhotoSize quality) {
        return getPhotoBytes(key, quality) != null;
    }

    /**
     * Reads only the in-memory cache and never fetches.
     */
    public final byte[] getPhotoBytes(final String key, final PhotoSize quality) {
        final LruCache<Object, byte[]> cache = getCache(quality);
        return cache != null ? cache.get(key) : null;
    }

    /**
     * Runs the fetch on the calling thread when the bytes are not cached yet. Returns true if
     * bytes were already cached or were fetched.
     */
    public final boolean cachePhoto(final MediaItem photo, final PhotoSize quality) {
        final LruCache<Object, byte[]> cache = getCache(quality);
        if ((cache != null ? cache.get(photo.key) : null) != null) {
            return true;
        }
        final byte[] bytes = source.getPhotoBytes(photo, quality);
        if (bytes != null && cache != null) cache.put(photo.key, bytes);
        return bytes != null;
    }

    public final boolean isPending(final String key) {
        synchronized (pendingKeys) {
            return pendingKeys.contains(key);
        }
    }

    /**
     * Clears only the byte caches; metaCache and loadedPhotos are kept. Sizes that getCache does
     * not map are skipped by the null check in clearCache.
     */
    public final void clearAllCaches() {
        for (final PhotoSize quality : PhotoSize.values()) {
            clearCache(quality);
        }
    }

    public final void clearCache(final PhotoSize quality) {
        final LruCache<Object, byte[]> cache = getCache(quality);
        if (cache != null) cache.evictAll();
    }

    public final void addListener(final PhotoCacheListener l) {
        synchronized (this) {
            listeners.add(l);
        }
    }

    public final void removeListener(final PhotoCacheListener l) {
        synchronized (this) {
            listeners.remove(l);
        }
    }

    public final void notifyPhotoMetadata(final String key, final int position, final String id) {
        synchronized (this) {
            for (final PhotoCacheListener l : listeners) {
                l.onPhotoMetadata(key, position, id);
            }
        }
    }

    private void notifyPhotoAvailable(final String id, final PhotoSize quality) {
        synchronized (this) {
            for (final PhotoCacheListener l : listeners) {
                l.onPhotoAvailable(id, quality);
            }
        }
    }

    private void notifyStartTransaction(final String id) {
        synchronized (this) {
            for (final PhotoCacheListener l : listeners) {
                l.onStartTransaction(id);
            }
        }
    }

    private void notifyEndTransaction(final String id) {
        synchronized (this) {
            for (final PhotoCacheListener l : listeners) {
                l.onEndTransaction(id);
            }
        }
    }

    // notifier-driven
    @Override
    public void onApiError(final int key) {
        // Forwards the status from the API client to every listener.
        synchronized (this) {
            for (final PhotoCacheListener l : listeners) {
                l.onApiError(key);
            }
        }
    }

    // notifier-driven
    @Override
    public void onApiCacheReady() {
        synchronized (this) {
            for (final PhotoCacheListener l : listeners) {
                l.onApiCacheReady();
            }
        }
    }

    @Override
    public void onApiNewAccount(final String message) {
    	// No-op
    }

    /**
     * Returns null for any size not listed. A null quality throws NullPointerException, since Java
     * switches on an enum through the value.
     */
    public final LruCache<Object, byte[]> getCache(final PhotoSize quality) {
        LruCache<Object, byte[]> cache = null;
        switch (quality) {
            case TINY: {
                cache = tinyCache;
                break;
            }
            case MEDIUM: {
                cache = mediumCache;
                break;
            }
            case LARGE: {
                cache = largeCache;
                break;
            }
            case FULLSCREEN: {
                cache = fullscreenCache;
                break;
            }
        }
        return cache;
    }

    /**
     * Each entry is weighed by its byte length, so the limit given is a byte budget rather than an
     * entry count.
     */
    private LruCache<Object, byte[]> createCache(final int size) {
        return new LruCache<Object, byte[]>(size) {
            @Override
            public final int sizeOf(final Object key, final byte[] value) {
                return value.length;
            }

        };
    }

    /**
     * Sleeps for the smaller of a random value between 0 and 2750 and 90, so between 0 and 90 ms.
     * For example, a draw of 0.5 gives 1375, which is capped to 90, while a draw of 0.02 gives 55.
     */
    private static void sleepBeforeRetry() {
        try {
            Thread.sleep(Math.min((int) (Math.random() * 2750), 90));
        } catch (final InterruptedException e) {
            Log.d(TAG, "error waiting for retry: " + e.getMessage());
        }
    }
}
