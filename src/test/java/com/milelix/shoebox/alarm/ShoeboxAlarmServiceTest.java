/*
 * Runs the lock-screen photo path. The account holds two dated photos and the keyguard reports
 * restricted input. Enabling the setting schedules an alarm, whose PendingIntent is fired by hand.
 * The service start it causes is replayed into ShoeboxAlarmService. awaitPhoto then polls
 * notification 4 until a photo is shown, and tapping the third notification action must move on to
 * a photo with a different title.
 */
package com.milelix.shoebox.alarm;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.Duration;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The lock-screen slideshow: the setting's alarm starts the service, which shows home-feed photos in notification 4. */
@RunWith(AppTestRunner.class)
public class ShoeboxAlarmServiceTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void alarmShowsHomeFeedPhotoOnLockScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2019, 3, 5)), PhotoAccount.at(LocalDate.of(2018, 7, 1)));
        // With no card list in ShoeboxData at the start, the photos shown can only come from what
        // the service loads for this account.
        ShoeboxData.setCardList(null);
        // Restricted input mode makes the keyguard report the device as locked, the state the
        // lock-screen photos are for.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);

        // Drains every service start recorded so far, so the next getNextStartedService call below
        // returns the start caused by the alarm.
        while (shadowOf(app).getNextStartedService() != null) { }
        AppUtils.setLockscreenPhotos(app, true);
        // Fires the alarm's PendingIntent directly instead of advancing the clock;
        // setLockscreenPhotos must have scheduled it, or getNextScheduledAlarm returns null.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getComponent().getClassName().equals(ShoeboxAlarmService.class.getName()));
        ServiceController<ShoeboxAlarmService> service = Robolectric.buildService(ShoeboxAlarmService.class, start).create();
        // Start ids 1 and then 2 follow the order the system gives successive starts of one
        // service.
        service.withIntent(start).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Notification shown = awaitPhoto(app, null);
        String first = shown.extras.getString(Notification.EXTRA_TITLE);
        // The third action advances the slideshow; its PendingIntent starts the service again, and
        // that start is replayed into the same service instance.
        shown.actions[2].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        String next = awaitPhoto(app, first).extras.getString(Notification.EXTRA_TITLE);
        assertNotEquals(first, next);
        service.destroy();
    }

    /** Notification 4 once it carries a loaded photo under a title other than the given one (up to 10 s). */
    private static Notification awaitPhoto(Application app, String otherThan) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        // Makes 100 tries, 100 ms apart. A notification qualifies only when it has a large icon
        // and a title that is neither the loading placeholder nor otherThan; a null otherThan
        // accepts any loaded title.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            n = shadowOf(nm).getNotification(4);
            if (n != null && n.getLargeIcon() != null && !"loading...".equals(n.extras.getString(Notification.EXTRA_TITLE))
                    && !n.extras.getString(Notification.EXTRA_TITLE).equals(otherThan)) {
                return n;
            }
            Thread.sleep(100);
        }
        // After the timeout, a missing notification fails here; otherwise the error reports the
        // title it stayed on.
        assertNotNull("no lock-screen notification", n);
        throw new AssertionError("no photo on the lock screen: " + n.extras.getString(Notification.EXTRA_TITLE));
    }
}
