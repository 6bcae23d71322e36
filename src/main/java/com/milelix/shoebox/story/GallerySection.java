/*
 * A section whose own gallery can be joined with an optional overlay gallery. getMergedGallery
 * builds that union, and getCaption reads the caption from the section's JSON data, or an empty
 * string if it is absent.
 */
package com.milelix.shoebox.story;

import com.milelix.shoebox.net.StoryHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Model class for a gallery section
 */
public final class GallerySection extends Section {

    private static final String JSON_KEY_CAPTION = "caption";

    public Gallery overlay;

    public GallerySection(String type, Gallery overlay, JSONObject data) {
        super(type, data);

        this.overlay = overlay;
    }

    /**
     * With no overlay, returns the section's own gallery object. Otherwise it returns a new
     * Gallery: base photos first, then overlay photos, duplicates kept, with summed counts (3 + 2
     * = 5), looping if either one loops, and empty metadata.
     */
    public final Gallery getMergedGallery() {
        Gallery gallery = this.gallery;
        if (overlay == null) {
            return gallery;
        }

        List<String> photos = new LinkedList<>();
        gallery.copyPhotosTo(photos);
        overlay.copyPhotosTo(photos);

        int photoCount = gallery.photoCount + overlay.photoCount;
        boolean loop = gallery.loop || overlay.loop;
        gallery = new Gallery(photoCount, loop);

        for (String photo: photos) {
            gallery.addPhoto(photo);
        }

        return gallery;
    }

    public final String getCaption() {
        return StoryHelper.optStringOrDefault(data, JSON_KEY_CAPTION, "");
    }
}
