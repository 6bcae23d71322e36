/*
 * Serves pick and get-content requests from other apps. onCreate cancels any other action, then
 * clears old images and the shared selected-photo state. With an account and running sync it
 * forwards to the home screen with a flag for single or multiple selection. Otherwise it shows a
 * setup dialog, whose buttons and the back key decide whether setup starts or the activity simply
 * finishes. The overrides mark this as a photo-selection screen with the default finish
 * transition, and multiSelect sets the selection mode.
 */
package com.milelix.shoebox;

import android.app.Activity;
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

import java.util.List;

/**
 * Entry point for PICK and GET_CONTENT requests from other applications; hands the photo
 * selection over to the home screen, or offers setup if sync isn't ready.
 */
public class ShoeboxSelectPhotoActivity extends ShoeboxBaseActivity {

    /**
     * Read by both selection-mode overrides, so they always give opposite answers; it starts
     * false, meaning single selection.
     */
    private boolean multiSelect = false;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Intent intent = getIntent();

        // With no intent there is nothing to serve, so onCreate returns without setting a result
        // or finishing.
        if ( intent == null )
            return;

        String action = intent.getAction();

        if ( !Intent.ACTION_PICK.equalsIgnoreCase( action ) &&
                !Intent.ACTION_GET_CONTENT.equalsIgnoreCase( action )) {
            // Any other action gets a cancelled result at once, so the caller isn't left waiting.
            setResult(Activity.RESULT_CANCELED, null );
            finish();
            return;
        }

        AppUtils.cleanOldImages( this );
        // clear the current selection state
        ShoeboxData.setSelectedPhotoKey(( String )null );
        ShoeboxData.setSelectedPhotoKeys(( List )null );

        if ( ShoeboxSyncService.hasAccount( this ) && ShoeboxSyncService.isSyncRunning( this )) {
            Intent i = new Intent( this, HomeScreenActivity.class );
            // The home screen receives exactly one of the two flags, selectMultiPhoto or
            // selectPhoto, matching the request mode.
            if ( isSelectMultiPhotoRequest() ) {
                i.putExtra("selectMultiPhoto", true );
            } else {
                i.putExtra("selectPhoto", true);
            }
            startActivity( i );
            return;
        }

        // Sync isn't set up yet; ask the user whether to start setup.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog isn't cancelable, neither an outside touch nor back cancels it by
        // default; the key listener below handles back instead.
        builder
                .setTitle(R.string.setup_dialog_title)
                .setMessage(R.string.setup_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.setup_dialog_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent( ShoeboxSelectPhotoActivity.this, LaunchScreenActivity.class );
                        // With an account already present only sync is missing, so accepting goes
                        // to setup; without one it goes to the launch screen.
                        if ( ShoeboxSyncService.hasAccount( ShoeboxSelectPhotoActivity.this )) {
                            i = new Intent( ShoeboxSelectPhotoActivity.this, GetStartedScreenSetupActivity.class);
                        }
                        startActivity(i);
                        finish();
                    }
                })
                .setNegativeButton(R.string.setup_dialog_decline,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        ShoeboxSelectPhotoActivity.this.finish();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int key, KeyEvent event) {

                if ( key == KeyEvent.KEYCODE_BACK ) {
                    dialog.dismiss();
                    ShoeboxSelectPhotoActivity.this.finish();
                }
                // Returning true consumes every key, not only back, so no other key reaches the
                // dialog.
                return true;
            }
        });
        dialog.show();

    }
    @Override
    public boolean isSelectSinglePhotoRequest() {
        // Is selecting a single photo only, defaults to single
        return !multiSelect;
    }
    @Override
    public boolean isSelectMultiPhotoRequest() {
        // Whether multi-selection results are expected
        return multiSelect;
    }
    @Override
    protected boolean isSelectPhotoScreen() {
        return true;
    }

    @Override
    protected boolean useCustomFinishTransition() {
        return false;
    }
}
