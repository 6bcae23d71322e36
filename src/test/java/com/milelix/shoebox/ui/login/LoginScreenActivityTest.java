/*
 * Drives the sign-in form against an account that is created on the local server before each test.
 * The right password leads on to the setup screen and stores the account. A wrong password shows
 * an error dialog and leaves the user on the form. signIn builds the activity, fills both fields
 * and taps sign-in without waiting, so each test then waits for its own outcome.
 */
package com.milelix.shoebox.ui.login;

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
import android.widget.EditText;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.setup.GetStartedScreenSetupActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in with an account that exists on the server. */
@RunWith(AppTestRunner.class)
public class LoginScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Before
    public void startServer() throws Exception {
        AppHost.bindable(ShoeboxSyncService.class);
        assertTrue(new ShoeboxApiClient(RuntimeEnvironment.getApplication())
                .createAccount("Bob", "bob@example.com", "pass123", "ANDROID", null));
    }

    /**
     * Builds a fresh login activity through its full lifecycle, types the email of the account
     * made in startServer and the given password, and taps sign-in. It returns at once, so the
     * result has not arrived yet.
     */
    private Activity signIn(String password) {
        Activity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userEmail)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.userPassword)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
        return login;
    }

    @Test
    public void signInOpensSetup() throws Exception {
        Activity login = signIn("pass123");
        Intent next = AppHost.awaitStarted(login);
        // A null intent means no screen started, and the message then carries the screen's text to
        // show what the form displayed instead.
        assertNotNull("no next screen after sign-in: " + AppHost.screenText(login), next);
        assertEquals(GetStartedScreenSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ShoeboxSyncService.hasAccount(login));
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        Activity login = signIn("wrong");
        AlertDialog alert = null;
        // Polls up to 200 rounds: it runs the main looper, checks for the latest dialog, and
        // sleeps 50 ms only while none is shown. That gives about 10 s at most.
        for (int i = 0; i < 200 && alert == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            alert = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(alert == null ? 50 : 0);
        }
        assertNotNull("no error shown", alert);
        assertEquals(login.getString(R.string.error_text_login_fail), shadowOf(alert).getMessage().toString());
        // A failed sign-in must start no activity, keep the login screen open, store no account
        // and leave the password field enabled for another try.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(ShoeboxSyncService.hasAccount(login));
        assertTrue(login.findViewById(R.id.userPassword).isEnabled());
    }
}
