/*
 * Shows how the export ended on the status screen. A completed export fills the wheel, names the
 * export directory and shows the note about deleted items; any other state takes its title and
 * text from the activity's message for that state and hides the note. Both paths make the action
 * button visible with the label Close.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.sync.upload.UploadManager;
import com.milelix.shoebox.ui.common.RadialProgressView;

/**
 * Shows how the export ended, with a button that closes the screen.
 */
public final class ExportStatusStateRunnable implements Runnable {
    private final ExportToDeviceStatusScreenActivity activity;
    private final UploadManager.UPLOAD_STATE state;

    public ExportStatusStateRunnable(ExportToDeviceStatusScreenActivity activity, UploadManager.UPLOAD_STATE state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {
        TextView title = ExportToDeviceStatusScreenActivity.getTitleText(activity);
        TextView subtitle = ExportToDeviceStatusScreenActivity.getSubtitleText(activity);
        TextView deleteInfo = ExportToDeviceStatusScreenActivity.getDeleteInfoText(activity);

        if (state == UploadManager.UPLOAD_STATE.EXPORT_COMPLETE) {
            RadialProgressView wheel = ExportToDeviceStatusScreenActivity.getProgressWheel(activity);
            // Sets the value to the wheel's own maximum, so the wheel reads full whatever total
            // the last progress update set.
            wheel.setCurrentValue(wheel.getMaximumValue());
            title.setText("Export Complete");
            subtitle.setText("Your photos and videos are in " + UploadManager.getExportDirectory().getPath());
            deleteInfo.setText("The exported copies stay on this device if you delete them from your library.");
            deleteInfo.setVisibility(View.VISIBLE);
        } else {
            // The message is a title and a text, separated by a blank line.
            String[] message = ExportToDeviceStatusScreenActivity.stateMessageFor(activity, state).split("\n\n", 2);
            title.setText(message[0]);
            // Example: "Export failed\n\nNo space left" gives the title Export failed and the
            // subtitle No space left; a message without a blank line leaves the subtitle empty.
            subtitle.setText(message.length > 1 ? message[1].trim() : "");
            deleteInfo.setVisibility(View.GONE);
        }

        ExportToDeviceStatusScreenActivity.getActionButtonText(activity).setText("Close");
        ExportToDeviceStatusScreenActivity.getActionButton(activity).setVisibility(View.VISIBLE);
    }
}
