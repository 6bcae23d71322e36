/*
 * Describes how a story appears in a listing: its id, title, layout name, parity, featured flag,
 * one primary action, a list of further action strings, and JSON extras. The constants name the
 * layout and navigation action values, but nothing in this class checks its fields against them.
 */
package com.milelix.shoebox.story;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Model class representing a single story preview
 */
public final class StoryPreview {

    public static final String SIMPLE_PREVIEW = "simple_preview";
    public static final String JUMBOTRON_PREVIEW = "jumbotron_preview";
    public static final String HIGHLIGHT_STORY_PREVIEW = "highlight_story_preview";
    public static final String ROWS_PREVIEW = "rows_preview";
    public static final String FULL_BLEED_PREVIEW = "full_bleed_preview";
    public static final String[] previewTypes = {SIMPLE_PREVIEW, JUMBOTRON_PREVIEW, HIGHLIGHT_STORY_PREVIEW, ROWS_PREVIEW,
                                                 FULL_BLEED_PREVIEW};

    public static final String OPEN_STORY_ACTION = "open-story";
    public static final String TIMELINE_ACTION = "timeline";
    public static final String OPEN_FULLSCREEN_GALLERY_ACTION = "open-fullscreen-gallery";
    public static final String[] navActionTypes = {OPEN_STORY_ACTION, TIMELINE_ACTION, OPEN_FULLSCREEN_GALLERY_ACTION};

    public String storyId;
    public String title;
    public String layout;
    /**
     * Not set by the constructor, so it stays null until assigned, and isEven then returns false.
     */
    public String parity;
    private String action;
    private JSONObject extras;
    public boolean featured;
    /**
     * Starts empty and is filled through the public field. removeAction drops every copy of a
     * value.
     */
    public List<String> actions;

    public StoryPreview(String storyId, String title, String layout, String action,
                        JSONObject extras, boolean featured) {
        this.storyId = storyId;
        this.title = title;
        this.layout = layout;
        this.action = action;
        this.extras = extras;
        this.featured = featured;

        this.actions = new LinkedList<>();
    }

    public final void removeAction(String action) {
        actions.removeAll(Collections.singletonList(action));
    }

    public final boolean isEven() {
        // Putting the literal first makes a null parity give false instead of throwing.
        return "even".equals(parity);
    }

    public final String getStoryId() { return storyId; }

    public final String getTitle() {
        return title;
    }

    public final String getLayout() {
        return layout;
    }

    /**
     * Returns the single action passed to the constructor, which is separate from the list that
     * getAction(int) indexes.
     */
    public final String getAction() {
        return action;
    }

    public final boolean isFeatured() {
        return featured;
    }

    public final String getAction(int index) {
        return actions.get(index);
    }

    /**
     * Returns a copy, so changes to the result leave this preview's list unchanged.
     */
    public final List<String> getActions() {
        return new LinkedList<>(actions);
    }

    public final int getActionCount() {
        return actions.size();
    }

    public final int getIntExtra(String key, int defaultValue) {
        // extras must not be null. A missing or non-numeric key gives defaultValue, and a string
        // "3" is converted to 3: for example, optInt("cols", 2) with no "cols" key returns 2.
        return extras.optInt(key, defaultValue);
    }
}
