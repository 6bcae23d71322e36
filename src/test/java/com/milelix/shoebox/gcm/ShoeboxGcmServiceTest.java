/*
 * Delivers a push as the platform's c2dm RECEIVE broadcast with a gallery-notification payload and
 * replays the service start it causes into ShoeboxGcmService. It then polls for notification 3 and
 * checks its title, and that tapping it opens the payload's url in ShoeboxOpenIntentActivity.
 */
package com.milelix.shoebox.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.ShoeboxOpenIntentActivity;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A "gallery-notification" push becomes notification 3, whose tap opens the link in ShoeboxOpenIntentActivity. */
@RunWith(AppTestRunner.class)
public class ShoeboxGcmServiceTest {
    @Test
    public void pushPostsNotificationOpeningItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A saved account and enabled notifications are the state in which this push is expected
        // to post a notification.
        ShoeboxSyncService.saveAccount(app, "tess@example.com", "secret");
        ShoeboxSyncService.setNotificationsEnabled(app, true);
        String url = "https://shoeboxapp.com/open/x/story?story_id=s1";

        // setPackage limits the broadcast to this app; the payload extra is a JSON string whose
        // title and url are asserted on below.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", "gallery-notification")
                .putExtra("payload", "{\"title\":\"On this day\",\"subtitle\":\"3 photos\",\"url\":\"" + url + "\",\"preview_count\":0}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ShoeboxGcmService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the recorded start intent is
        // fed into a built service.
        Robolectric.buildService(ShoeboxGcmService.class, start).create().startCommand(0, 1);
        Notification shown = null;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for about 10 s, and the sleep is skipped once the notification appears.
        for (int i = 0; i < 100 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(nm).getNotification(3);
            Thread.sleep(shown == null ? 100 : 0);
        }

        assertNotNull("no push notification", shown);
        assertEquals("On this day", shown.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent recovers the intent wrapped in the PendingIntent, so the tap target is
        // checked without sending it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ShoeboxOpenIntentActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(url, tap.getDataString());
    }
}
