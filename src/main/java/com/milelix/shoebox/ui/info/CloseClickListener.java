/*
 * Click handler that finishes the info screen, returning to the activity beneath it.
 */
package com.milelix.shoebox.ui.info;

import android.view.View;

public final class CloseClickListener implements View.OnClickListener {
    private final InfoScreenActivity activity;

    public CloseClickListener(InfoScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
