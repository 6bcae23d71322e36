/*
 * Wraps one image store from the Core library, reached through the Factory held in instance. The
 * constructor creates the store once, under the same root directory ApiCache uses, with an 88 MB
 * limit. If the library fails to load, imageCache stays null: from then on every lookup returns
 * null and every write or removal returns false. Each entry is addressed by a key plus the string
 * form of a PhotoSize, so one key can hold several sizes.
 */
package com.milelix.shoebox.net.cache;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.SafeLazy;

import core.Config;
import core.Core;
import core.ImageCache;

import java.io.File;

public final class PhotoCache {
   public final ImageCache imageCache;

   /**
    * A SafeLazy built around PhotoCacheFactoryFunction, which creates a PhotoCache from a Context;
    * the byte argument only selects the public constructor.
    */
   public final static Factory instance = new Factory((byte) 0);

   private PhotoCache(Context context) {
      imageCache = createImageCache(context);
   }

   /**
    * The byte is ignored; this public overload lets PhotoCacheFactoryFunction reach the private
    * constructor.
    */
   public PhotoCache(Context context, byte marker) {
      this(context);
   }

   private static ImageCache createImageCache(Context context) {
      ImageCache cache = null;

      try {
         File cacheDirectory = ApiCache.getCacheDir(context);
         Intrinsics.checkExpressionValueIsNotNull(cacheDirectory, "cacheDirectory");

         String absolutePath = cacheDirectory.getAbsolutePath();
         Config config = new Config(absolutePath);

         // cache size in megabytes, setCacheSize() expects # of bytes
         int sizeInMegabytes = 88;
         // The product is computed in int before widening: 88 gives 92,274,688 bytes, and any
         // value above 2047 would overflow.
         long sizeInBytes = sizeInMegabytes * 1024 * 1024;
         config.setCacheSize(sizeInBytes);

         Core core = Core.new_(config);

         cache = core.imageCache();
      } catch (ExceptionInInitializerError e) {
         AppUtils.logException(e);
      } catch (UnsatisfiedLinkError e) {
         AppUtils.logException(e);
      } catch (NoClassDefFoundError e) {
         AppUtils.logException(e);
      } catch (NullPointerException e) {
         AppUtils.logException(e);
      }

      return cache;
   }

   /**
    * Null arguments throw at the checks. Returns the path the store reports for this key and size,
    * or null when there is no store or no path.
    */
   public final String getPath (String key, PhotoSize photoSize) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      Intrinsics.checkParameterIsNotNull(photoSize, "photoSize");

      ImageCache cache = imageCache;
      if (cache == null) {
         return null;
      }

      String cachePath = cache.cachePath(key, photoSize.toString());

      if (cachePath == null) {
         return null;
      }

      return cachePath;
   }

   /**
    * Checks contains before get, so a miss returns null without an exception; an error while
    * reading also gives null.
    */
   public final byte[] get (String key, PhotoSize photoSize) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      Intrinsics.checkParameterIsNotNull(photoSize, "photoSize");

      ImageCache cache = imageCache;
      if (cache == null) {
         return null;
      }

      byte[] result = null;

      if (cache.contains(key, photoSize.toString())) {
         try {
            byte[] cached = cache.get(key, photoSize.toString());

            result = cached;
         } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("error fetching from cache - ");
            sb.append(e.getMessage());
         }
      }

      return result;
   }

   /**
    * True only when a store exists and add returned normally; any exception is swallowed and gives
    * false.
    */
   public final boolean put (String key, PhotoSize photoSize, byte[] data) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      Intrinsics.checkParameterIsNotNull(photoSize, "photoSize");
      Intrinsics.checkParameterIsNotNull(data, "data");

      boolean success;

      try {
         ImageCache cache = imageCache;
         if (cache != null) {
            cache.add(key, photoSize.toString(), data);

            success = true;
         } else {
            success = false;
         }
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append("error writing photo to cache - ");
         sb.append(e.getMessage());

         success = false;
      }

      return success;
   }

   /**
    * Same pattern as put: false when there is no store or remove throws.
    */
   public final boolean remove (String key, PhotoSize photoSize) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      Intrinsics.checkParameterIsNotNull(photoSize, "photoSize");

      boolean success;

      try {
         ImageCache cache = imageCache;
         if (cache != null) {
            cache.remove(key, photoSize.toString());

            success = true;
         } else {
            success = false;
         }
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append("error removing photo from cache - ");
         sb.append(e.getMessage());

         success = false;
      }

      return success;
   }

   public static final class Factory extends SafeLazy<PhotoCache, Context> {
      private Factory() {
         super(PhotoCacheFactoryFunction.INSTANCE);
      }

      public Factory(byte marker) {
         this();
      }
   }
}
