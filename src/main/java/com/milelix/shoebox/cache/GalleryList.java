/*
 * An ordered list of Gallery objects with positional access and two projections: names, aligned
 * with positions, and ids, which skip null entries.
 */
package com.milelix.shoebox.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class GalleryList {

    @SuppressWarnings("unused")
    private static final String TAG = "f";

    // the gallery picsets
    public LinkedList<Gallery> galleries = new LinkedList<Gallery>();

    // constructor
    public GalleryList() {
    }

    // methods
    public final int getCount() {
        return galleries.size();
    }

    /**
     * Throws for a position out of range. isValidIndex is the check callers can make first.
     */
    public final Gallery getGallery(int position) {
        return galleries.get(position);
    }

    public final void addGallery(Gallery gallery) {
        galleries.add(gallery);
    }

    /**
     * Returns one entry per position, using null for a null gallery, so position i in the result
     * matches getGallery(i).
     */
    public final Collection<String> getGalleryNames() {
        int count = galleries.size();
        ArrayList<String> names = new ArrayList<String>(count);
        Gallery gal;

        // build list
        for (int i = 0; i < count; i++) {
            if (!isValidIndex(i)) {
                names.add(null);
                continue;
            }
            gal = galleries.get(i);

            // null safety
            if (gal != null) {
                names.add(gal.name);
            } else {
                names.add(null);
            }
        }

        // return list
        return names;
    }

    /**
     * Null galleries are skipped, so the result can be shorter than getCount and its positions
     * need not line up with getGalleryNames.
     */
    public final Collection<Integer> getGalleryIds() {
        int count = galleries.size();
        ArrayList<Integer> ids = new ArrayList<Integer>(count);
        Gallery gal;

        // build list
        for (int i = 0; i < count; i++) {
            gal = galleries.get(i);

            // null safety
            if (gal != null) {
                ids.add(gal.galleryId);
            }
        }

        // return list
        return ids;
    }

    public final boolean isValidIndex(int i) {
        return (i >= 0 && i < galleries.size());
    }

}
