/*
 * Entry screen for intents sent from Facebook Messenger. onCreate finishes with RESULT_CANCELED
 * unless the intent carries the Messenger platform category, records whether the action is
 * ACTION_PICK, clears saved photo selections, then opens the home screen when an account exists
 * and sync is running. Otherwise it shows a non-cancelable dialog that leads to setup or just
 * finishes. The pick flag drives the two Messenger request overrides, and the other overrides mark
 * this as a select-photo screen that is neither single nor multi select.
 */
package com.milelix.shoebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.login.LaunchScreenActivity;
import com.milelix.shoebox.ui.setup.GetStartedScreenSetupActivity;

import java.util.Set;

/**
 * Handles intents coming from Facebook Messenger.
 */
public class ShoeboxFbMessengerActivity extends ShoeboxBaseActivity {
    private boolean pickRequest;

    @Override
    protected boolean isFacebookMessengerPickRequest() {
        // pickRequest stays false until onCreate reads the action, so before then this screen
        // reports an open request.
        return pickRequest;
    }

    @Override
    protected boolean isFacebookMessengerOpenRequest() {
        // Pick and open are exclusive: exactly one of the two overrides returns true at any time.
        return !pickRequest;
    }

    @Override
    protected boolean isSelectPhotoScreen() {
        return true;
    }

    @Override
    public boolean isSelectSinglePhotoRequest() { return false; }

    @Override
    public boolean isSelectMultiPhotoRequest() { return false; }

    @Override
    protected boolean useCustomFinishTransition() { return false; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_splashscreen);

        Intent i = getIntent();
        if (i == null) return;

        Set<String> categories = i.getCategories();
        // A null category set is treated the same as one without the Messenger category, and both
        // cancel.
        if (categories == null || !categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
            // only intents from Messenger are handled here
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        }

        // ACTION_PICK means a reply into an existing thread; any other action, including a null
        // one, is treated as compose.
        pickRequest = Intent.ACTION_PICK.equals(i.getAction());

        AppUtils.cleanOldImages(this);

        // clear any previous state
        ShoeboxData.setSelectedPhotoKey(null);
        // Both single and multi selections are reset so a stale choice from an earlier session is
        // not sent back to Messenger.
        ShoeboxData.setSelectedPhotoKeys(null);

        if (ShoeboxSyncService.hasAccount(this) && ShoeboxSyncService.isSyncRunning(this)) {
            // Analytics label is "reply" for a pick request and "compose" otherwise.
            sendAnalyticsEvent("Lifecycle", "Launched via Messenger", pickRequest ? "reply" : "compose");
            startActivity(new Intent(this, HomeScreenActivity.class));
            return;
        }

        // ask the user to set up the app first
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(R.string.setup_dialog_title)
            .setMessage(R.string.setup_dialog_message)
            .setCancelable(false)
            .setPositiveButton(R.string.setup_dialog_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent fallback = new Intent(ShoeboxFbMessengerActivity.this, LaunchScreenActivity.class);
                    // The dialog only shows when there is no account or sync is not running; with
                    // an account but sync stopped the user goes to setup, with no account to the
                    // launch screen.
                    Intent i = (ShoeboxSyncService.hasAccount(ShoeboxFbMessengerActivity.this))
                            ? new Intent(ShoeboxFbMessengerActivity.this, GetStartedScreenSetupActivity.class)
                            : fallback;
                    startActivity(i);
                    finish();
                }
            })
            .setNegativeButton(R.string.setup_dialog_decline, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
        final AlertDialog dialog = builder.create();
        // Returning true consumes every key; Back dismisses the dialog and finishes, while other
        // keys do nothing, which keeps the dialog modal alongside setCancelable(false).
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                }
                return true;
            }
        });
        dialog.show();
    }

}
