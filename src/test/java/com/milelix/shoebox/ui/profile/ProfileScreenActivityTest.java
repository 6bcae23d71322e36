/*
 * Checks that the profile screen shows the account's name, initials, plan and its photo, video and
 * album counts as the local server reports them. The test seeds three photos, one video and two
 * galleries. It then builds the screen, waits for the albums line and reads each text view by id.
 */
package com.milelix.shoebox.ui.profile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The profile tab: the account's name and its photo, video and album counts as the server tells them. */
@RunWith(AppTestRunner.class)
public class ProfileScreenActivityTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();

    @Test
    public void showsNameAndCountsFromTheServer() throws Exception {
        LocalDate day = LocalDate.of(2020, 5, 1);
        // Three photos on 1, 2 and 3 May 2020 give "3 Photos".
        PhotoAccount.signUp(PhotoAccount.at(day), PhotoAccount.at(day.plusDays(1)), PhotoAccount.at(day.plusDays(2)));
        // A single video gives the singular label in "1 Video".
        PhotoAccount.uploadVideo("0123456789abcdef0123456789abcdef", 20);
        ShoeboxApiClient api = new ShoeboxApiClient(RuntimeEnvironment.getApplication());
        // Two galleries give "2 Albums".
        api.createGallery("Trip");
        api.createGallery("Garden");
        AppHost.bindable(ShoeboxSyncService.class);
        Activity profile = Robolectric.buildActivity(ProfileScreenActivity.class).setup().get();

        String shown = PhotoAccount.await(profile, "2\n  Albums"); // the albums come last, after the user info
        // Passing the whole screen text as the message makes a failed name check print everything
        // shown. The initials view is expected to hold the name's first letter.
        assertEquals(shown, "Tess", text(profile, R.id.profile_name));
        assertEquals("T", text(profile, R.id.profile_initials_text));
        assertEquals("Free plan", text(profile, R.id.profile_shoebox_plan));
        assertEquals("3 Photos", text(profile, R.id.profile_info_photos_count) + " " + text(profile, R.id.profile_info_photos_label));
        assertEquals("1 Video", text(profile, R.id.profile_info_videos_count) + " " + text(profile, R.id.profile_info_videos_label));
        assertEquals("2 Albums", text(profile, R.id.profile_info_albums_count) + " " + text(profile, R.id.profile_info_albums_label));
    }

    /**
     * Reads the text of the view with the given id. A non-text view fails with a
     * ClassCastException, and an id missing from the layout fails with a NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
