/*
 * Keeps two on-disk key-value stores per account, one for metadata and one for explore data, plus
 * in-memory copies of per-year media maps. init opens both stores under a directory named by cache
 * version and hashed account. Until init succeeds, every read and write checks isReady and returns
 * null, false or nothing. Media maps are stored in the metadata store as a JSON array of
 * "year:key" strings and decoded into SparseArrays, which are held in mediaMaps until the account
 * changes or clear runs.
 */
package com.milelix.shoebox.net.cache;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.google.android.gms.analytics.Tracker;

import core.Core;
import core.DiskCache;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ApiCache {
   private static final String TAG = "a";

   /**
    * Part of each store's directory path, so raising it makes init open fresh, empty stores beside
    * the old ones.
    */
   private static final int VERSION = 24;
   /**
    * 8 * 1024 * 1024 is 8,388,608 bytes for metadata, and the explore limit below is 4,194,304;
    * each is passed to Core.newDiskCache as that store's size.
    */
   private static final long METADATA_CACHE_SIZE = 8 * 1024 * 1024;
   private static final long EXPLORE_CACHE_SIZE  = 4 * 1024 * 1024;

   private String accountKey;
   private Tracker tracker;

   public DiskCache metadataCache;
   public DiskCache exploreCache;

   public boolean storageReady = false;
   public boolean cachesOpen   = false;

   /**
    * Media maps already decoded from the metadata store, keyed by toKey of the map key;
    * getMediaMap fills it and putMediaMap patches entries in place.
    */
   private Map<String, SparseArray<String>> mediaMaps = new HashMap<String, SparseArray<String>>();

   /**
    * Reopens the stores only when the hashed account differs from the current one, so repeated
    * calls for one account do nothing. A load or link failure is logged and leaves both flags
    * false, which turns every other method into a no-op.
    */
   public final void init (Context context, String accountHash) {
      String newAccountKey = ShoeboxSyncService.hashForCache(accountHash);
      if (newAccountKey == null || newAccountKey.equals(accountKey)) { // only re-open when the account changes
         return;
      }
      accountKey = newAccountKey;
      // Decoded maps belong to the previous account, so they are dropped before the new stores
      // open.
      mediaMaps  = new HashMap<String, SparseArray<String>>();

      storageReady = AppUtils.isDiskCacheEnabled(context);

      // The caught errors are those the JVM raises when a class or native library fails to load or
      // initialize, plus NullPointerException; cachesOpen is set only after both stores opened.
      try {
         openCaches(context);
         cachesOpen = true;
      } catch (ExceptionInInitializerError e) {
         storageReady = false;
         cachesOpen   = false;
         AppUtils.logException(e);
      } catch (UnsatisfiedLinkError e) {
         storageReady = false;
         cachesOpen   = false;
         AppUtils.logException(e);
      } catch (NoClassDefFoundError e) {
         storageReady = false;
         cachesOpen   = false;
         AppUtils.logException(e);
      } catch (NullPointerException e) {
         storageReady = false;
         cachesOpen   = false;
         AppUtils.logException(e);
      }

      // The tracker is fetched after openCaches, so the timing sent inside openCaches uses the
      // tracker from a previous init, or none on the first one.
      tracker = AppUtils.getAnalyticsTracker(context);
   }

   /**
    * The key is used exactly as given, without toKey; returns false when not ready or when the
    * store throws.
    */
   public final boolean putMetadata (String key, byte[] data) {return writeToCache(metadataCache, key, data);}
   private boolean writeToCache (DiskCache cache, String key, byte[] data) {
      if (!isReady()) return false;

      try {
         cache.add(key, data);
         return true;
      } catch (Exception e) {
         new StringBuilder("error writing photo to cache - ").append(e.getMessage());
         return false;
      }
   }

   /**
    * Unlike putMetadata, the key goes through toKey; the value is encoded with the platform
    * default charset, which matches the decoding in getExplore.
    */
   public final boolean putExplore (String key, String value) {return writeToCache(exploreCache, toKey(key), value.getBytes());}

   /**
    * Merges the new year entries into the set already stored under mapKey. Existing entries for
    * other years are kept; an entry for the same year is replaced. Returns true once ready,
    * whatever the final write returns.
    */
   public final boolean putMediaMap (String mapKey, SparseArray<String> mediaKeys) {
      if (!isReady()) return false;

      // keys starts as the stored set so entries for years absent from mediaKeys survive; a
      // missing or unreadable entry starts it empty.
      final Set<String> keys = new HashSet<String>();
      byte[] keyData = getMetadata(toKey(mapKey));
      if (keyData != null) {
         keys.addAll(parseKeySet(keyData));
      }

      // The decoded copy is patched only if getMediaMap already loaded it; otherwise the next
      // getMediaMap rebuilds it from the set written below.
      SparseArray<String> map = mediaMaps.get(toKey(mapKey));

      // Use a StringBuilder to create the keys, since
      // they'll be repeatedly changed in the following
      // loop.  Use setLength(0) instead of creating a
      // new one each iteration.
      StringBuilder keyBuilder = new StringBuilder();
      int countOfKeys = mediaKeys.size();
      for (int i = 0; i < countOfKeys; ++i) {
         keyBuilder.setLength(0);

         int  year      = mediaKeys.keyAt(i);
         String mapKey2 = toKey(mediaKeys.get(year));

         keyBuilder.append(year).append(':').append(mapKey2);

         // The colon keeps year 202 from matching an entry for 2020. Example: stored ["2019:a",
         // "2020:b"] with mediaKeys {2020 -> "c"} leaves ["2019:a", "2020:c"].
         final String yearPrefix = year + ":";
         final Iterator<String> existing = keys.iterator();
         while (existing.hasNext()) {
            if (existing.next().startsWith(yearPrefix)) existing.remove();
         }

         keys.add(keyBuilder.toString());

         if (map != null) {
            map.put(year, mapKey2);
         }

         Thread.yield();
      }

      final byte[] value = serializeKeySet(keys);
      putMetadata(toKey(mapKey), value);

      return true;
   }

   public final byte[] getMetadata (String key) {return readFromCache(metadataCache, key);}
   /**
    * Returns null in three cases callers cannot tell apart: not ready, key absent, or the store
    * threw while reading.
    */
   private byte[] readFromCache (DiskCache cache, String key) {
      if (!isReady()) return null;

      if (!cache.contains(key)) return null;

      try {
         return cache.get(key);
      } catch (Exception e) {
         new StringBuilder("error fetching from cache - ").append(e.getMessage());
         return null;
      }
   }

   /**
    * Returns the in-memory map when present; otherwise decodes the stored set, caches the result
    * and returns it. A missing or unreadable entry yields an empty map, which is cached as well,
    * so later calls skip the store until putMediaMap, clear or an account change.
    */
   public final SparseArray<String> getMediaMap (String key) {
      if (!isReady()) return null;

      SparseArray<String> map = mediaMaps.get(toKey(key));
      if (map != null) {
         return map;
      }

      final byte[] data = getMetadata(toKey(key));
      final Set<String> keys = data == null ? new HashSet<String>() : parseKeySet(data);
      final Iterator<String> i = keys.iterator();

      map = new SparseArray<String>();
      while (i.hasNext()) {
         final String item = i.next();
         // Example: "2020:ab12" becomes year 2020 mapped to "ab12"; an item whose year part is not
         // an integer is skipped.
         final String[] parts = item.split(":");
         try {
            map.put(Integer.parseInt(parts[0]), parts[1]);
         } catch (NumberFormatException e) {
            new StringBuilder("api-cache: error - invalid media map item - ").append(item).append(": ")
                    .append(e.getMessage());
         }
      }
      mediaMaps.put(toKey(key), map);

      return map;
   }

   public final String getExplore (String key) {
      byte[] value = readFromCache(exploreCache, toKey(key));
      return value == null ? null : new String(value);
   }

   /**
    * Empties the metadata store and the decoded maps together so getMediaMap cannot serve maps
    * that are gone from disk, then empties the explore store.
    */
   public final void clear () {
      if (!isReady()) return;

      metadataCache.removeAll();
      mediaMaps.clear();

      clearExplore();
   }

   public final void clearExplore() {
      if (!isReady()) return;

      exploreCache.removeAll();
   }

   /**
    * Uses the app's external cache directory, or Pictures/Shoebox/.diskcache when
    * getExternalCacheDir returns null. PhotoCache builds its store under the same root.
    */
   static File getCacheDir (Context context) {
      File cacheDirectory = context.getExternalCacheDir();
      if (cacheDirectory == null) { // if null, fall back to a folder under Pictures
         cacheDirectory = new File(
                 Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                         + File.separatorChar + "Shoebox"
                         + File.separatorChar + ".diskcache"
         );
      }
      return cacheDirectory;
   }

   private void openCaches (Context context) {
      // Old cache locations are removed on every open, before the new stores are created.
      clearLegacyCache(context);

      String cacheVersion   = Integer.toString(VERSION);
      File cacheRoot        = getCacheDir(context);
      // With root R this gives R/metadataCache/24/ followed by the account key, one directory per
      // cache version and account.
      String metadataPath   = buildPath(cacheRoot, "metadataCache", cacheVersion, accountKey);
      String explorePath    = buildPath(cacheRoot, "exploreCache", cacheVersion, accountKey);

      // Initialize the caches and time it
      final long startTime = System.currentTimeMillis();
      // Errors of the kinds listed in init propagate from here to its catch blocks; the elapsed
      // time covers opening both stores.
      metadataCache = Core.newDiskCache(metadataPath, METADATA_CACHE_SIZE);
      exploreCache  = Core.newDiskCache(explorePath, EXPLORE_CACHE_SIZE);
      final long endTime = System.currentTimeMillis();

      if (tracker != null) {
         tracker.send(AppUtils.buildTimingParams("Cache", "Initialize", endTime - startTime));
      }

      new StringBuilder("Initialized cache. Took ").append(endTime - startTime).append(" ms");
   }

   /**
    * Deletes the AppUtils pictures cache path and the external files "cache" directory when each
    * exists. The NullPointerException catch wraps the whole loop, so one failure also skips any
    * path not yet reached.
    */
   private void clearLegacyCache (Context context) {
      final List<String> clearPaths = new LinkedList<String>();
      clearPaths.add(AppUtils.getPicturesCachePath());
      final File cacheDir = context.getExternalFilesDir("cache");
      if (cacheDir != null) {
         clearPaths.add(cacheDir.getAbsolutePath());
      }
      try {
         for (String path : clearPaths) {
            final File dir = new File(path);
            if (dir.exists()) {
               deleteRecursive(dir);
            }
         }
      } catch (NullPointerException e) {
         new StringBuilder("error clearing legacy cache - ").append(e.getMessage());
      }
   }

   private static String buildPath (File dir, String... paths) {
      return new File(dir, TextUtils.join(File.separator, paths)).getAbsolutePath();
   }

   public final boolean isReady () {
      if  (!storageReady ) return false;
      if  (!cachesOpen   ) return false;
      return true;
   }

   /**
    * Any JSON error discards everything read so far and returns an empty set, so a damaged entry
    * is treated as absent and is overwritten by the next putMediaMap.
    */
   private static Set<String> parseKeySet (byte[] data) {
      final Set<String> result = new HashSet<String>();
      final String source = new String(data);
      try {
         final JSONArray array = new JSONArray(source);
         for (int i = 0; i < array.length(); ++i) {
            result.add(array.getString(i));
         }
      } catch (JSONException e) {
         result.clear();
      }
      return result;
   }

   /**
    * Keeps strings of 1 to 64 characters drawn from lowercase letters, digits, underscore and
    * hyphen; anything else becomes the hex form of String.hashCode. That hex form itself matches
    * the pattern, so applying toKey twice gives the same key.
    */
   public static String toKey (String s) {
      return s.matches("[a-z0-9_-]{1,64}") ? s : Integer.toHexString(s.hashCode());
   }

   /**
    * Deletes children before their parent, since File.delete removes only empty directories; a
    * null listFiles result skips the children, and delete results are ignored.
    */
   private void deleteRecursive (File fileOrDirectory) {
      if (fileOrDirectory.isDirectory()) {
         File[] children = fileOrDirectory.listFiles();
         if (children != null) {
            for (File child : children) {
               deleteRecursive(child);
            }
         }
      }

      fileOrDirectory.delete();
   }

   /**
    * Writes the keys as a JSON array in the platform default charset, the form parseKeySet reads
    * back.
    */
   private static byte[] serializeKeySet (Set<String> keys) {
      final JSONArray array = new JSONArray();
      for (String key : keys) {
         array.put(key);
      }
      final String data = array.toString();
      return data.getBytes();
   }
}
