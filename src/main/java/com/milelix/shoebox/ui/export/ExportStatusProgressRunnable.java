/*
 * Applies one progress update to the status screen: the wheel's maximum becomes the export total
 * and its value the items saved overall, the title counts the current item, and the subtitle
 * splits the saved items into new ones and ones already present. The action button is hidden while
 * progress is shown.
 */
package com.milelix.shoebox.ui.export;

import android.view.View;

import com.milelix.shoebox.ui.common.RadialProgressView;

/**
 * Shows the export progress: the wheel fills with the items saved on the device.
 */
public final class ExportStatusProgressRunnable implements Runnable {
    private final ExportToDeviceStatusScreenActivity activity;
    private final int savedTotal;
    private final int exportTotal;
    private final int currentIndex;
    private final int savedNow;

    public ExportStatusProgressRunnable(ExportToDeviceStatusScreenActivity activity, int savedTotal,
                                        int exportTotal, int currentIndex, int savedNow) {
        this.activity = activity;
        this.savedTotal = savedTotal;
        this.exportTotal = exportTotal;
        this.currentIndex = currentIndex;
        this.savedNow = savedNow;
    }

    @Override
    public void run() {
        RadialProgressView wheel = ExportToDeviceStatusScreenActivity.getProgressWheel(activity);
        wheel.setMaxValue(exportTotal);
        wheel.setCurrentValue(savedTotal);

        ExportToDeviceStatusScreenActivity.getTitleText(activity).setText(
                "Exporting " + currentIndex + " of " + exportTotal);
        // Example: savedTotal 40 and savedNow 25 read as 25 saved now and 15 already on this
        // device.
        ExportToDeviceStatusScreenActivity.getSubtitleText(activity).setText(
                savedNow + " saved now, " + (savedTotal - savedNow) + " were already on this device");
        ExportToDeviceStatusScreenActivity.getActionButton(activity).setVisibility(View.GONE);
    }
}
