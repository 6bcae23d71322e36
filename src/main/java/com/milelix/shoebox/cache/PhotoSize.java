/*
 * Names the image sizes the cache can request, each with a lowercase label from toString. A nested
 * holder gives per-size byte caps and load timeouts.
 */
package com.milelix.shoebox.cache;

import kotlin.NoWhenBranchMatchedException;

public enum PhotoSize {
    /**
     * FULLSCREEN reports xlarge rather than its own name.
     */
    TINY("tiny"), MEDIUM("medium"), LARGE("large"), FULLSCREEN("xlarge"), ORIGINAL("original");
    private final String value;

    PhotoSize(String size) {
        this.value = size;
    }

    @Override
    public final String toString() {
        return value;
    }

    public static final class PhotoSizeLimits {
        private PhotoSizeLimits() {
        }

        /** Returns the maximum photo size in bytes that should be loaded for each size type. */
        public static int getMaxBytes(PhotoSize photoSize) {
            // Caps grow with size: TINY is 16,384 bytes and ORIGINAL 2,097,152. A null argument
            // throws NullPointerException at the switch.
            switch (photoSize) {
                case TINY:
                    return 16 * 1024;
                case MEDIUM:
                    return 32 * 1024;
                case LARGE:
                    return 256 * 1024;
                case FULLSCREEN:
                    return 512 * 1024;
                case ORIGINAL:
                    return 2048 * 1024;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

        public static int getTimeoutMillis(PhotoSize photoSize) {
            // Only TINY gets the shorter five-second timeout; every other size waits fifteen
            // seconds.
            switch (photoSize) {
                case TINY:
                    return 5_000;
                default:
                    return 15_000;
            }
        }
    }

    public static final PhotoSizeLimits Companion = new PhotoSizeLimits();
}
