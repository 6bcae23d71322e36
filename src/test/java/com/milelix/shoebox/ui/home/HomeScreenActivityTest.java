/*
 * Checks that the home screen, run against the local server rule's server, shows one story per
 * month of uploads. It also checks that an account launched often enough is asked for a rating and
 * gets the device registered for push. The account is signed up with three dated photos and seven
 * launches are recorded before the activity is built. The test then polls the screen text, and
 * afterwards the main looper, until both the rating dialog and the push registration have
 * appeared.
 */
package com.milelix.shoebox.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.gcm.GcmRegistrar;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.Duration;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class HomeScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void feedShowsAStoryPerMonthOfUploads() throws Exception {
        // Three photos in two months give two stories: March 2019 holds two of them and July 2018
        // holds one.
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2019, 3, 5)), PhotoAccount.at(LocalDate.of(2019, 3, 9)),
                PhotoAccount.at(LocalDate.of(2018, 7, 1)));
        Application app = RuntimeEnvironment.getApplication();
        // seven launches, each reported and counted as sign-in does: enough for the rating prompt
        for (int i = 0; i < 7; i++) {
            new ShoeboxApiClient(app).trackStat(0);
            AppUtils.incrementLaunchCount(app);
        }
        // Made bindable before any activity is built, as every server-backed screen test here
        // does.
        AppHost.bindable(ShoeboxSyncService.class);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

        // Waits for "July 2018", the older month, and returns the screen's text, which the
        // assertion then checks for both months.
        String shown = PhotoAccount.await(home, "July 2018");
        System.out.println(shown);
        assertTrue(shown, shown.contains("March 2019") && shown.contains("July 2018"));
        // home asks the avid account for a rating and, once started up, registers the device for push
        for (int i = 0; i < 100 && !(GcmRegistrar.isRegistered(app) && ShadowAlertDialog.getLatestAlertDialog() != null); i++) {
            // Each round advances the main looper by 100 ms of fake time and sleeps 100 ms of real
            // time so background work can finish. It gives up after 100 rounds, about 10 s, and
            // the asserts below then show which of the two never came.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(app.getString(R.string.rate_app_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(GcmRegistrar.isRegistered(app));
    }
}
