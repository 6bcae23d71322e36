/*
 * Tests the core package's DiskCache and ImageCache, each created in a JUnit temporary folder. The
 * tests cover storing and replacing entries, eviction within a byte budget by least recent use,
 * state rebuilt from files when a cache is reopened, and image entries kept apart by key and size
 * name. The tests also work on the cache's files directly. They set file modification times to fix
 * the use order that a reopened cache sees, and they read a cached file's length through the
 * returned path.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoreCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns n copies of one byte value, so contents differ by fill and sizes are easy to add up.
     */
    private static byte[] bytes(int n, int fill) {
        byte[] b = new byte[n];
        java.util.Arrays.fill(b, (byte) fill);
        return b;
    }

    @Test
    public void diskCacheStoresGetsAndRemovesAll() throws IOException {
        DiskCache cache = Core.newDiskCache(tmp.getRoot().getPath() + "/d", 100);
        assertFalse(cache.contains("home_feed"));
        cache.add("home_feed", "{\"a\":1}".getBytes());
        cache.add("key with/odd:chars", bytes(3, 7));
        assertTrue(cache.contains("home_feed"));
        assertArrayEquals("{\"a\":1}".getBytes(), cache.get("home_feed"));
        assertArrayEquals(bytes(3, 7), cache.get("key with/odd:chars"));
        cache.add("home_feed", bytes(5, 1));
        assertArrayEquals(bytes(5, 1), cache.get("home_feed"));
        // 8 is the 5 replacing bytes plus the 3 bytes under the odd key; the 7 replaced bytes no
        // longer count.
        assertEquals(8, cache.size());
        cache.removeAll();
        assertFalse(cache.contains("home_feed"));
        assertFalse(cache.contains("key with/odd:chars"));
        assertEquals(0, cache.size());
        // The folder itself remains but holds no files after removeAll.
        assertEquals(0, new File(tmp.getRoot(), "d").list().length);
    }

    @Test
    public void budgetEvictsLeastRecentlyUsedFirst() throws IOException {
        DiskCache cache = Core.newDiskCache(tmp.getRoot().getPath(), 30);
        cache.add("a", bytes(10, 1));
        cache.add("b", bytes(10, 2));
        cache.add("c", bytes(10, 3));
        cache.get("a");                  // a is now the most recently used
        // a, b and c fill the 30-byte budget. Reading a made it the most recent, so the use order
        // is b, c, a, and adding 10 more bytes evicts b.
        cache.add("d", bytes(10, 4));    // over budget: b goes
        assertTrue(cache.contains("a"));
        assertFalse(cache.contains("b"));
        assertTrue(cache.contains("c"));
        assertTrue(cache.contains("d"));
        // The use order before this add is c, a, d. On a full budget, 20 new bytes need two
        // 10-byte evictions, so c and a go and d stays.
        cache.add("e", bytes(20, 5));    // needs 20 bytes: c, then a go
        assertFalse(cache.contains("c"));
        assertFalse(cache.contains("a"));
        assertTrue(cache.contains("d"));
        assertTrue(cache.contains("e"));
        assertEquals(30, cache.size());
        cache.add("huge", bytes(31, 6)); // larger than the whole budget: not kept, nothing evicted
        assertFalse(cache.contains("huge"));
        assertTrue(cache.contains("d"));
        assertEquals(30, cache.size());
    }

    @Test
    public void reopenedCacheKeepsEntriesBudgetAndUseOrder() throws IOException {
        String dir = tmp.getRoot().getPath();
        DiskCache cache = Core.newDiskCache(dir, 30);
        cache.add("a", bytes(10, 1));
        // Modification times are set by hand after each add, so the reopened cache sees a as older
        // than b.
        new File(dir, "a").setLastModified(1000000L);
        cache.add("b", bytes(10, 2));
        new File(dir, "b").setLastModified(2000000L);
        // A second cache opened on the same folder rebuilds its entries and total size from the
        // files there.
        DiskCache reopened = Core.newDiskCache(dir, 30);
        assertArrayEquals(bytes(10, 2), reopened.get("b"));
        assertEquals(20, reopened.size());
        // Adding 20 bytes when 20 of 30 are used means 10 must go, and a has the older time.
        reopened.add("c", bytes(20, 3)); // a is the least recently used
        assertFalse(reopened.contains("a"));
        assertTrue(reopened.contains("b"));
        // b gets the older time of the two survivors, so the smaller budget drops it, and c alone
        // fills the 20 bytes.
        new File(dir, "b").setLastModified(3000000L);
        new File(dir, "c").setLastModified(4000000L);
        DiskCache smaller = Core.newDiskCache(dir, 20); // a smaller budget trims on open, oldest first
        assertEquals(20, smaller.size());
        assertFalse(smaller.contains("b"));
        assertTrue(smaller.contains("c"));
    }

    @Test
    public void imageCacheKeepsSizesApartWithinTheConfigBudget() throws IOException {
        Config config = new Config(tmp.getRoot().getPath());
        config.setCacheSize(25);
        // The config's cache size sets the image cache's byte budget, 25 here.
        ImageCache images = Core.new_(config).imageCache();
        images.add("k1", "tiny", bytes(5, 1));
        images.add("k1", "large", bytes(15, 2));
        assertTrue(images.contains("k1", "tiny"));
        assertFalse(images.contains("k1", "medium"));
        assertArrayEquals(bytes(15, 2), images.get("k1", "large"));
        assertNotNull(images.cachePath("k1", "tiny"));
        assertEquals(5, new File(images.cachePath("k1", "tiny")).length());
        assertNull(images.cachePath("k2", "tiny"));
        // 5 plus 15 is 20 of 25 bytes, so adding 10 needs 5 freed, which tiny alone supplies. The
        // test expects tiny to count as the least recent even after the later cachePath calls.
        images.add("k2", "medium", bytes(10, 3)); // evicts k1/tiny, the least recently used
        assertFalse(images.contains("k1", "tiny"));
        assertTrue(images.contains("k1", "large"));
        // remove takes one key and size pair; k2's entry is left alone.
        images.remove("k1", "large");
        assertFalse(images.contains("k1", "large"));
        assertTrue(images.contains("k2", "medium"));
        images.clear();
        assertFalse(images.contains("k2", "medium"));
    }
}
