/*
 * Shows the export-to-computer details screen: a titled layout with a back button, a loading view
 * that showContent swaps for the content view, and an info line filled by updateDetailsInfo. The
 * first onResume starts an ExportComputerThread on a new thread and hands it this activity.
 */
package com.milelix.shoebox.ui.export;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.net.AppUtils;

import com.milelix.shoebox.R;

public class ExportToComputerScreenActivity extends ShoeboxBaseActivity {
    /**
     * Set on the first onResume, so returning to the screen does not start a second worker thread.
     */
    public boolean started;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_exportdetails);

        // Apply screen style
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.exportDetailsView));

        // Update title
        TextView title = (TextView) findViewById(R.id.exportDetailsTitle);
        title.setText(R.string.exportdetailsscreen_computer_title);

        // Apply button style
        TouchFeedback.setFeedbackClickListener(findViewById(R.id.backButton),
                R.color.touch_feedback_dark,
                R.color.touch_feedback_selector,
                new ExportBackClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!this.started) {
            this.started = true;

            // Start the background worker
            Thread thread = new Thread(new ExportComputerThread(this, this));
            thread.start();
        }
    }

    public static void updateDetailsInfo(ExportToComputerScreenActivity activity,
                                         boolean charging,
                                         boolean wifiConnected) {

        TextView info = (TextView) activity.findViewById(R.id.exportDetailsInfo);
        // Posting to the view runs the text update on the UI thread, so this can be called from
        // the worker thread. The runnable takes wifiConnected before charging, the reverse of this
        // method's parameter order.
        info.post(new ExportComputerInfoRunnable(activity, wifiConnected, charging, info));
    }

    /**
     * Changes view visibility directly, so it has to run on the UI thread.
     */
    public static void showContent(ExportToComputerScreenActivity activity) {
        View loadingView = activity.findViewById(R.id.loadingView);
        View contentView = activity.findViewById(R.id.contentView);

        loadingView.setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.VISIBLE);
    }
}
