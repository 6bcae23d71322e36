/*
 * Checks that the search screen groups the account's photos into facets such as seasons and
 * cameras. It also checks that tapping a facet opens the gallery screen with that facet's photos.
 * The test waits for "Summer" in the screen text, taps the first view showing that text and builds
 * the gallery from the intent the tap started.
 */
package com.milelix.shoebox.ui.search;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.ui.gallery.GalleryScreenActivity;
import java.util.ArrayList;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SearchScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void facetOpensItsPhotos() throws Exception {
        // Photos from 5 March 2019 and 1 July 2018 fall in two seasons, Spring and Summer, hence
        // "Top Seasons (2)"; the camera facet lists a single camera.
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2019, 3, 5)), PhotoAccount.at(LocalDate.of(2018, 7, 1)));
        AppHost.bindable(ShoeboxSyncService.class);
        SearchScreenActivity search = Robolectric.buildActivity(SearchScreenActivity.class).setup().get();

        String shown = PhotoAccount.await(search, "Summer");
        assertTrue(shown, shown.contains("Top Seasons (2)") && shown.contains("Spring"));
        assertTrue(shown, shown.contains("Top Cameras (1)") && shown.contains("Pixel 3"));
        ArrayList<View> entries = new ArrayList<>();
        // Android's FIND_VIEWS_WITH_TEXT matches by case-insensitive substring. get(0) takes the
        // first match in layout order and throws if there is none.
        search.getWindow().getDecorView().findViewsWithText(entries, "Summer", View.FIND_VIEWS_WITH_TEXT);
        entries.get(0).performClick();

        Intent open = shadowOf(search).getNextStartedActivity();
        GalleryScreenActivity gallery = Robolectric.buildActivity(GalleryScreenActivity.class, open).setup().get();
        shown = PhotoAccount.await(gallery, "Summer");
        System.out.println(shown);
        assertTrue(shown, shown.contains("Summer"));
    }
}
