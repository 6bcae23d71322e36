/*
 * Follows a new user from the launch screen's sign-up button through the sign-up form to the setup
 * screen. It then confirms on the local server that the account really exists. The launch screen's
 * started intent is fed into the sign-up activity. The form is filled and submitted, and the test
 * waits for the next screen before checking the stored account and logging in with a separate API
 * client.
 */
package com.milelix.shoebox.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** A new user taps "Sign up" on the launch screen, fills the form and lands on the setup screen, signed in. */
@RunWith(AppTestRunner.class)
public class SignupScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Before
    public void startServer() throws Exception {
        // Runs before the test so that the screens built there can bind the sync service.
        AppHost.bindable(ShoeboxSyncService.class);
    }

    @Test
    public void signUpCreatesAccountAndContinuesAsLogin() throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        launch.findViewById(R.id.signUpButton).performClick();
        // Robolectric only records the started intent and launches nothing, so the next activity
        // is built by hand from this intent.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(SignupScreenActivity.class.getName(), next.getComponent().getClassName());

        Activity signup = Robolectric.buildActivity(SignupScreenActivity.class, next).setup().get();
        ((EditText) signup.findViewById(R.id.userName)).setText("Ada");
        ((EditText) signup.findViewById(R.id.userEmail)).setText("ada@example.com");
        ((EditText) signup.findViewById(R.id.userPassword)).setText("secret1");
        signup.findViewById(R.id.signUpButton).performClick();

        // Waits because the sign-up result arrives later. On null, the failure message shows what
        // the form displayed.
        Intent started = AppHost.awaitStarted(signup);
        assertNotNull("no next screen after sign-up: " + AppHost.screenText(signup), started);
        assertEquals(GetStartedScreenSetupActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ShoeboxSyncService.hasAccount(signup));
        // The account exists on the server: its credentials now read the user's info.
        ShoeboxApiClient client = new ShoeboxApiClient(signup);
        // Logs in with the same credentials typed into the form. A non-null user info afterwards
        // shows that the server holds the new account.
        client.login("ada@example.com", "secret1");
        assertNotNull(client.getUserInfo(null));
    }
}
