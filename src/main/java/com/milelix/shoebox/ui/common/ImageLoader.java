/*
 * Loads photo bytes for an ImageView from a PhotoCache, falling back to the cache's API client,
 * decodes them on a background task and shows the bitmap only if the view still wants that key.
 * loadImageRequest either posts a LoadRequest to a RequestHandler on the given looper or runs a
 * task synchronously with a timeout. The handler either skips a new request or cancels the view's
 * current task before starting a BitmapLoadTask. View tags hold the shared state: the wanted key,
 * a weak reference to the current task, and the last bitmap with its sample size and byte count
 * for reuse.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.net.AppUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class ImageLoader {

    private static final String logTag = "a";

    /**
     * Display size from getScreenSize multiplied by display density. The first task to run fills
     * these in, and all loaders share them; -1 means not yet measured.
     */
    private static int cachedScreenWidth = -1;
    private static int cachedScreenHeight = -1;

    /**
     * The cache is held weakly, and each use checks it for null and skips the work once it has
     * been collected.
     */
    private WeakReference<PhotoCache> repository;
    private RequestHandler handler;

    /**
     * Upper limit on how long a synchronous request blocks before it falls back to enqueueing the
     * photo.
     */
    private static int timeoutSeconds = 3;

    /**
     * Decodes one key for one view. The view is held weakly so a discarded view can be collected
     * while the task runs.
     */
    final class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> viewRef;
        private PhotoSize size;
        private boolean useMemoryCache = false;
        private boolean keepScale = false;
        private boolean outOfMemory = false;

        /**
         * Sample size and allocation size of the decoded bitmap. They are written into the view's
         * tags for the next reuse check and are -1 when unknown.
         */
        private int sampleSize = -1;
        private int byteCount = -1;

        String key = null;
        private int requestedWidth = -1;
        private int requestedHeight = -1;
        /**
         * Set once the bitmap is shown. The handler treats a finished task with this flag as still
         * serving its key.
         */
        boolean loaded;

        public BitmapLoadTask(String k, ImageView view, int requestedWidth, int requestedHeight, PhotoSize size, boolean useMemoryCache, boolean keepScale) {
            viewRef = new WeakReference<ImageView>(view);
            this.key = k;
            this.requestedWidth = requestedWidth;
            this.requestedHeight = requestedHeight;
            this.size = size;
            this.useMemoryCache = useMemoryCache;
            this.keepScale = keepScale;
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            new StringBuilder("bitmap decoding cancelled: ").append(this.key);
        }

        @Override
        protected final Bitmap doInBackground(String... keys) {
            return decodeInBackground(keys);
        }

        private Bitmap decodeInBackground(String... keys) {
            Bitmap bmp = null;
            // The task works only on the key it was built with; if the execute argument differs,
            // it returns null.
            if (key != null && key.equals(keys[0])) {
                BitmapFactory.Options opts = null;
                PhotoCache repository = ImageLoader.this.repository.get();
                final ImageView imageView = this.viewRef.get();
                if (imageView != null && repository != null) {
                    // The first task computes the screen size, and later tasks reuse the static
                    // values.
                    if (cachedScreenWidth == -1 || cachedScreenHeight == -1) {
                        final Context context = imageView.getContext();
                        Point screenSize = ImageLoader.getScreenSize(context);
                        final float scale = context.getResources().getDisplayMetrics().density;
                        cachedScreenWidth = (int) (screenSize.x * scale);
                        cachedScreenHeight = (int) (screenSize.y * scale);
                    }

                    // Cancellation and the view's current key tag are checked before and after
                    // each slow step (fetch and decode), so a reused view drops stale work early.
                    if (isCancelled()) {
                        return null;
                    }
                    String check = (String) imageView.getTag(R.id.tag_photo_key);
                    if (check != null && !check.equals(this.key)) {
                        new StringBuilder("[early check 1] wrong key for image view...skipping request: ").append(check)
                                .append("; oldKey=").append(this.key);
                        return null;
                    }

                    // Cached bytes are tried first. On a miss the bytes are fetched directly
                    // through the cache's API client, and the photo is also enqueued in the cache.
                    byte[] imageData = repository.getPhotoBytes(this.key, this.size);
                    if (imageData == null) {
                        MediaItem media = repository.getPhoto(this.key);
                        ShoeboxApiClient webserver = repository.source;
                        if (media != null && webserver != null) {
                            imageData = webserver.getPhotoBytes(media, this.size);
                            repository.enqueuePhoto(null, this.key, this.size, false);
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }
                    check = (String) imageView.getTag(R.id.tag_photo_key);
                    if (check != null && !check.equals(this.key)) {
                        new StringBuilder("[early check 2] wrong key for image view...skipping request: ").append(check)
                                .append("; oldKey=").append(this.key);
                        return null;
                    }

                    if (imageData != null) {
                        // This is the last bitmap decoded into this view, offered for reuse only
                        // when useMemoryCache is set. Its sample size and byte count come from the
                        // tags written in onPostExecute.
                        final Bitmap cachedBmp = this.useMemoryCache ? (Bitmap) imageView.getTag(R.id.tag_bitmapcache) : null;
                        
                        Integer ssTag = (Integer) imageView.getTag(R.id.tag_bitmapcache_samplesize);
                        final int cachedSampleSize = ssTag != null ? ssTag : -1;

                        Integer bcTag = (Integer) imageView.getTag(R.id.tag_bitmapcache_bytecount);
                        final int cachedByteCount = bcTag != null ? bcTag : -1;

                        int guessedWidth = -1;
                        int guessedHeight = -1;
                        // Only FULLSCREEN and ORIGINAL read the real bounds. Other sizes keep -1,
                        // which means sample size 1 and no bitmap reuse unless the size is TINY.
                        if (this.size == PhotoSize.FULLSCREEN || this.size == PhotoSize.ORIGINAL) {
                            Point guessedBounds = getImageBounds(imageData);
                            guessedWidth = guessedBounds.x;
                            guessedHeight = guessedBounds.y;
                        }
                        opts = createDecodeOptions(cachedBmp, cachedSampleSize, cachedByteCount, this.size, guessedWidth, guessedHeight);

                        boolean error = false;
                        try {
                            bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
                        } catch (OutOfMemoryError e) {
                            new StringBuilder("out of memory: ").append(e.getMessage());
                            outOfMemory = true;
                            e.printStackTrace();
                        } catch (Exception e) {
                            new StringBuilder("error decoding bitmap: ").append(e.getMessage());
                            error = true;
                            e.printStackTrace();
                        }

                        // retry if using a cached bitmap
                        if (bmp == null && cachedBmp != null && error) {
                            // Decoding into a reused bitmap can throw. In that case the
                            // cached-bitmap tag is cleared and one plain decode is tried. An
                            // out-of-memory failure is not retried.
                            imageView.setTag(R.id.tag_bitmapcache, null);
                            opts = createDecodeOptions(null, -1, -1, this.size, -1, -1);
                            try {
                                bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
                            } catch (OutOfMemoryError e) {
                                new StringBuilder("out of memory: ").append(e.getMessage());
                                outOfMemory = true;
                                e.printStackTrace();
                            } catch (Exception e) {
                                new StringBuilder("error decoding bitmap: ").append(e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }
                    check = (String) imageView.getTag(R.id.tag_photo_key);
                    if (check != null && !check.equals(this.key)) {
                        new StringBuilder("[early check 3] wrong key for image view...skipping request: ").append(check)
                                .append("; oldKey=").append(this.key);
                        return null;
                    }

                    // Recorded for the next reuse check. The byte count is read only from KitKat,
                    // the same level at which canReuseBitmap starts to use it.
                    if (bmp != null) {
                        this.sampleSize = opts.inSampleSize;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            this.byteCount = bmp.getAllocationByteCount();
                        }
                    }
                }
            }
            return bmp;
        }

        @Override
        protected final void onPostExecute(Bitmap bmp) {
            // A cancelled result is dropped. Otherwise the bitmap is applied only if the view
            // still exists and its task tag points to this task.
            if (isCancelled()) {
                return;
            }

            final ImageView imageView = this.viewRef.get();
            final BitmapLoadTask bitmapWorkerTask = imageView != null ? getTask(imageView) : null;

            if (this == bitmapWorkerTask && imageView != null) {
                PhotoCache repository = ImageLoader.this.repository.get();
                String check = (String) imageView.getTag(R.id.tag_photo_key);

                if (bmp != null) {
                    // When the key changed after decoding, the view's image is cleared rather than
                    // showing the wrong photo.
                    if (check != null && !check.equals(this.key)) {
                        if (repository != null) {
                            imageView.setImageBitmap(null);
                            new StringBuilder("wrong key for image view...skipping request: ").append(check)
                                    .append("; oldKey=").append(this.key);
                        }
                    } else {
                        // Sizes other than TINY switch to FIT_CENTER unless the caller asked to
                        // keep the view's scale type.
                        if (size != PhotoSize.TINY && !keepScale) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }

                        imageView.setImageBitmap(bmp);
                        imageView.setTag(R.id.tag_update_complete, Boolean.TRUE);
                        loaded = true;

                        // The bitmap and its decode parameters stay on the view, so the next load
                        // into it can decode into the same memory.
                        imageView.setTag(R.id.tag_bitmapcache, bmp);
                        imageView.setTag(R.id.tag_bitmapcache_samplesize, Integer.valueOf(sampleSize));
                        imageView.setTag(R.id.tag_bitmapcache_bytecount, Integer.valueOf(byteCount));

                        // A hidden or gone view is made visible unless tag_keep_visibility is
                        // TRUE.
                        boolean shouldShowView = imageView.getVisibility() != View.VISIBLE;
                        if (shouldShowView && imageView.getTag(R.id.tag_keep_visibility) != Boolean.TRUE) {
                            imageView.setVisibility(View.VISIBLE);
                        }

                        // When the cache has no entry for this key and size, the photo is
                        // enqueued.
                        if (check != null && repository != null && !repository.hasPhoto(check, this.size)) {
                            repository.enqueuePhoto(null, check, this.size, true);
                        }
                    }
                } else if (repository != null && bmp == null) {
                    new StringBuilder("error decoding bitmap: ").append(this.key);
                    // Running out of memory clears the whole cache for this size. Any other decode
                    // failure removes this key's bytes from the memory cache and from the API
                    // client's stored images, then enqueues the photo again.
                    if (outOfMemory) {
                        new StringBuilder("bitmap decoding error due to out of memory: ").append(this.key);
                        repository.clearCache(this.size);
                    } else {
                        android.support.v4.util.LruCache<Object, byte[]> memoryCache = repository.getCache(this.size);
                        if (memoryCache != null) {
                            memoryCache.remove(this.key);
                        }
                        ShoeboxApiClient.removeCachedImage(this.key, this.size);
                        repository.enqueuePhoto(null, this.key, this.size, true);
                    }
                }
            }
        }

        /**
         * Decodes at full resolution without density scaling, into a mutable bitmap so the result
         * can later serve as an inBitmap target itself.
         */
        private BitmapFactory.Options createDecodeOptions(Bitmap bmp, int cachedSampleSize, int cachedByteCount, PhotoSize size, int intrinsicWidth, int intrinsicHeight) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inMutable = true;
            opts.inScaled = false;
            opts.inSampleSize = calculateSampleSize(size, intrinsicWidth, intrinsicHeight);
            if (canReuseBitmap(bmp, cachedSampleSize, cachedByteCount, size, intrinsicWidth, intrinsicHeight)) {
                opts.inBitmap = bmp;
            }
            return opts;
        }

        /**
         * TINY always reuses. From API 19 the old allocation must hold width*height*4 bytes, so a
         * 1000x800 image needs at least 3,200,000. Before that, reuse needs sample size 1 and an
         * equal pixel count.
         */
        private static boolean canReuseBitmap(Bitmap inBitmap, int currentSampleSize, int currentByteCount, PhotoSize size, int intrinsicWidth, int intrinsicHeight) {
            if (inBitmap == null) {
                return false;
            }
            if (size == PhotoSize.TINY) {
                return true;
            }
            if (Build.VERSION.SDK_INT >= 19) {
                // KitKat or later
                return fitsInBitmap(currentByteCount, intrinsicWidth, intrinsicHeight);
            } else // Pre-KitKat
                if (currentSampleSize == 1) {
                    return isSameSize(inBitmap, intrinsicWidth, intrinsicHeight);
                }
            return false;
        }

        private static boolean isSameSize(Bitmap bitmap, int width, int height) {
            if (bitmap == null || width == -1 || height == -1) {
                return false;
            }
            // Only pixel counts are compared, so 400x300 and 300x400 count as the same size.
            return (width * height) == (bitmap.getWidth() * bitmap.getHeight());
        }

        // Scales down images larger than the cached screen area; tiny images are never scaled
        private static int calculateSampleSize(PhotoSize size, int intrinsicWidth, int intrinsicHeight) {
            if (size == PhotoSize.TINY || intrinsicWidth == -1 || intrinsicHeight == -1) {
                return 1;
            }

            int inSampleSize;
            // Before Lollipop the longer screen side goes to AppUtils.calculateSampleSize. From
            // Lollipop the factor is 2 when the image has more pixels than the cached screen area,
            // otherwise 1. Example: a 4000x3000 photo against 1440x2560 gives 12,000,000 >
            // 3,686,400, so 2.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                inSampleSize = AppUtils.calculateSampleSize(intrinsicWidth, intrinsicHeight, Math.max(cachedScreenWidth, cachedScreenHeight));
            } else {
                inSampleSize = intrinsicWidth * intrinsicHeight > (cachedScreenWidth * cachedScreenHeight) ? 2 : 1;
            }

            return inSampleSize;
        }

        /**
         * Opens a BitmapRegionDecoder only to read the width and height, and recycles it in
         * finally. Any failure returns (-1,-1), which later turns off sampling and reuse.
         */
        private static Point getImageBounds(byte[] bytes) {
            BitmapRegionDecoder decoder = null;
            Point imageSize = null;
            try {
                decoder = BitmapRegionDecoder.newInstance(bytes, 0, bytes.length, true);
                imageSize = new Point(decoder.getWidth(), decoder.getHeight());
            } catch (Exception e) {
                return new Point(-1, -1);
            } finally {
                if (decoder != null) {
                    decoder.recycle();
                }
            }
            return imageSize;
        }

        private static boolean fitsInBitmap(int byteCount, int intrinsicWidth, int intrinsicHeight) {
            // An unknown byte count or unknown bounds mean no reuse.
            if (byteCount == -1 || intrinsicWidth == -1 || intrinsicHeight == -1) {
                return false;
            }
            // bitmap is for RGBA_8888; 4 bytes per pixel
            return (intrinsicWidth * intrinsicHeight * 4) <= byteCount;
        }

    }

    /**
     * Runs on the loader's looper, so the start and cancel decisions for a view are taken one
     * message at a time, in posting order. The loader is held weakly.
     */
    static final class RequestHandler extends Handler {

        private final WeakReference<ImageLoader> imageLoader;

        public RequestHandler(Looper looper, ImageLoader loader) {
            super(looper);
            this.imageLoader = new WeakReference<ImageLoader>(loader);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    LoadRequest loadRequest = (LoadRequest) msg.obj;
                    final ImageLoader loader = this.imageLoader.get();
                    if (loader == null) {
                        return;
                    }
                    PhotoCache cache = loader.repository.get();
                    if (cache != null) {
                        String key = loadRequest.key;
                        BitmapLoadTask oldTask = getTask(loadRequest.view);
                        boolean shouldLoad = true;
                        if (oldTask != null) {
                            // An old task that is pending or running, or that finished and showed
                            // its bitmap, is checked by key: the same key starts nothing new, and
                            // a different key cancels it. A finished task that never showed a
                            // bitmap is simply replaced.
                            if (oldTask.getStatus() != AsyncTask.Status.FINISHED || oldTask.loaded) {
                                if (key.equals(oldTask.key)) {
                                    shouldLoad = false;
                                } else {
                                    oldTask.cancel(true);
                                }
                            }
                        }
                        if (shouldLoad) {
                            // createTask records the new task on the view before execute, so later
                            // requests and onPostExecute see it.
                            loader.createTask(loadRequest).execute(key);
                        }
                    }
            }
        }
    }

    /**
     * Parameters of one load, carried from loadImageRequest through the handler message into
     * createTask.
     */
    static final class LoadRequest {

        public LoadRequest(String key, ImageView view, int intrinsicWidth, int intrinsicHeight, PhotoSize size, boolean useMemoryCache, boolean keepScale) {
            this.key = key;
            this.view = view;
            this.width = intrinsicWidth;
            this.height = intrinsicHeight;
            this.size = size;
            this.keepScale = keepScale;
            this.useMemoryCache = useMemoryCache;
        }

        String key;
        ImageView view;
        int width;
        int height;
        PhotoSize size;
        boolean useMemoryCache;
        boolean keepScale;
    }

    /**
     * Stored in the view's task tag. The weak reference lets the task be collected while the view
     * lives on.
     */
    static final class TaskReference {

        public TaskReference(BitmapLoadTask task) {
            this.taskRef = new WeakReference<BitmapLoadTask>(task);
        }

        final WeakReference<BitmapLoadTask> taskRef;
    }

    public ImageLoader(Looper looper, PhotoCache repository) {
        this.repository = new WeakReference<PhotoCache>(repository);
        this.handler = new RequestHandler(looper, this);
    }

    /**
     * Loads asynchronously and keeps the view's current scale type.
     */
    public final void loadImage(String key, ImageView bmp, PhotoSize size, boolean useMemoryCache) {
        loadImageOptions(key, bmp, size, useMemoryCache, true);
    }

    public final void loadImageOptions(String key, ImageView bmp, PhotoSize size, boolean useMemoryCache, boolean keepScale) {
        loadImageRequest(key, bmp, size, useMemoryCache, keepScale, true);
    }

    /**
     * Width and height come from the cached MediaItem, or stay -1 when the cache or the item is
     * missing.
     */
    public final void loadImageRequest(String key, ImageView bmp, PhotoSize size, boolean useMemoryCache, boolean keepScale, boolean asynchronous) {
        int width = -1;
        int height = -1;
        PhotoCache cache = this.repository.get();
        MediaItem item = cache != null ? cache.getPhoto(key) : null;
        if (item != null) {
            width = item.width;
            height = item.height;
        }
        LoadRequest loadRequest = new LoadRequest(key, bmp, width, height, size, useMemoryCache, keepScale);

        if (asynchronous) {
            // Asynchronous requests reach the handler as message 0, the same code
            // cancelPendingRequests removes.
            handler.obtainMessage(0, loadRequest).sendToTarget();
            return;
        }

        // Blocks the calling thread for up to timeoutSeconds. On a timeout or any other failure
        // the photo is enqueued in the cache, and the task itself keeps running.
        try {
            createTask(loadRequest).execute(key).get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            new StringBuilder("error requesting synchronous bitmap: ").append(e.getMessage());
            if (cache != null) {
                cache.enqueuePhoto(null, key, size, true);
            }
        }
    }

    /**
     * Size of the default display in pixels.
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private BitmapLoadTask createTask(LoadRequest loadRequest) {
        ImageView imageView = loadRequest.view;
        BitmapLoadTask task = new BitmapLoadTask(loadRequest.key, imageView, loadRequest.width, loadRequest.height, loadRequest.size, loadRequest.useMemoryCache, loadRequest.keepScale);
        // This replaces the view's task tag, making this task the only one onPostExecute will
        // accept for the view.
        imageView.setTag(R.id.tag_worker_task, new TaskReference(task));
        return task;
    }

    private static BitmapLoadTask getTask(ImageView view) {
        final Object tagRaw;
        final TaskReference reference;
        // Returns null when the view is null, has no task tag, or its task has been collected.
        if (view != null && (tagRaw = view.getTag(R.id.tag_worker_task)) != null && (reference = (TaskReference) tagRaw) != null) {
            return reference.taskRef.get();
        }
        return null;
    }

    public final void cancelPendingRequests() {
        // Removes only requests not yet handled; tasks that have already started keep running.
        this.handler.removeMessages(0x0);
    }

}
