/*
 * Shows the export destination menu: computer, Dropbox, Google Drive and device. Each button opens
 * its own export screen with a slide-left animation and leaves this menu on the back stack.
 * onCreate wires the four buttons and an optional close button, then creates a runnable that
 * refreshes the device button's subtext. onResume reposts that runnable each time the screen comes
 * back. The static start and get methods only delegate to the instance methods and fields.
 */
package com.milelix.shoebox.ui.export;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.net.AppUtils;

import com.milelix.shoebox.R;

public class ExportSelectionScreenActivity extends ShoeboxBaseActivity {
    /**
     * Refreshes the device button's subtext. It is created at the end of onCreate and posted to
     * deviceButtonText from onResume.
     */
    public Runnable refreshTask;

    public TextView deviceButtonText;

    @Override
    public NavTab currentTab() {
        return NavTab.TIMELINE;
    }

    @Override
    public boolean isBottomNavigationBarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_exportselection);

        // Is a custom close button requested?
        Bundle data = getIntent().getExtras();
        // Defaults to false, so with no extras or no customClose key the close button is hidden.
        boolean customClosePath = false;
        if (null != data) {
            customClosePath = data.getBoolean("customClose", false);
        }

        // Apply screen style
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.exportSelectionView));

        // Apply button styles
        TouchFeedback.setFeedbackClickListener(findViewById(R.id.exportComputerButton),
                R.color.button_green_background,
                R.color.touch_feedback_selector,
                new ExportComputerClickListener(this));
        TouchFeedback.setFeedbackClickListener(findViewById(R.id.exportDropboxButton),
                R.color.button_green_background,
                R.color.touch_feedback_selector,
                new ExportDropboxClickListener(this));
        TouchFeedback.setFeedbackClickListener(findViewById(R.id.exportGdriveButton),
                R.color.button_green_background,
                R.color.touch_feedback_selector,
                new ExportGDriveClickListener(this));
        TouchFeedback.setFeedbackClickListener(findViewById(R.id.exportDeviceButton),
                R.color.button_green_background,
                R.color.touch_feedback_selector,
                new ExportDeviceClickListener(this));

        View closeButton = findViewById(R.id.closeButton);
        if (customClosePath) {
            TouchFeedback.setFeedbackClickListener(closeButton,
                    R.color.touch_feedback_dark,
                    R.color.touch_feedback_selector,
                    new ExportCloseClickListener(this));
        } else {
            // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
            closeButton.setVisibility(View.INVISIBLE);
        }

        // Initialize the subtext
        this.deviceButtonText = (TextView) findViewById(R.id.exportDeviceButtonText);
        // Must exist before onResume runs, because onResume removes and posts it without a null
        // check.
        this.refreshTask = new ExportDeviceTextRunnable(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Removing first leaves at most one pending copy of the task queued, even when onResume
        // runs again before an earlier post has run.
        this.deviceButtonText.removeCallbacks(this.refreshTask);
        this.deviceButtonText.post(this.refreshTask);
    }

    public static void startComputerExport(ExportSelectionScreenActivity activity) {
        activity.goToComputerExport();
    }

    /**
     * Each goTo method builds an explicit Intent for one export screen and opens it with the base
     * class's slide-left transition; none of them finishes this menu.
     */
    public final void goToComputerExport() {
        Intent exportComputerActivity = new Intent(this, ExportToComputerScreenActivity.class);

        startActivityWithSlideLeftAnimation(exportComputerActivity);
    }

    public static void startDropboxExport(ExportSelectionScreenActivity activity) {
        activity.goToDropboxExport();
    }

    public final void goToDropboxExport() {
        Intent exportDropboxActivity = new Intent(this, ExportToDropboxScreenActivity.class);

        startActivityWithSlideLeftAnimation(exportDropboxActivity);
    }

    public static void startGDriveExport(ExportSelectionScreenActivity activity) {
        activity.goToGDriveExport();
    }

    public final void goToGDriveExport() {
        Intent exportGDriveActivity = new Intent(this, ExportToGDriveScreenActivity.class);

        startActivityWithSlideLeftAnimation(exportGDriveActivity);
    }

    public static void startDeviceExport(ExportSelectionScreenActivity activity) {
        activity.goToDeviceExport();
    }

    public final void goToDeviceExport() {
        Intent exportDeviceInfoActivity = new Intent(this, ExportToDeviceInfoScreenActivity.class);

        startActivityWithSlideLeftAnimation(exportDeviceInfoActivity);
    }

    /**
     * Gives other classes the subtext view, which is null until onCreate has run.
     */
    public static TextView getDeviceButtonText(ExportSelectionScreenActivity activity) {
        return activity.deviceButtonText;
    }
}
