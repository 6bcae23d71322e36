/*
 * Turns each key and size pair into one DiskCache key and forwards every call, so eviction and the
 * byte budget are shared across all sizes of all photos.
 */
package core;

import java.io.File;
import java.io.IOException;

/**
 * Photo bytes by media key and size name (tiny, medium, large, ...), kept in one DiskCache so that
 * all sizes share its byte budget.
 */
public final class ImageCache {
    private final DiskCache store;

    ImageCache(DiskCache store) {
        this.store = store;
    }

    private static String entry(String key, String size) {
        // Example: key "abc", size "tiny" gives "tiny/abc", which DiskCache stores as file
        // tiny%2fabc in its one folder.
        return size + "/" + key;
    }

    /** The file that holds the image, or null when it is not cached. */
    public String cachePath(String key, String size) {
        // getFile reads only the index, so the path can name a file already deleted from outside.
        File file = store.getFile(entry(key, size));
        return file == null ? null : file.getAbsolutePath();
    }

    public boolean contains(String key, String size) {
        return store.contains(entry(key, size));
    }

    public byte[] get(String key, String size) throws IOException {
        return store.get(entry(key, size));
    }

    public void add(String key, String size, byte[] data) throws IOException {
        store.add(entry(key, size), data);
    }

    public void remove(String key, String size) {
        store.remove(entry(key, size));
    }

    public void clear() {
        store.removeAll();
    }
}
