/*
 * Holds a story's id, title and ordered list of sections, with lookups by index and two scans over
 * the sections. countContentSections counts non-jumbotron sections that have a gallery.
 * addGalleryPhotos collects the photo URLs of gallery-type sections into a list the caller
 * supplies.
 */
package com.milelix.shoebox.story;

import java.util.LinkedList;
import java.util.List;

/**
 * Model class representing a single story
 */
public final class Story {

    public static final String HEADING = "heading";
    public static final String JUMBOTRON = "jumbotron_v2";
    public static final String GALLERY = "gallery";
    public static final String TIMELINE_LINK = "timeline_link";

    public static final String[] sectionTypes = {HEADING, JUMBOTRON, GALLERY, TIMELINE_LINK};

    public List<Section> sections;
    private String title;
    public String storyId;

    public Story(String storyId, String title) {
        this.storyId = storyId;
        this.title = title;

        sections = new LinkedList<>();
    }

    public final String getStoryId() { return storyId; }

    public final Section getSection(int index) {
        // An index out of range returns null instead of throwing.
        if (index >= 0 && index < sections.size()) {
            return sections.get(index);
        } else {
            return null;
        }
    }

    public final int indexOfSection(Section section) {
        return sections.indexOf(section);
    }

    public final int getSectionCount() {
        return sections.size();
    }

    public final int countContentSections() {
        int count = 0;

        for (Section section: sections) {
            // Both the type and a non-null gallery are checked. For jumbotron+gallery, gallery
            // section, and heading without a gallery, the count is 1.
            if (!JUMBOTRON.equals(section.type)) {
                if (section.gallery != null) {
                    count++;
                }
            }
        }
        return count;
    }

    public final void addGalleryPhotos(List<String> photos) {
        for (Section section: sections) {
            // Unlike countContentSections, this needs a non-null type on every section. It reads
            // section.gallery directly, so a GallerySection's overlay photos are not included.
            if (section.type.equals(GALLERY)) {
                Gallery gallery = section.gallery;
                if (gallery != null) {
                    gallery.copyPhotosTo(photos);
                }
            }
        }
    }
}
