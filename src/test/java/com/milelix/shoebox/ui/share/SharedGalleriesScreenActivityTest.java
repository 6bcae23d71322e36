package com.milelix.shoebox.ui.share;

import static org.junit.Assert.assertTrue;

import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.server.LocalServer;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SharedGalleriesScreenActivityTest {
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
    public void listsTheAccountsAlbums() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2020, 1, 2)));
        ShoeboxApiClient api = new ShoeboxApiClient(RuntimeEnvironment.getApplication());
        api.getGallery("Beach Trip");
        api.getGallery("Zoo Day");
        AppHost.bindable(ShoeboxSyncService.class);

        SharedGalleriesScreenActivity screen = Robolectric.buildActivity(SharedGalleriesScreenActivity.class).setup().get();

        String shown = PhotoAccount.await(screen, "Zoo Day");
        System.out.println(shown);
        assertTrue(shown, shown.contains("Beach Trip") && shown.contains("Zoo Day"));
    }
}
