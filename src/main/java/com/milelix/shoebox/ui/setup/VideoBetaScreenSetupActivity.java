/*
 * Shows the video-backup beta setup step. It fills the info text with the remaining video quota,
 * picking hours or minutes, and reveals a slow-device note on low-memory or older devices; the
 * enable button turns the video beta flag on and closes the screen.
 */
package com.milelix.shoebox.ui.setup;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.TouchFeedback;

public class VideoBetaScreenSetupActivity extends ShoeboxBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_setupscreen_video_beta);
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.videoBetaSetupView));

        TextView videoText = (TextView)findViewById(R.id.videoBackupInfoText);

        String minuteStr;

        // Try to show remaining quota
        UserQuota uq = ShoeboxData.getSubscriptionInfo();
        // Without subscription info loaded, the text uses a fixed 15-minute figure instead of a
        // quota.
        if (null == uq) {
            minuteStr = "15 minutes";

        } else {
            // Have user quota info, in seconds
            long remaining = uq.getRemainingQuota();

            // Try to display remaining quota in best possible units
            long minuteCount = remaining / 60L;
            // Integer division truncates: 5400 seconds gives 1 hour and shows "1 hours", while
            // 1800 seconds gives 0 hours and falls back to "30 minutes".
            long hourCount = remaining / 3600L;

            if (0 < hourCount) {
                minuteStr = hourCount + " hours";

            } else {
                minuteStr = minuteCount + " minutes";
            }
        }

        videoText.setText(getResources().getString(R.string.setupscreen_video_beta_info, minuteStr));

        TextView slowDeviceInfoText = (TextView)findViewById(R.id.videoBackupInfoTextSlowDevice);
        boolean lowMemory = AppUtils.hasLowMemory();
        // Low memory alone marks the device as slow, as does any version up to and including
        // JELLY_BEAN_MR2.
        boolean slowDevice = lowMemory || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2);

        // The note is only ever made visible here, so otherwise it keeps the visibility set in the
        // layout.
        if (slowDevice) {
            slowDeviceInfoText.setVisibility(View.VISIBLE);
        }

        TouchFeedback.setOnClickWithFeedback(findViewById(R.id.enableVideoBackupButton), R.color.button_green_background, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enabling and closing are one action; leaving the screen any other way does not
                // set the flag here.
                AppUtils.setVideoBeta(VideoBetaScreenSetupActivity.this, true);
                finish();
            }
        });
    }
}
