package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;

/**
 * List view that shows the entries of the navigation drawer
 */
public class NavigationDrawerListView extends ListView {

    // ====================================================================================
    // PUBLIC DATA MEMBERS
    // ====================================================================================

    public int[] drawerValues;
    public NavigationDrawerAdapter adapter;

    // ====================================================================================
    // PRIVATE DATA MEMBERS
    // ====================================================================================

    private String[] drawerTitles;
    private Drawable[] drawerIcons;
    private Drawable[] drawerActiveIcons;

    // ====================================================================================
    // CONSTRUCTOR METHODS
    // ====================================================================================

    public NavigationDrawerListView(Context context) {
        // Every constructor builds the adapter, so adapter is never null once construction
        // returns.
        super(context);
        loadDrawerResources();
    }

    public NavigationDrawerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDrawerResources();
    }

    public NavigationDrawerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDrawerResources();
    }

    /**
     * Sets the selection index in the list view
     * @param index Position of the navigation drawer entry to be selected
     */
    public void setSelectedIndex(int index) {

        // The selection lives on the adapter, and notifyDataSetChanged makes the rows redraw with
        // their active or inactive icons.
        adapter.selectedIndex = index;
        adapter.notifyDataSetChanged();

    }

    // ====================================================================================
    // IMPLEMENTATION FUNCTIONS
    // ====================================================================================

    public final boolean shouldShowVideo() {
        // Tablets always get the video entry; other devices get it only when video is supported.
        return (AppUtils.isTablet(getContext()) ||
                VideoUtils.isJellyBeanMr2OrLater());
    }

    /**
     * Loads the drawer entries, their values and icons, with or without the video entry
     */
    public final void loadDrawerResources() {

        final Context context = getContext();
        final Resources resources = context.getResources();
        final boolean shouldShowVideo = shouldShowVideo();

        // Load the resources for text entries and their values
        drawerTitles = resources.getStringArray(
                shouldShowVideo ? R.array.navigation_drawer_entries
                        : R.array.navigation_drawer_entries_no_video);

        // Values are public and index-aligned with the titles, so a list position maps straight to
        // its value.
        drawerValues = resources.getIntArray(
                shouldShowVideo ? R.array.navigation_drawer_values
                        : R.array.navigation_drawer_values_no_video);

        // Create an icon array for Navigation Drawer
        // Depending on video support create icon array accordingly
        TypedArray typedArray = resources.obtainTypedArray(
                        shouldShowVideo ? R.array.navigation_drawer_icons
                                : R.array.navigation_drawer_icons_no_video);

        drawerIcons = new Drawable[typedArray.length()];

        for (int index = 0; index < drawerIcons.length; index++) {
            drawerIcons[index] = typedArray.getDrawable(index);
        }

        // Create an icon array for Navigation Drawer Active Items
        // Depending on video support create an array accordingly
        typedArray.recycle();
        // The first TypedArray is recycled before the variable is reused, so each one is released
        // exactly once.
        typedArray = resources.obtainTypedArray(
                shouldShowVideo ? R.array.navigation_drawer_icons_active
                        : R.array.navigation_drawer_icons_active_no_video);

        drawerActiveIcons = new Drawable[typedArray.length()];

        // The loop runs to the plain-icon count, so the active-icon array needs at least that many
        // entries.
        for (int index = 0; index < drawerIcons.length; index++) {
            drawerActiveIcons[index] = typedArray.getDrawable(index);
        }

        // Recycle the stuff
        typedArray.recycle();

        // Create an adapter to show in list view
        adapter = new NavigationDrawerAdapter(context, drawerTitles, drawerIcons,
                drawerActiveIcons, drawerValues);

        // Set the adapter to the list view
        super.setAdapter(adapter);

        // Below API 11 the selector is transparent, so the active icon is the only mark of the
        // selected row.
        if (Build.VERSION.SDK_INT < 11) {
            // Pre-Honeycomb devices get a transparent selector
            super.setSelector(R.color.transparent);
        }

    }

}
