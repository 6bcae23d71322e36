/*
 * Checks that the shared galleries screen lists the albums the account creates on the local
 * server. One dated photo is uploaded at sign-up and two galleries are created through the API.
 * The test then waits for the screen to show them.
 */
package com.milelix.shoebox.ui.share;

import static org.junit.Assert.assertTrue;

import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SharedGalleriesScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void listsTheAccountsAlbums() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2020, 1, 2)));
        ShoeboxApiClient api = new ShoeboxApiClient(RuntimeEnvironment.getApplication());
        api.createGallery("Beach Trip");
        api.createGallery("Zoo Day");
        AppHost.bindable(ShoeboxSyncService.class);

        SharedGalleriesScreenActivity screen = Robolectric.buildActivity(SharedGalleriesScreenActivity.class).setup().get();

        // Waits for "Zoo Day" and then checks both names; the order in which the two albums appear
        // is not asserted.
        String shown = PhotoAccount.await(screen, "Zoo Day");
        System.out.println(shown);
        assertTrue(shown, shown.contains("Beach Trip") && shown.contains("Zoo Day"));
    }
}
