/*
 * Base for story sections: holds the type string and raw JSON data from the constructor, plus a
 * gallery that stays null until it is assigned.
 */
package com.milelix.shoebox.story;

import org.json.JSONObject;

/**
 * Model class representing a story section
 */
public abstract class Section {

    public String type;
    public Gallery gallery;
    public JSONObject data;

    public Section(String type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

}
