/*
 * Checks sign-out from the settings screen. An account is created on the server, stored locally
 * and marked as having finished its first sync, and then the home screen is built. Home is paused
 * while settings performs sign-out, then resumed. On resume it must start the launch screen, and
 * the stored account must be gone.
 */
package com.milelix.shoebox.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.login.LaunchScreenActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sign-out from the settings screen: back on the home screen the account is dropped and the launch screen opens. */
@RunWith(AppTestRunner.class)
public class SettingScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void signOutClearsAccountAndReturnsToLaunchScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new ShoeboxApiClient(app).createAccount("Ed", "ed@example.com", "pw1234", "ANDROID", null);
        ShoeboxSyncService.saveAccount(app, "ed@example.com", "pw1234");
        ShoeboxSyncService.completeInitialSync(app);
        AppHost.bindable(ShoeboxSyncService.class);

        // Keeping the controller rather than the activity lets the test drive pause and resume, as
        // when settings opens over home and later closes.
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        home.pause();
        Activity settings = Robolectric.buildActivity(SettingScreenActivity.class).setup().get();
        settings.findViewById(R.id.signOutButton).performClick();
        // The click alone finishes the settings screen, with no looper idling needed.
        assertTrue(settings.isFinishing());

        // Home only reacts to the sign-out once it is resumed, so the wait for its next intent
        // comes after this call.
        home.resume();
        Intent next = AppHost.awaitStarted(home.get());
        assertNotNull(next);
        assertEquals(LaunchScreenActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(ShoeboxSyncService.hasAccount(app));
        // Building the launch screen from that intent checks that it starts up without a stored
        // account and without throwing.
        Robolectric.buildActivity(LaunchScreenActivity.class, next).setup();
    }
}
