/*
 * Opens the link activity with announcement URLs and follows the screen it starts. With an account
 * this is the info screen loading the url parameter; without one it is the launch screen; for
 * other hosts or paths no intent is built at all.
 */
package com.milelix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import com.milelix.shoebox.ui.info.InfoScreenActivity;
import com.milelix.shoebox.ui.login.LaunchScreenActivity;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** An announcement link opens the info screen on the linked page; its close button ends it. */
@RunWith(AppTestRunner.class)
public class ShoeboxInfoIntentActivityTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();

    @Test
    public void announcementLinkShowsPageAndCloses() throws Exception {
        AppHost.bindable(ShoeboxSyncService.class);
        PhotoAccount.signUp();
        String page = "https://news.example/spring?x=1";
        // appendQueryParameter encodes the page, so its own ?x=1 survives as one parameter value
        // that the info screen must load unchanged.
        Uri link = Uri.parse("https://links.example/announcement").buildUpon()
                .appendQueryParameter("url", page).appendQueryParameter("primary_button", "Got it").build();

        Intent next = open(link);
        assertNotNull("no screen opened", next);
        assertEquals(InfoScreenActivity.class.getName(), next.getComponent().getClassName());

        Activity info = Robolectric.buildActivity(InfoScreenActivity.class, next).setup().get();
        assertEquals(page, shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
        // The close click is expected to finish the info screen directly, with no looper idle in
        // between.
        info.findViewById(R.id.closeButton).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void otherLinksOpenNothingAndNoAccountGoesToLaunch() {
        AppHost.bindable(ShoeboxSyncService.class);
        // This test never calls signUp, so even a valid announcement link ends on the launch
        // screen.
        Uri announcement = Uri.parse("https://links.example/announcement?url=https%3A%2F%2Fnews.example%2F");
        assertEquals(LaunchScreenActivity.class.getName(), open(announcement).getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        // buildInfoIntent returns null for another host, for another path, and for a link with no
        // path.
        assertNull(ShoeboxInfoIntentActivity.buildInfoIntent(app, Uri.parse("https://other.example/announcement?url=x")));
        assertNull(ShoeboxInfoIntentActivity.buildInfoIntent(app, Uri.parse("https://links.example/news?url=x")));
        assertNull(ShoeboxInfoIntentActivity.buildInfoIntent(app, Uri.parse("https://links.example")));
    }

    /** The screen the link activity starts (null if none), after its splash wait; the link activity always finishes. */
    private static Intent open(Uri link) {
        Activity opener = Robolectric.buildActivity(ShoeboxInfoIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Intent next = null;
        // Runs up to 50 steps of 100 ms on the main looper, stopping once a screen is started or
        // the opener finishes.
        for (int i = 0; i < 50 && next == null && !opener.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(opener).getNextStartedActivity();
        }
        assertTrue(opener.isFinishing());
        // One more read catches a screen started before the opener finished: if setup already
        // finished it, the loop never ran and next is still null.
        return next != null ? next : shadowOf(opener).getNextStartedActivity();
    }
}
