/*
 * Holds an ordered list of photo URLs for a gallery, together with a declared photoCount, a loop
 * flag and string metadata. photoCount is stored as given and is kept apart from getPhotoCount,
 * which counts the URLs actually added.
 */
package com.milelix.shoebox.story;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Model class representing a story gallery
 */
public final class Gallery {

    public List<String> photoUrls;
    public int photoCount;
    public boolean loop;
    public Map<String, String> metadata;

    public Gallery(int photoCount, boolean loop) {
        this.photoCount = photoCount;
        this.loop = loop;
        this.metadata = new HashMap<>();

        photoUrls = new LinkedList<>();
    }

    public final void addPhoto(String filePath) {
        photoUrls.add(filePath);
    }

    public final void removePhoto(String url) {
        // Removes every occurrence, not just the first: [a, b, a] without a leaves [b].
        photoUrls.removeAll(Collections.singletonList(url));
    }

    public final String getPhoto(int index) {
        return photoUrls.get(index);
    }

    /**
     * Appends this gallery's URLs in order to the caller's list. The parameter hides the field, so
     * this.photoUrls is the source.
     */
    public final void copyPhotosTo(List<String> photoUrls) {
        photoUrls.addAll(this.photoUrls);
    }

    public final int getPhotoCount() {
        return photoUrls.size();
    }

    public final int indexOfPhoto(String filePath) {
        return photoUrls.indexOf(filePath);
    }
}
