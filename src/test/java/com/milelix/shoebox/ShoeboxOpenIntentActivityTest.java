package com.milelix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.login.LaunchScreenActivity;
import com.milelix.shoebox.ui.story.StoryScreenActivity;
import java.time.Duration;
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
        assertEquals(LaunchScreenActivity.class.getName(), open(story).getComponent().getClassName());

        PhotoAccount.signUp();
        ShoeboxSyncService.completeInitialSync(app);
        Intent storyScreen = open(story);
        assertEquals(StoryScreenActivity.class.getName(), storyScreen.getComponent().getClassName());
        assertEquals("s42", storyScreen.getStringExtra("storyId"));
        assertEquals(HomeScreenActivity.class.getName(),
                open("https://shoeboxapp.com/open/x/home").getComponent().getClassName());
        assertNull(open("https://shoeboxapp.com/open/x/nowhere"));
    }

    /** The screen the link activity starts (null if none), after its splash wait. */
    private static Intent open(String url) {
        ShoeboxOpenIntentActivity activity = Robolectric.buildActivity(ShoeboxOpenIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        Intent next = null;
        for (int i = 0; i < 50 && next == null && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next != null ? next : shadowOf(activity).getNextStartedActivity();
    }
}
