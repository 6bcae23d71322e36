package com.milelix.shoebox.sync.queue;

import android.content.Context;
import android.content.SharedPreferences;

import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.FileSources;
import com.milelix.shoebox.sync.queue.media.MediaFileFilter;
import com.milelix.shoebox.sync.queue.media.MediaFile;
import com.milelix.shoebox.sync.queue.media.ScanResult;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;

/**
 * Uses a stack of ScanResult objects to create a flat list
 * of all files under the configured paths.
 */
public class FileEnumeration implements Enumeration {
    private static final String TAG = "a";

    private MediaFileFilter source;
    private String[] paths;
    private Stack<ScanResult> pending;
    private Stack<ScanResult> initial;
    private Iterator<MediaFile> currentItems;

    public Object nextElement() {
        // Throws NoSuchElementException once all sources are exhausted.
        return nextItem();
    }

    public FileEnumeration(Context context, String[] paths, MediaFileFilter source) {
        this.source = source;
        this.paths = paths;
        this.pending = new Stack<ScanResult>();
        this.initial = new Stack<ScanResult>();
        loadSources(context);
    }

    public static void addDefaultKeys(SharedPreferences prefs) {
        // Check the current folders and the skipped
        String[] currentSync = AppUtils.getSyncFolders(prefs);
        Set<String> syncSet = new LinkedHashSet<String>();
        if (currentSync != null) {
            syncSet.addAll(Arrays.asList(currentSync));
        }

        String[] currentSkip = AppUtils.getSkipFolders(prefs);
        Set<String> skipSet = new LinkedHashSet<String>();
        if (currentSkip != null) {
            skipSet.addAll(Arrays.asList(currentSkip));
        }

        // Add every default folder that is neither synced nor skipped
        boolean didUpdate = false;
        for (String path : AppUtils.getDefaultFolders()) {
            // Folders the user skipped are never re-added. Existing sync folders keep their order,
            // and new defaults go after them.
            if (!syncSet.contains(path) && !skipSet.contains(path)) {
                syncSet.add(path);
                didUpdate = true;
            }
        }

        // Write out the new sync folder if we updated
        if (didUpdate) {
            // Written only when a default was added; duplicates in the stored list collapse only
            // then.
            String[] result = new String[syncSet.size()];
            syncSet.toArray(result);
            AppUtils.saveSyncFolders(prefs, result);
        }
    }

    /**
     * Create a stack of ScanResult objects, one for each configured path
     * whose source is valid.
     *
     * @param context -- app or activity context
     */
    private void loadSources(Context context) {
        // Zero-out the search paths
        this.pending.clear();
        this.initial.clear();

        // If we have no paths to load, we can't load any sources
        if (this.paths == null) { return; }

        // Push all of our paths onto the stack
        for (String path : this.paths) {
            //  Build a browser and validate it
            ScanResult source =
                FileSources.browserFor(context, path);
            // Invalid sources are dropped for the life of this enumeration; rewind does not retry
            // them.
            if (!source.exists()) { continue; }

            //  Add source to our list
            this.pending.push(source);
            // The same ScanResult objects are kept for rewind, which calls list on them
            // again.
            this.initial.push(source);
        }

        //  Null out the current list of items
        this.currentItems = null;
    }

    /**
     * Clear the current items and push all initial sources back onto the
     * pending stack.
     */
    public final void rewind() {
        this.pending.clear();
        // Pushing initial in order recreates the first-pass stack, so sources pop again from the
        // last path back to the first.
        this.pending.addAll(this.initial);
        this.currentItems = null;
    }

    /**
     * Keeps taking sources off the pending stack until one of them yields
     * another item, or the stack is empty.
     *
     * @return -- true if we either can get another item, or false if there isn't remaining
     */
    public boolean hasMoreElements() {
        // Sources whose listing is empty are skipped here. Repeated calls do not consume items
        // while currentItems still has one left.
        while (this.currentItems == null || !this.currentItems.hasNext()) {
            //  No current items, and no pending items, complete
            if (this.pending.isEmpty()) {
                return false;
            }

            //  Pop off the next source and provide the iterator for this filter
            ScanResult next = this.pending.pop();
            this.currentItems = next.list(this.source).iterator();
        }
        return true;
    }

    /**
     * Returns the next media file from the pending sources.
     *
     * @return -- a single source of media
     * @throws NoSuchElementException if no items remain
     */
    public MediaFile nextItem() {
        // Ensure that we have items left
        if (!this.hasMoreElements()) {
            throw new NoSuchElementException("No more elements, did you forget to " +
                "call `hasMoreElements`?");
        }

        //  Pop off a new item and return it
        return currentItems.next();
    }
}
