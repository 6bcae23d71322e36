/*
 * Opens the story screen directly from an intent that names a month story. The account has two
 * photos, both in that month. The test checks the screen's title, its number of rows, what its
 * Share button starts, and what its View all button leaves as the current collection. The shared
 * keys are read from an extra on the started intent, and the collection title is read from
 * ShoeboxData's static state, so these two checks observe the buttons' effects rather than the
 * views.
 */
package com.milelix.shoebox.ui.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class StoryScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void storyShowsItsSections() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2019, 3, 5)), PhotoAccount.at(LocalDate.of(2019, 3, 9)));
        AppHost.bindable(ShoeboxSyncService.class);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StoryScreenActivity.class).putExtra("storyId", "month-2019-03");
        StoryScreenActivity story = Robolectric.buildActivity(StoryScreenActivity.class, open).setup().get();

        // Waits until the month title is on screen before the adapter is read, so the row count is
        // taken after the story has loaded.
        String shown = PhotoAccount.await(story, "March 2019");
        RecyclerView.Adapter rows = ((RecyclerView) story.findViewById(R.id.storyRecyclerView)).getAdapter();
        assertTrue(shown, shown.contains("March 2019"));
        // one row each for the story's heading, gallery and timeline link sections
        assertEquals(3, rows.getItemCount());
        // the heading's Share shares the photos of the gallery it describes
        story.findViewById(R.id.shareButton).performClick();
        // Two photos were signed up, so two keys are expected in the share intent's extra.
        assertEquals(2, shadowOf(story).getNextStartedActivity().getStringArrayListExtra("sharedPhotoKeys").size());
        // "View all" opens the section's gallery under the section's caption, its month
        story.findViewById(R.id.viewAllPhotosBtn).performClick();
        assertEquals("March 2019", ShoeboxData.getCurrentCollection().getTitle());
    }
}
