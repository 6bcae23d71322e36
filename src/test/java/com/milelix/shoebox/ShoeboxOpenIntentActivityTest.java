/*
 * Drives the open-link activity with URLs under /open and asserts which screen it starts. Without
 * an account it is the launch screen; with one it is story or home, nothing for an unknown area or
 * a bare /open, and finally an album whose set total shrinks on the cache thread while the grid is
 * being shown.
 */
package com.milelix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;
import com.milelix.shoebox.ui.component.PhotoGridView;
import com.milelix.shoebox.ui.gallery.GalleryScreenActivity;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.login.LaunchScreenActivity;
import com.milelix.shoebox.ui.story.StoryScreenActivity;
import java.time.Duration;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Where a https://shoeboxapp.com/open/... link leads, by account state and link area. */
@RunWith(AppTestRunner.class)
public class ShoeboxOpenIntentActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void routesLinksByAccountAndArea() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindable(ShoeboxSyncService.class);
        String story = "https://shoeboxapp.com/open/x/story?story_id=s42";
        // Before signUp there is no account, so a story link still leads to the launch screen.
        assertEquals(LaunchScreenActivity.class.getName(), open(story).getComponent().getClassName());

        // Two photos on consecutive days give the account the 2 photos the album later checks.
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2020, 1, 2)), PhotoAccount.at(LocalDate.of(2020, 1, 3)));
        ShoeboxSyncService.completeInitialSync(app);
        Intent storyScreen = open(story);
        assertEquals(StoryScreenActivity.class.getName(), storyScreen.getComponent().getClassName());
        // The story_id query parameter comes through as the storyId extra.
        assertEquals("s42", storyScreen.getStringExtra("storyId"));
        assertEquals(HomeScreenActivity.class.getName(),
                open("https://shoeboxapp.com/open/x/home").getComponent().getClassName());
        // An unknown area starts nothing, so open returns null.
        assertNull(open("https://shoeboxapp.com/open/x/nowhere"));
        ShoeboxOpenIntentActivity shortLink = launch("https://shoeboxapp.com/open");
        assertTrue(shortLink.isFinishing());
        assertNull(shadowOf(shortLink).getNextStartedActivity());
        // an album link's set starts at a total of 1000000; the photo cache's thread shrinks it to the 2 photos while
        // the user scrolls, before the grid hears of it (the set's lock holds that thread until the grid is shown)
        Intent link = open("https://shoeboxapp.com/open/x/gallery?title=Trip");
        // The set the gallery link made current, read before the grid exists so that the test can
        // hold its lock.
        PhotoSet set = ShoeboxData.getCurrentCollection();
        GalleryScreenActivity album;
        synchronized (set) {
            album = Robolectric.buildActivity(GalleryScreenActivity.class, link).setup().get();
        }
        PhotoGridView grid = ((PhotoCollectionLayout) ((ViewGroup) album.findViewById(R.id.gridContainer)).getChildAt(0)).gridView;
        // Waits up to 2 s of real time, outside the lock, for the cache thread to set the total to
        // 2.
        for (int i = 0; i < 100 && set.total != 2; i++) {
            Thread.sleep(20);
        }
        // The count is read only after scrolling and idling the main looper, so whatever the grid
        // posts in response has run.
        grid.scrollBy(0, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2 + 2, grid.getAdapter().getItemCount()); // with the header and the footer
    }

    /** The screen the link activity starts (null if none), after its splash wait. */
    private static Intent open(String url) throws InterruptedException {
        // getNextStartedActivity consumes the intent that launch only peeked at.
        return shadowOf(launch(url)).getNextStartedActivity();
    }

    /** The link activity once it has started a screen or finished (up to 5 s; its routing may run on a cache thread). */
    private static ShoeboxOpenIntentActivity launch(String url) throws InterruptedException {
        ShoeboxOpenIntentActivity activity = Robolectric.buildActivity(ShoeboxOpenIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // Each step advances the main looper 100 ms and sleeps 20 ms in real time so a cache
        // thread can post its routing; peek leaves the intent for the caller.
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return activity;
    }
}
