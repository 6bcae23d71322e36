/*
 * Describes one entry met during a folder walk: its kind, visibility, name, path, URI, size and
 * modification time, and a way to open its contents for reading.
 */
package com.milelix.shoebox.sync.queue.media;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A file or folder found while walking a sync folder, either on the file system or in a Storage
 * Access Framework tree (see FileSources).
 */
public interface MediaFile {

    boolean exists();

    boolean isFile();

    boolean isDirectory();

    boolean isHidden();

    String getName();

    String getPath();

    Uri getUri();

    /** Last modification time in milliseconds. */
    long getLastModified();

    long getSize();

    InputStream openStream() throws FileNotFoundException;
}
