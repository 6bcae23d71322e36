/*
 * Reports whether a sync folder exists and lists its files through a MediaFileFilter.
 */
package com.milelix.shoebox.sync.queue.media;

import java.util.List;

/**
 * The files under one sync folder.
 */
public interface ScanResult {

    boolean exists();

    /** Every file below the folder that the filter accepts, entering only accepted folders. */
    List<MediaFile> list(MediaFileFilter filter);
}
