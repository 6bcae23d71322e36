/*
 * Heading section that reads its text, and the id of the section it describes, from its JSON data.
 */
package com.milelix.shoebox.story;

import com.milelix.shoebox.net.StoryHelper;

import org.json.JSONObject;

/**
 * Model class for a story heading
 */
public final class HeadingSection extends Section {

    public HeadingSection(String type, JSONObject data) {
        super(type, data);
    }

    public final String getText() {
        return StoryHelper.optStringOrDefault(data, "text", "");
    }

    public final String getDescribedSectionId() {
        // -1 marks an absent id, so a stored -1 also comes back as null. Otherwise, for example, 7
        // becomes "7".
        int sectionId = data.optInt("describes_section_id", -1);
        return (sectionId != -1) ? Integer.toString(sectionId) : null;
    }
}
