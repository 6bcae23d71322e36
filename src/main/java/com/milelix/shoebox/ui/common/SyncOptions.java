/*
 * Fills the inherited spinner adapter's titles and subtitles from the sync_options and
 * sync_options_info string array resources when it is constructed.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;

import com.milelix.shoebox.R;

public final class SyncOptions extends StringSpinnerAdapter {

    public SyncOptions(Context context) {
        super(context);

        String[] titles = context.getResources().getStringArray(R.array.sync_options);
        String[] subtitles = context.getResources().getStringArray(R.array.sync_options_info);

        super.titles = titles;
        super.subtitles = subtitles;
    }

}
