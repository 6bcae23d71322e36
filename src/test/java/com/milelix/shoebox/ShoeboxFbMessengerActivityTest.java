/*
 * Builds the reply-pick activity from pick intents and checks where it goes. With the thread
 * category and a synced account it opens home in pick mode; without the category it cancels and
 * finishes; with the category but an unfinished first backup it asks, and on yes sends the user to
 * setup.
 */
package com.milelix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.setup.GetStartedScreenSetupActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A reply request from Messenger opens the home screen in Messenger pick mode; other cases do not. */
@RunWith(AppTestRunner.class)
public class ShoeboxFbMessengerActivityTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule();

    @Test
    public void replyOpensHomeInPickMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bound before the activity is built, so its bind to the sync service connects.
        AppHost.bindable(ShoeboxSyncService.class);
        PhotoAccount.signUp();
        ShoeboxSyncService.completeInitialSync(app);

        // The category marks the pick as a reply from a chat thread; a plain ACTION_PICK lacks it.
        Intent reply = new Intent(Intent.ACTION_PICK)
                .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314");
        Activity messenger = Robolectric.buildActivity(ShoeboxFbMessengerActivity.class, reply).setup().get();
        Intent home = shadowOf(messenger).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // Pick mode is the messengerPick extra; messengerOpen stays unset for a reply.
        assertTrue(home.getBooleanExtra("messengerPick", false));
        assertFalse(home.getBooleanExtra("messengerOpen", false));
    }

    @Test
    public void nonMessengerIsCancelledAndUnsyncedAccountIsSentToSetup() throws Exception {
        AppHost.bindable(ShoeboxSyncService.class);
        Activity plain = Robolectric.buildActivity(ShoeboxFbMessengerActivity.class,
                new Intent(Intent.ACTION_PICK)).setup().get();
        assertTrue(plain.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(plain).getResultCode());

        // signUp without completeInitialSync leaves the first backup unfinished.
        PhotoAccount.signUp();
        Activity messenger = Robolectric.buildActivity(ShoeboxFbMessengerActivity.class, new Intent(Intent.ACTION_PICK)
                .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the positive button and then idling the looper runs the dialog's work, which
        // starts setup.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GetStartedScreenSetupActivity.class.getName(),
                shadowOf(messenger).getNextStartedActivity().getComponent().getClassName());
        // The activity is also expected to finish once setup has been started.
        assertTrue(messenger.isFinishing());
    }
}
