/*
 * Drives the photo viewer end to end through Robolectric. It signs up an account with two photos
 * and starts the timeline screen. It then polls that screen's grid until a photo cell can be
 * tapped, and builds the single-photo screen from the intent the tap started. From that screen's
 * info menu it opens the details screen. Each screen is built from the intent the previous one
 * started, so the hops must run in this order. Each check first waits through PhotoAccount.await
 * for the expected text and only then asserts on it.
 */
package com.milelix.shoebox.ui.singlephoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import com.milelix.shoebox.ui.component.PhotoGridView;
import com.milelix.shoebox.ui.timeline.TimelineScreenActivity;
import java.time.Duration;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class SinglePhotoScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void gridTapShowsThePhotoAndItsDetails() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2019, 3, 5)), PhotoAccount.at(LocalDate.of(2018, 7, 1)));
        AppHost.bindable(ShoeboxSyncService.class);
        TimelineScreenActivity timeline = Robolectric.buildActivity(TimelineScreenActivity.class).setup().get();
        // tap the first photo cell once the grid holds the timeline's photos
        Intent open = null;
        // Polls up to 100 times and advances the main looper by 100 ms on each pass, which gives
        // the grid about ten seconds of simulated time. The loop stops as soon as a click has
        // started an activity; if no click ever does, open is still null when the loop ends.
        for (int i = 0; i < 100 && open == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Searched again from the decor view on every pass, because the grid's cells can
            // change while it loads.
            View cell = firstTappable(timeline.getWindow().getDecorView(), false);
            if (cell != null) {
                cell.performClick();
                open = shadowOf(timeline).getNextStartedActivity();
            }
        }
        ActivityController<SinglePhotoScreenActivity> shown1 = Robolectric.buildActivity(SinglePhotoScreenActivity.class, open).setup();
        SinglePhotoScreenActivity single = shown1.get();
        // Two photos were signed up, so the viewer is expected to present the tapped photo as the
        // first of two.
        String shown = PhotoAccount.await(single, "1 of 2");
        assertTrue(shown, shown.contains("1 of 2"));

        shadowOf(single).clickMenuItem(R.id.menu_info);
        open = shadowOf(single).getNextStartedActivity();
        SinglePhotoScreenDetailsActivity details =
                Robolectric.buildActivity(SinglePhotoScreenDetailsActivity.class, open).setup().get();
        shown = PhotoAccount.await(details, "March 5, 2019");
        assertTrue(shown, shown.contains("March 5, 2019") && shown.contains("image/jpeg"));
        // the photo's EXIF camera and ISO, and the map of its GPS position in place of the header photo
        assertTrue(shown, shown.contains("Pixel 3 (Google)") && shown.contains("200")
                && details.findViewById(R.id.locationMapContainer).getVisibility() == View.VISIBLE);
        // Only the single-photo screen's controller is taken through teardown; the timeline and
        // details screens are left as they were built.
        shown1.pause().stop().destroy();
    }

    /** The first view with a click listener inside the timeline's photo grid. */
    private static View firstTappable(View view, boolean inGrid) {
        // Once any ancestor is a PhotoGridView, the flag stays true for that whole subtree. As a
        // result, clickable views outside the grid are never returned.
        inGrid |= view instanceof PhotoGridView;
        if (inGrid && view.hasOnClickListeners()) {
            return view;
        }
        // Depth-first over the children in order, so the first cell in layout order wins. For a
        // plain View the instanceof test fails and the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstTappable(((ViewGroup) view).getChildAt(i), inGrid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
