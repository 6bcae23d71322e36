package com.milelix.shoebox.story;

import org.json.JSONObject;

/**
 * Model class for timeline link inlined into a story
 */
public final class TimelineLinkSection extends Section {

    /**
     * Carries only the type and raw data inherited from Section.
     */
    public TimelineLinkSection(String type, JSONObject data) {
        super(type, data);
    }
}
