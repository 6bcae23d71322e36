/*
 * Runs the setup step where the user picks a sync option from a spinner and starts syncing. A
 * click on the start button saves the chosen mode, then checks connectivity, then a configured
 * Wi-Fi network for choices 0 and 2, then battery level, in that order. Each check shows an alert
 * dialog, and each accept path ends in allowUpload. allowUpload needs storage permission; if it is
 * missing, allowUpload requests it with code 172, and onRequestPermissionsResult resumes with the
 * choice kept in pendingChoice. Once permission is held, it sends an analytics event, binds the
 * sync service, opens the congrats screen and finishes, and onDestroy later unbinds that
 * connection.
 */
package com.milelix.shoebox.ui.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.PermissionHelper;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.common.SyncOptions;
import com.milelix.shoebox.ui.common.TouchFeedback;

public class GetStartedScreenSetupActivity extends ShoeboxBaseActivity {
    /**
     * Set by allowUpload from ShoeboxSyncService.bindIfAccountSet; onDestroy unbinds it only when
     * non-null and then clears it, so it is not unbound twice from here.
     */
    private ServiceConnection serviceConnection;
    /**
     * Number of denied storage-permission results so far. While zero, allowUpload asks the system
     * again; once non-zero, it shows the settings dialog instead whenever no rationale should be
     * shown.
     */
    private int permissionRetries;
    /**
     * Choice passed to the last allowUpload call, kept so that a later grant in
     * onRequestPermissionsResult can resume with the same value.
     */
    private int pendingChoice;
    /**
     * Besides taking clicks, this is the view whose post calls queue permission work to run after
     * the current callback returns.
     */
    private View startButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Devices at or above JELLY_BEAN_MR2 get the main layout and older ones the compat
        // variant, which must define the same view ids looked up below.
        setContentView(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
        ? R.layout.view_setupscreen_get_started
        : R.layout.compat_view_setupscreen_get_started);
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.getStartedSetupView));

        final Spinner spinner = (Spinner) findViewById(R.id.celluarSpinner);
        startButton = findViewById(R.id.startSyncButton);

        SyncOptions syncOptions = new SyncOptions(this);
        spinner.setAdapter(syncOptions);

        // Preselects position 0 when a Wi-Fi network is configured and position 1 otherwise, the
        // one choice that never triggers the Wi-Fi dialog on click.
        if (AppUtils.hasConfiguredWifi(GetStartedScreenSetupActivity.this)) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(1);
        }

        TouchFeedback.setOnClickWithFeedback(startButton, R.color.button_green_background, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selection;

                // Passes positions 0 to 2 through unchanged; any other position, such as -1 when
                // nothing is selected, falls back to 0.
                switch (spinner.getSelectedItemPosition()) {
                    case 0: {
                        selection = 0;
                        break;
                    }

                    case 1: {
                        selection = 1;
                        break;
                    }

                    case 2: {
                        selection = 2;
                        break;
                    }

                    default: {
                        selection = 0;
                        break;
                    }
                }

                boolean isOnWiFiCellularOption = 0 == selection;
                boolean isOnNetworkOption = 2 == selection;

                // A final copy so the dialog listeners below can capture it; each of them passes
                // this original choice to allowUpload.
                final int finalSelection = selection;
                // The mode is stored before any check, so it persists even if a dialog below ends
                // the flow without uploading.
                AppUtils.setSyncMode(GetStartedScreenSetupActivity.this, selection);

                final GetStartedScreenSetupActivity activity = GetStartedScreenSetupActivity.this;

                // Offline: the only button just closes the dialog and leaves the user on this
                // screen to try again.
                if (!AppUtils.isOnline(activity))
                {
                    final String title = AppUtils.getStringRes(activity, R.string.permission_no_connection_title);
                    final String text = AppUtils.getStringRes(activity, R.string.permission_no_connection_text);
                    final String positive = AppUtils.getStringRes(activity, R.string.permission_no_connection_accept);

                    AppUtils.showAlertDialog(activity, title, text, positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }, null, null).show();
                }
                else if ((isOnWiFiCellularOption || isOnNetworkOption) && !AppUtils.hasConfiguredWifi(GetStartedScreenSetupActivity.this))
                {
                    // Reached for choices 0 and 2 when no Wi-Fi is configured. Accepting switches
                    // to network sync mode and continues to the battery check; declining opens the
                    // system Wi-Fi settings without uploading.
                    final String title = AppUtils.getStringRes(activity, R.string.permission_no_wifi_configured_title);
                    final String text = AppUtils.getStringRes(activity, R.string.permission_no_wifi_configured_text);
                    final String positive = AppUtils.getStringRes(activity, R.string.permission_no_wifi_configured_accept);
                    final String negative = AppUtils.getStringRes(activity, R.string.permission_no_wifi_configured_decline);

                    AppUtils.showAlertDialog(activity, title, text, positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Replaces the mode saved above, yet allowUpload still receives
                            // finalSelection, so the analytics event carries the original choice.
                            AppUtils.setSyncModeNetwork(activity);

                            // The outer battery branch is not reached on this path, so the same
                            // check is repeated here; the Wi-Fi dialog is cancelled before the
                            // battery dialog appears.
                            if (AppUtils.isBatteryLow(activity)){
                                dialog.cancel();

                                final String title = AppUtils.getStringRes(activity, R.string.permission_battery_title);
                                final String text = AppUtils.getStringRes(activity, R.string.permission_battery_text);
                                final String positive = AppUtils.getStringRes(activity, R.string.permission_battery_accept);
                                final String negative = AppUtils.getStringRes(activity, R.string.permission_battery_decline);

                                AppUtils.showAlertDialog(activity, title, text, positive, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Records that the user accepted syncing on low
                                                // battery, then proceeds.
                                                AppUtils.setBatteryOverride(activity, true);
                                                allowUpload(finalSelection);
                                            }
                                        }, negative,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                // Declining on low battery closes the whole setup
                                                // screen rather than returning to the spinner.
                                                activity.finish();
                                            }
                                        }).show();
                            }
                            else {
                                allowUpload(finalSelection);
                            }
                        }
                    }, negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            activity.startActivity(settingsIntent);
                        }
                    }).show();
                }
                else if (AppUtils.isBatteryLow(activity)) {
                    // Online and past the Wi-Fi condition, but the battery is low: accepting sets
                    // the battery override and uploads, and declining finishes the activity.
                    final String title = AppUtils.getStringRes(activity, R.string.permission_battery_title);
                    final String text = AppUtils.getStringRes(activity, R.string.permission_battery_text);
                    final String positive = AppUtils.getStringRes(activity,R.string.permission_battery_accept);
                    final String negative = AppUtils.getStringRes(activity,R.string.permission_battery_decline);

                    AppUtils.showAlertDialog(activity, title, text, positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.setBatteryOverride(activity, true);
                                    allowUpload(finalSelection);
                                }
                            }, negative, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    activity.finish();
                                }
                            }).show();
                }
                else{
                    // Every check passed, so no dialog is shown.
                    allowUpload(finalSelection);
                }
            }
        });
    }

    @Override
    public boolean useCustomFinishTransition() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // serviceConnection is only assigned on the permitted path of allowUpload, so a screen
        // closed before that skips unbinding.
        if (null != serviceConnection) {
            unbindService(serviceConnection);

            serviceConnection = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 172 is the request code allowUpload passes to requestStoragePermissions; other codes
            // go to the base class.
            case 172:
                boolean shouldRetry = false;

                // A single denial is enough to retry. grantResults is read at each permissions
                // index, so the two arrays must line up. An empty permissions array leaves
                // shouldRetry false and goes to allowUpload, which checks the permission again
                // itself.
                for (int i = 0; i < permissions.length; i++) {
                    int result = grantResults[i];
                    if (result == PackageManager.PERMISSION_DENIED) {
                        shouldRetry = true;
                        break;
                    }
                }

                if (!shouldRetry) {
                    // Got permission, upload
                    allowUpload(pendingChoice);
                } else {
                    // Did not get permission, retry
                    ++permissionRetries;

                    // Try again (show modal)
                    startButton.post(new Runnable() {
                        @Override
                        public void run() {
                            // permissionRetries was incremented before this dialog, so any later
                            // allowUpload call sees a non-zero count and may open the settings
                            // dialog instead of asking again.
                            PermissionHelper.showPermissionRequiredDialog(GetStartedScreenSetupActivity.this);
                        }
                    });
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called from every accepting dialog and from a permission grant. It either requests storage
     * permission and returns, or completes the setup step.
     */
    final void allowUpload(int choice) {
        // Check permission
        final Activity activity = this;
        // Saved before the permission check so onRequestPermissionsResult can call back with the
        // same choice.
        pendingChoice = choice;

        if (!PermissionHelper.hasStoragePermissions(activity)) {
            // Needs permission. Try to request permission

            startButton.post(new Runnable() {
            @Override
            public void run() {

                    // After a refusal without rationale, only the system settings can grant it
                    if ((0 != permissionRetries) && !PermissionHelper.shouldShowPermissionRationale(activity)) {
                        // Try to open Settings
                        PermissionHelper.showOpenSettingsDialog(activity);
                    } else {
                        // Try to request permissions
                        PermissionHelper.requestStoragePermissions(activity, 172);
                    }
                }
            });

            // Returns without binding or navigating; setup completes only on a later call made
            // once permission is held.
            return;
        }

        // If we have permissions, continue

        super.sendAnalyticsEvent("Lifecycle", "Allow Upload", "Allow Upload", choice);

        // Stored so onDestroy can unbind it; the binding ends there, which the finish() below
        // leads to.
        serviceConnection = ShoeboxSyncService.bindIfAccountSet(this);

        Intent newActivity = new Intent(this, CongratsScreenSetupActivity.class);
        startActivityWithSlideLeftAnimation(newActivity);
        // Finishing after starting the congrats screen removes this step from the back stack.
        finish();
    }
}
