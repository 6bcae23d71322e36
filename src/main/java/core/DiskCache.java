/*
 * Keeps an in-memory index of file names to lengths in access order, rebuilt from the folder at
 * construction, and keeps the running byte total in step with it. Every add first makes room by
 * evicting from the eldest end, then writes through a temp file and a rename. All public methods
 * synchronize on the instance, so the index, the total and the files change together.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Byte values by key, one file each under a folder, holding at most maxSize bytes in all. Adding past
 * the budget removes the least recently used entries first. Reads and writes count as uses; the use
 * order is kept in the files' modification times, so it survives a restart.
 */
public final class DiskCache {
    private static final String TEMP_SUFFIX = ".tmp";

    private final File dir;
    private final long maxSize;
    private long size;
    /** file name -> byte length, least recently used first */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);

    /**
     * Adds files oldest modification first, so the newest end up last in the access-ordered map,
     * then trims in case the budget is now below what is on disk.
     */
    DiskCache(File dir, long maxSize) {
        this.dir = dir;
        this.maxSize = maxSize;
        dir.mkdirs();
        File[] files = dir.listFiles();
        // listFiles returns null when the folder cannot be listed, which leaves an empty cache.
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            // A .tmp file is an add that never reached its rename; fileName escapes '.' to %2e, so
            // no real entry name ends in .tmp.
            if (file.getName().endsWith(TEMP_SUFFIX)) {
                file.delete();
            } else if (file.isFile()) {
                entries.put(file.getName(), file.length());
                size += file.length();
            }
        }
        trimTo(maxSize);
    }

    /** A file name for any key: letters, digits, '_' and '-' stay, every other byte becomes %XX. */
    private static String fileName(String key) {
        StringBuilder name = new StringBuilder();
        for (byte b : key.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            // Works on UTF-8 bytes, so non-ASCII is escaped per byte: key "a/é" gives
            // "a%2f%c3%a9", in lowercase hex.
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                name.append(c);
            } else {
                name.append('%').append(Character.forDigit((c >> 4) & 0xf, 16)).append(Character.forDigit(c & 0xf, 16));
            }
        }
        return name.toString();
    }

    public synchronized boolean contains(String key) {
        String name = fileName(key);
        // containsKey does not count as a use, so contains leaves the eviction order alone.
        if (!entries.containsKey(name)) {
            return false;
        }
        if (!new File(dir, name).isFile()) {
            // deleted from outside (e.g. the system cleared its cache folder)
            size -= entries.remove(name);
            return false;
        }
        return true;
    }

    public synchronized byte[] get(String key) throws IOException {
        String name = fileName(key);
        // The get call counts as a use in the map; setLastModified then records it on disk so the
        // order survives a restart.
        if (entries.get(name) == null) {
            throw new FileNotFoundException("not in cache: " + key);
        }
        File file = new File(dir, name);
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    // A negative read means the file ended before the length taken at the start,
                    // for instance if it shrank meanwhile.
                    throw new IOException("short read: " + file);
                }
                read += n;
            }
        } finally {
            in.close();
        }
        file.setLastModified(System.currentTimeMillis());
        return data;
    }

    /** Stores data under key, replacing an older value. Data larger than the whole budget is not kept. */
    public synchronized void add(String key, byte[] data) throws IOException {
        // Removing first takes the old value's bytes off the total, so replacing a value never
        // counts it twice.
        remove(key);
        if (data.length > maxSize) {
            return;
        }
        // Example: budget 100, held 80, new data 30: eldest entries go until at most 70 are held.
        trimTo(maxSize - data.length);
        String name = fileName(key);
        // Writing to a temp name and renaming means a crash never leaves a partial file under the
        // real name.
        File temp = new File(dir, name + TEMP_SUFFIX);
        dir.mkdirs();
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!temp.renameTo(new File(dir, name))) {
            temp.delete();
            throw new IOException("cannot write " + new File(dir, name));
        }
        // put places the entry at the most recently used end.
        entries.put(name, (long) data.length);
        size += data.length;
    }

    /**
     * Answers from the index alone: it neither refreshes the use order nor checks that the file
     * still exists.
     */
    synchronized File getFile(String key) {
        String name = fileName(key);
        return entries.containsKey(name) ? new File(dir, name) : null;
    }

    public synchronized void remove(String key) {
        String name = fileName(key);
        Long length = entries.remove(name);
        if (length != null) {
            size -= length;
            new File(dir, name).delete();
        }
    }

    public synchronized void removeAll() {
        trimTo(0);
    }

    /** Bytes held now. */
    public synchronized long size() {
        return size;
    }

    /** Removes least recently used entries until at most limit bytes are held. */
    private void trimTo(long limit) {
        // Walks from the least recently used end and stops once the total is within limit or the
        // index is empty.
        Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
        while (size > limit && eldest.hasNext()) {
            Map.Entry<String, Long> entry = eldest.next();
            new File(dir, entry.getKey()).delete();
            size -= entry.getValue();
            eldest.remove();
        }
    }
}
