/*
 * Decides for each file whether a walk keeps it, as ScanResult.list uses it.
 */
package com.milelix.shoebox.sync.queue.media;

public interface MediaFileFilter {

    boolean accept(MediaFile file);
}
