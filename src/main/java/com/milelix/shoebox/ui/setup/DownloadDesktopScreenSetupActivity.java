/*
 * Waits for the user's desktop app to be linked, which is detected when the user quota reports
 * syncEnabled. Each resume may start a polling round in which every poll asks DataManager to
 * refresh user info and sets a 30 s timeout. onUserInfoUpdate cancels that timeout and, while the
 * desktop is not connected, schedules the next poll after 10 s. After 30 polls an error dialog
 * appears whose Close button resets the count and starts again. Once connected, it shows the
 * status, tracks completion and finishes after 590 ms.
 */
package com.milelix.shoebox.ui.setup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppUtils;

public class DownloadDesktopScreenSetupActivity extends ShoeboxBaseActivity {

    // Shoebox API
    private DataManager shoeboxClient;
    private View statusView;

    /**
     * Set in onDestroy so that polls and error dialogs stop once the activity is gone.
     */
    private boolean destroyed;

    /**
     * Polls made in the current round, from 0 to 30; only a value of 0 lets maybeStartPolling
     * begin a new round.
     */
    private int pollCount;
    private boolean polling;
    /**
     * Fires when no user-info update arrives within 30 s of a poll; it cancels any pending retry
     * so that only one next poll runs.
     */
    private Runnable timeoutRunnable;
    private Runnable retryRunnable;

    private static boolean isDesktopConnected(UserQuota subInfo) {
        return (subInfo != null && subInfo.syncEnabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_setupscreen_download_desktop);

        AppUtils.applyStatusBarPadding(this, findViewById(R.id.downloadDesktopSetupView));

        statusView = findViewById(R.id.connectDesktopStatus);

        shoeboxClient = DataManager.getInstance(this);
        shoeboxClient.addListener(this);

        TextView subtitle = (TextView)findViewById(R.id.downlodDesktopSubtitle);
        subtitle.setText(Html.fromHtml(AppUtils.getStringRes(this, R.string.setupscreen_download_desktop_subtitle)) );

        // With no cached subscription info, a refresh is requested so that the status can update;
        // because polling is false, onUserInfoUpdate ignores this reply for polling.
        if (ShoeboxData.getSubscriptionInfo() == null) {
            shoeboxClient.refreshUserInfo(false);
        }

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                statusView.removeCallbacks(retryRunnable);
                pollForDesktop();
            }
        };

        retryRunnable = new Runnable() {
            @Override
            public void run() {
                pollForDesktop();
            }
        };

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadDesktopScreenSetupActivity.this.finish();
            }
        });

        updateStatus();
    }

    @Override
    public void onUserInfoUpdate(UserQuota subInfo) {
        super.onUserInfoUpdate(subInfo);
        // Updates that arrive outside a polling round are ignored.
        if (!polling) {
            return;
        }

        statusView.removeCallbacks(timeoutRunnable);
        if (!isDesktopConnected(subInfo)) {
            // The 30th poll still saw no desktop, so the round ends with the error dialog; with
            // quick replies and 10 s retries this takes roughly five minutes.
            if (pollCount == 30) {
                polling = false;
                showDetectionError();
                return;
            }

            if (!destroyed) {
                statusView.removeCallbacks(retryRunnable);
                // The retry is rescheduled only while the activity is alive, and removing it first
                // keeps a single pending retry.
                statusView.postDelayed(retryRunnable, 10 * 1000L);
            }
            return;
        }

        // Connected: stopping the poll here also keeps later updates from rescheduling anything.
        polling = false;
        updateStatus();

        statusView.postDelayed(new Runnable() {
            @Override
            public void run() {
                shoeboxClient.trackEvent("onboarding:desktop:complete:android");
                sendAnalyticsEvent("Onboarding", "onboarding:desktop:complete:android", null);
                DownloadDesktopScreenSetupActivity.this.finish();
            }
        }, 590);
    }

    @Override
    public void onResume() {
        super.onResume();
        maybeStartPolling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        destroyed = true;
        if (shoeboxClient != null) {
            shoeboxClient.removeListener(this);
        }
    }

    private void updateStatus() {
        DownloadDesktopScreenSetupActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int visibility = View.VISIBLE;
                String statusText = AppUtils.getStringRes(DownloadDesktopScreenSetupActivity.this, R.string.setupscreen_download_desktop_status_text);

                if (isDesktopConnected(ShoeboxData.getSubscriptionInfo())) {
                    visibility = View.GONE;
                    statusText = "Computer Connected";
                }
                ((TextView)statusView.findViewById(R.id.connectDesktopStatusText)).setText(statusText);
                statusView.findViewById(R.id.connectDesktopProgress).setVisibility(visibility);
            }
        });
    }

    private void showDetectionError() {
        if (destroyed) {
            return; // Destroyed already
        }
        DownloadDesktopScreenSetupActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dialog
                String errMsg = "Shoebox could not detect your computer.";
                errMsg += "\n\n";
                errMsg += "Follow these steps to try again:";
                errMsg += "\n\n";
                errMsg += "1. Open photovault.example/download on your computer to install.";
                errMsg += "\n\n";
                errMsg += "2. Sign into your Shoebox account.";
                errMsg += "\n\n";
                errMsg += "3. Start backing up your computer photos.";

                AppUtils.showAlertDialog(DownloadDesktopScreenSetupActivity.this, "Error", errMsg, "Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting the count to 0 is what lets maybeStartPolling begin a new
                        // round of up to 30 polls.
                        pollCount = 0;
                        maybeStartPolling();
                    }
                }, null, null).show();
            }
        });
    }

    /**
     * No new round starts while one is running or after a round has ended in success, since
     * pollCount then stays above 0.
     */
    private void maybeStartPolling() {
        if (polling) {
            return;
        }

        if (pollCount == 0) {
            pollForDesktop();
        }
    }

    private void pollForDesktop() {
        if (destroyed) {
            return; // Destroyed already
        }

        // Reached either directly or from timeoutRunnable; the check stops at 30 polls and shows
        // the error dialog when no reply comes for the last one.
        if (pollCount < 30) {
            pollCount++;
            polling = true;
            shoeboxClient.refreshUserInfo(true);
            statusView.removeCallbacks(timeoutRunnable);
            statusView.postDelayed(timeoutRunnable, 30 * 1000L);
            return;
        }

        polling = false;
        showDetectionError();
    }
}
