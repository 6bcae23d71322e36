/*
 * Creates an account on the local server, stores it on the device and launches the app twice,
 * checking the screen the splash routes to before and after the first backup is marked complete.
 */
package com.milelix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.setup.GetStartedScreenSetupActivity;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The splash screen's routing once an account is stored (LauncherTest covers the case without one). */
@RunWith(AppTestRunner.class)
public class ShoeboxActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    private static String launchedScreen() throws Exception {
        // Each call builds a fresh splash, so the second launch rereads the sync state.
        Activity splash = AppHost.launch();
        // With setup complete the splash waits for its prefetch, at most a few seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Polls up to 10 s more, because the splash may start the next screen from background
        // work.
        Intent next = AppHost.awaitStarted(splash);
        return next.getComponent().getClassName();
    }

    @Test
    public void launcherRoutesOnAccountAndSyncState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the account on the local server that LocalServerRule names; saveAccount then
        // stores its credentials on the device.
        new ShoeboxApiClient(app).createAccount("Cy", "cy@example.com", "pw1234", "ANDROID", null);
        ShoeboxSyncService.saveAccount(app, "cy@example.com", "pw1234");

        // An account whose first backup has not finished goes back to setup.
        assertEquals(GetStartedScreenSetupActivity.class.getName(), launchedScreen());

        // Once the first backup is marked complete, the app opens on the home screen.
        ShoeboxSyncService.completeInitialSync(app);
        assertEquals(HomeScreenActivity.class.getName(), launchedScreen());
    }
}
