/*
 * Extends MediaFile with factories for the Android MediaExtractor and MediaMetadataRetriever that
 * read a video's tracks and metadata.
 */
package com.milelix.shoebox.sync.queue.media;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A media file whose tracks and metadata can be read.
 */
public interface VideoFile extends MediaFile {

    MediaExtractor createExtractor() throws IOException;

    MediaMetadataRetriever createMetadataRetriever();
}
