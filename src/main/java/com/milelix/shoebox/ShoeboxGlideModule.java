package com.milelix.shoebox;

import a.c.b.f;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.f.g;
import com.bumptech.glide.f_2;
import com.bumptech.glide.j;
import com.bumptech.glide.load.b.i;
import com.bumptech.glide.load.b.y;
import com.bumptech.glide.load.c.n;
import com.bumptech.glide.load.c.o;
import com.bumptech.glide.load.c.r;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoCacheKey;
import com.milelix.shoebox.net.AppUtils;

import java.io.InputStream;

public final class ShoeboxGlideModule extends com.bumptech.glide.d.a_2 {
    public static final Companion INSTANCE = new Companion();

    @Override
    public final void a(final Context context, f_2 builder) {
        f.b(context, "context");
        f.b(builder, "builder");
        final com.bumptech.glide.load.b.c.a_2.b_2 errorLogger = (com.bumptech.glide.load.b.c.a_2.b_2) new GlideErrorLogger();
        builder.b(com.bumptech.glide.load.b.c.a_2.a(errorLogger));
        builder.a(com.bumptech.glide.load.b.c.a_2.b(errorLogger));
        builder.a((com.bumptech.glide.load.b.b.a_2.a_3) () -> (com.bumptech.glide.load.b.b.a_2) new y(context));
        // Extra request options apply only when AppUtils reports the disk cache as disabled.
        if (!AppUtils.isDiskCacheEnabled(context)) {
            builder.a(new g().b(i.b));
        }
    }

    @Override
    public final void a(final Context context, final e_2 glide, final j registry) {
        f.b(context, "context");
        f.b(glide, "glide");
        f.b(registry, "registry");
        // PhotoCacheKey models are loaded as InputStreams through ImageModelLoader.
        registry.a(PhotoCacheKey.class, InputStream.class, (o) new ImageModelLoaderFactory(context));
    }

    /**
     * Passes every reported error to AppUtils.logException.
     */
    final class GlideErrorLogger implements com.bumptech.glide.load.b.c.a_2.b_2 {
        public GlideErrorLogger() {
        }

        @Override
        public final void a(final Throwable error) {
            AppUtils.logException(error);
        }
    }

    /**
     * Each call creates a new ImageModelLoader bound to the stored context.
     */
    static final class ImageModelLoaderFactory implements o<PhotoCacheKey, InputStream> {
        private final Context context;

        public ImageModelLoaderFactory(Context context) {
            f.b(context, "context");
            this.context = context;
        }

        @Override
        public final n<PhotoCacheKey, InputStream> a(final r multiFactory) {
            f.b(multiFactory, "multiFactory");
            return (n) new ImageModelLoader(context);
        }
    }

    static final class ImageModelLoader implements n {
        private final Context context;

        public ImageModelLoader(Context context) {
            f.b(context, "context");
            this.context = context;
        }

        @Override
        public final n.a_2 a(final Object model, final int width, final int height, final com.bumptech.glide.load.i options) {
            // Any model that is not a PhotoCacheKey throws ClassCastException here.
            PhotoCacheKey photoKey = (PhotoCacheKey) model;
            f.b(photoKey, "model");
            f.b(options, "options");
            MediaItem photo = PhotoCache.getInstance(context).getPhoto(photoKey.key);
            // A key with no photo in PhotoCache gives no load data.
            if (photo == null) {
                return null;
            }
            // The requested width and height are not used; only photoKey.size selects the URL.
            String url = photo.getScreenSizedUrl(context, photoKey.size);
            // Falls back to 2500 ms when the options carry no timeout value.
            Integer timeout = options.a(com.bumptech.glide.load.c.a.a_2.a);
            return new n.a_2<>((com.bumptech.glide.load.g) photoKey, (com.bumptech.glide.load.a.d) new com.bumptech.glide.load.a.j(new com.bumptech.glide.load.c.g(url), (timeout != null) ? ((int) timeout) : 2500));
        }

        @Override
        public final boolean a(final Object model) {
            f.b((PhotoCacheKey) model, "model");
            return true;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
