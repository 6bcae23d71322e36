package com.milelix.shoebox.sync.queue.media;

public interface FileFilter2 {

    boolean accept(MediaFile file);
}
