/*
 * Builds the image cache from a Config when constructed and hands out further disk caches. Each
 * DiskCache it makes is a separate instance with its own folder and budget.
 */
package core;

import java.io.File;

/**
 * Entry point of the app's caching library: the photo cache under a Config's folder and plain disk
 * caches for API responses.
 */
public final class Core {
    static volatile boolean debug;

    private final ImageCache imageCache;

    private Core(Config config) {
        // Images go in an "images" subfolder of the root, so a cache from newDiskCache on another
        // folder never shares their budget.
        imageCache = new ImageCache(new DiskCache(new File(config.getRootDir(), "images"), config.getCacheSize()));
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static Core new_(Config config) {
        return new Core(config);
    }

    public ImageCache imageCache() {
        return imageCache;
    }

    /** A cache of byte values under dir that holds at most size bytes. */
    public static DiskCache newDiskCache(String dir, long size) {
        return new DiskCache(new File(dir), size);
    }
}
