/*
 * Supplies the rows of a drawer list from parallel arrays indexed by position. titles gives the
 * count and the item, values gives the item id, and icons or activeIcons gives the leading
 * drawable. Each row is a single text view built in code and reused through convertView.
 * selectedIndex is read on every bind, so the list must be redrawn after it changes for the active
 * icon to move.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Rows of the navigation drawer: a title with its icon; the row at selectedIndex shows its
 * active icon.
 */
public class NavigationDrawerAdapter extends BaseAdapter {

    /**
     * -1 matches no position, so every row shows its plain icon.
     */
    public int selectedIndex = -1;

    private final Context context;
    private final String[] titles;
    private final Drawable[] icons;
    private final Drawable[] activeIcons;
    private final int[] values;

    public NavigationDrawerAdapter(Context context, String[] titles, Drawable[] icons,
                                   Drawable[] activeIcons, int[] values) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
        this.activeIcons = activeIcons;
        this.values = values;
    }

    @Override
    public int getCount() {
        // titles sets the row count, so icons, activeIcons and values must be at least as long for
        // every row to bind.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return values[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomTextView row = (CustomTextView) convertView;
        if (row == null) {
            // This is 48 dp in pixels. At density 2.0 it is 96 px, which gives 32 px side padding
            // and a 32 px icon gap below.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics());
            row = new CustomTextView(context);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(height / 3, 0, height / 3, 0);
            row.setCompoundDrawablePadding(height / 3);
        }

        // The choice between the two icons is made on every bind, so a recycled row never keeps
        // the previous row's icon.
        Drawable icon = position == selectedIndex ? activeIcons[position] : icons[position];
        row.setText(titles[position]);
        row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        return row;
    }
}
