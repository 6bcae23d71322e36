/*
 * Configures Glide for the app and lets it load PhotoCacheKey models as InputStreams. applyOptions
 * sends uncaught errors from the disk-cache and source executors to AppUtils.logException, keeps
 * the disk cache in the app's internal cache directory, and switches disk caching off by default
 * when the app's disk-cache setting is off. registerComponents adds a factory whose loader looks
 * the key up in PhotoCache, asks the MediaItem for a URL at the key's size and fetches it over
 * HTTP with HttpUrlFetcher.
 */
package com.milelix.shoebox;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoCacheKey;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.HttpRequests;

import java.io.InputStream;

public final class ShoeboxGlideModule extends AppGlideModule {
    public static final Companion INSTANCE = new Companion();

    @Override
    public final void applyOptions(final Context context, GlideBuilder builder) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(builder, "builder");
        // One logger instance is shared by both executors, so failures on either pool end up in
        // the same log path.
        final GlideExecutor.UncaughtThrowableStrategy errorLogger = new GlideErrorLogger();
        builder.setDiskCacheExecutor(GlideExecutor.newDiskCacheExecutor(errorLogger));
        builder.setSourceExecutor(GlideExecutor.newSourceExecutor(errorLogger));
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context));
        if (!AppUtils.isDiskCacheEnabled(context)) {
            // DiskCacheStrategy.NONE in the default options means requests neither read nor write
            // the disk cache unless a request overrides it.
            builder.setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE));
        }
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide, final Registry registry) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(glide, "glide");
        Intrinsics.checkParameterIsNotNull(registry, "registry");
        // append places this loader after Glide's built-in loaders for the same model and data
        // types rather than replacing them.
        registry.append(PhotoCacheKey.class, InputStream.class, new ImageModelLoaderFactory(context));
    }

    final class GlideErrorLogger implements GlideExecutor.UncaughtThrowableStrategy {
        public GlideErrorLogger() {
        }

        @Override
        public final void handle(final Throwable error) {
            AppUtils.logException(error);
        }
    }

    static final class ImageModelLoaderFactory implements ModelLoaderFactory<PhotoCacheKey, InputStream> {
        private final Context context;

        public ImageModelLoaderFactory(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            this.context = context;
        }

        @Override
        public final ModelLoader<PhotoCacheKey, InputStream> build(final MultiModelLoaderFactory multiFactory) {
            Intrinsics.checkParameterIsNotNull(multiFactory, "multiFactory");
            // Each build returns a new loader that shares the factory's context.
            return (ModelLoader) new ImageModelLoader(context);
        }

        /**
         * Nothing is held beyond the context, so there is nothing to release.
         */
        @Override
        public final void teardown() {
        }
    }

    static final class ImageModelLoader implements ModelLoader {
        private final Context context;

        public ImageModelLoader(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            this.context = context;
        }

        @Override
        public final ModelLoader.LoadData buildLoadData(final Object model, final int width, final int height, final Options options) {
            PhotoCacheKey photoKey = (PhotoCacheKey) model;
            Intrinsics.checkParameterIsNotNull(photoKey, "model");
            Intrinsics.checkParameterIsNotNull(options, "options");
            // A key with no photo in PhotoCache yields null, which tells Glide this loader cannot
            // load the model.
            MediaItem photo = PhotoCache.getInstance(context).getPhoto(photoKey.getKey());
            if (photo == null) {
                return null;
            }
            String url = photo.getUrl(context, photoKey.getSize());
            // The timeout comes from the request options; when the option is unset the fetch uses
            // 2500 ms.
            Integer timeout = options.get(HttpGlideUrlLoader.TIMEOUT);
            // The PhotoCacheKey itself is the cache key, so cached data is keyed by the photo key
            // rather than by the resolved URL.
            return new ModelLoader.LoadData<>(photoKey, new HttpUrlFetcher(new GlideUrl(HttpRequests.serverUrl(url)), (timeout != null) ? ((int) timeout) : 2500));
        }

        @Override
        public final boolean handles(final Object model) {
            Intrinsics.checkParameterIsNotNull((PhotoCacheKey) model, "model");
            // Accepts every model it is asked about; it is registered only for PhotoCacheKey, and
            // any other type fails the cast above with ClassCastException.
            return true;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
