package com.milelix.shoebox.story;

import org.json.JSONObject;

/**
 * Model class for a jumbotron section
 */
public final class JumbotronSection extends Section {

    /**
     * Adds nothing to Section; Story recognises jumbotrons by the type string, not by this class.
     */
    public JumbotronSection(String type, JSONObject data) {
        super(type, data);
    }
}
