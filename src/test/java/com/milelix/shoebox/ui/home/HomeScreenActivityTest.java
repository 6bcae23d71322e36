package com.milelix.shoebox.ui.home;

import static org.junit.Assert.assertTrue;

import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.server.LocalServer;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class HomeScreenActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0, null);
        System.setProperty("shoebox.server", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("shoebox.server");
    }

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
