/*
 * Runs the setup steps after sign-in, from the get-started screen through the congratulations
 * screen to home. The account is created on the local server and stored locally, storage
 * permissions are granted and a sticky battery broadcast is sent before the start button is
 * tapped. The congratulations screen is built from the started intent and polled until its explore
 * button shows. Tapping that button must start home while the sync service is running.
 */
package com.milelix.shoebox.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The setup steps after sign-in: pick a sync mode and start, watch the first backup, explore. */
@RunWith(AppTestRunner.class)
public class GetStartedScreenSetupActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void setupRunsFromGetStartedThroughCongratsToHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the account on the server first, then stores the same credentials locally as the
        // signed-in account.
        new ShoeboxApiClient(app).createAccount("Di", "di@example.com", "pw1234", "ANDROID", null);
        ShoeboxSyncService.saveAccount(app, "di@example.com", "pw1234");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The system's sticky battery state, which the screen reads before it starts the backup.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        AppHost.bindable(ShoeboxSyncService.class);

        Activity getStarted = Robolectric.buildActivity(GetStartedScreenSetupActivity.class).setup().get();
        getStarted.findViewById(R.id.startSyncButton).performClick();
        // Waits because the start goes on later. On null, the message shows what the get-started
        // screen displayed.
        Intent next = AppHost.awaitStarted(getStarted);
        assertNotNull("start did not go on: " + AppHost.screenText(getStarted), next);
        assertEquals(CongratsScreenSetupActivity.class.getName(), next.getComponent().getClassName());

        Activity congrats = Robolectric.buildActivity(CongratsScreenSetupActivity.class, next).setup().get();
        // The explore button is the one checked for visibility, because it only appears once the
        // first backup has finished.
        View explore = congrats.findViewById(R.id.exploreBtnActive);
        // The screen asks the sync service for its status after 3 s; with nothing to back up it reports done.
        for (int i = 0; i < 100 && explore.getVisibility() != View.VISIBLE; i++) {
            // Each round advances 500 ms of looper time, so the 3 s status check is reached after
            // six rounds. The 50 ms real sleep lets the service's background work finish, and
            // there are at most 100 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals(AppHost.screenText(congrats), View.VISIBLE, explore.getVisibility());
        explore.performClick();
        Intent home = shadowOf(congrats).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // The sync must still be running when home opens. Home is then built from the intent to
        // check that it starts without throwing.
        assertTrue(ShoeboxSyncService.isSyncRunning(congrats));
        Robolectric.buildActivity(HomeScreenActivity.class, home).setup();
    }
}
