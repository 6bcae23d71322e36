/*
 * Holds the root folder and byte budget that Core reads when it builds its image cache.
 */
package core;

/**
 * Settings of the image cache that Core.new_ opens: the folder it lives under and its byte budget.
 */
public final class Config {
    private final String rootDir;
    /**
     * Stays 0 until setCacheSize is called, so set it before Core.new_, which reads it only while
     * constructing.
     */
    private long cacheSize;

    public Config(String rootDir) {
        this.rootDir = rootDir;
    }

    public String getRootDir() {
        return rootDir;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    /** Budget in bytes for all cached images together. */
    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }
}
