/*
 * Checks the setup step that connects Facebook when the Facebook login is cancelled. The button
 * must start the Facebook SDK's FacebookActivity. The test hands a cancelled result back to the
 * screen and then expects an error dialog, an unchanged button label, no further activity started
 * and the screen still open.
 */
package com.milelix.shoebox.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.facebook.FacebookActivity;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connecting Facebook in setup when the Facebook login is cancelled: an error, no connection, no next step. */
@RunWith(AppTestRunner.class)
public class ConnectFacebookScreenSetupActivityTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();

    @Test
    public void cancelledLoginShowsErrorAndDoesNotConnect() throws Exception {
        AppHost.bindable(ShoeboxSyncService.class);
        PhotoAccount.signUp();
        Activity screen = Robolectric.buildActivity(ConnectFacebookScreenSetupActivity.class).setup().get();
        screen.findViewById(R.id.connectFacebookBtn).performClick();
        // Runs the work posted by the click so the login activity has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

        // A cancelled result with no data, as backing out of the login gives.
        shadowOf(screen).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error shown", alert);
        // The title is compared as a literal string, while the message is checked only by its
        // ending.
        assertEquals("Facebook Error", shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().endsWith("keep your Facebook photos safely backed up."));
        // The label still reads as the default connect text, so the screen did not switch to a
        // connected state.
        assertEquals(screen.getString(R.string.setupscreen_connect_facebook_button_text),
                ((TextView) screen.findViewById(R.id.connectFacebookBtnText)).getText().toString());
        // getNextStartedActivity removes the intent it returns, so after the FacebookActivity
        // intent was taken above, null here means nothing new started after the cancel.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
