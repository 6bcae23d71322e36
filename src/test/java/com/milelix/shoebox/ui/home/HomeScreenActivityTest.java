package com.milelix.shoebox.ui.home;

import static org.junit.Assert.assertTrue;

import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class HomeScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void feedShowsAStoryPerMonthOfUploads() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2019, 3, 5)), PhotoAccount.at(LocalDate.of(2019, 3, 9)),
                PhotoAccount.at(LocalDate.of(2018, 7, 1)));
        AppHost.bindable(ShoeboxSyncService.class);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

        String shown = PhotoAccount.await(home, "July 2018");
        System.out.println(shown);
        assertTrue(shown, shown.contains("March 2019") && shown.contains("July 2018"));
    }
}
