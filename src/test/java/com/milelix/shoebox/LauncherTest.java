/*
 * Launches the app with no stored account, checks which activity the splash starts and prints that
 * activity's visible text.
 */
package com.milelix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.milelix.shoebox.ui.login.LaunchScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * A tap on the launcher icon with no account: the splash screen hands over to the launch screen.
 * {@code mvn -B -ntp test -Dtest=LauncherTest} starts the app this way and prints what the screen shows.
 */
@RunWith(AppTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensLaunchScreenWithoutAccount() throws Exception {
        Activity splash = AppHost.launch();

        // Read right after launch with no waiting: without an account the splash starts the next
        // screen during its own setup.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LaunchScreenActivity.class.getName(), next.getComponent().getClassName());
        // The launch screen is built from the splash's own intent, so it gets the same extras.
        System.out.println(AppHost.screenText(Robolectric.buildActivity(LaunchScreenActivity.class, next).setup().get()));
    }
}
