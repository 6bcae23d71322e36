/*
 * Registers a NotificationReceiver with one listener that records each callback. One notification
 * action is sent while the receiver is inactive, the rest after setting active, and then a
 * screen-off broadcast. The exact order of the recorded events is checked.
 */
package com.milelix.shoebox.chromecast.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.milelix.shoebox.AppTestRunner;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The cast notification's buttons and screen events reach the listeners only while the receiver is active. */
@RunWith(AppTestRunner.class)
public class NotificationReceiverTest {
    @Test
    public void dispatchesButtonsAndScreenEventsWhileActive() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> heard = new ArrayList<>();
        NotificationReceiver receiver = new NotificationReceiver(app);
        receiver.listeners.add(new NotificationReceiver.NotificationActions() {
            public void onNext() { heard.add("next"); }
            public void onPrevious() { heard.add("prev"); }
            public void onPlayPause() { heard.add("toggle"); }
            public void onClose() { heard.add("close"); }
            public void onDisconnect() { heard.add("disconnect"); }
            public void onScreenOn() { heard.add("on"); }
            public void onScreenOff() { heard.add("off"); }
        });
        app.registerReceiver(receiver, receiver.intentFilter);

        // Sent while active is still false, so it must not reach the listener; the expected list
        // starts with prev, not next.
        send(app, NotificationReceiver.ACTION_NEXT);
        receiver.active = true;
        for (int action : new int[] {NotificationReceiver.ACTION_PREVIOUS, NotificationReceiver.ACTION_NEXT,
                NotificationReceiver.ACTION_TOGGLE, NotificationReceiver.ACTION_REMOTE_CLOSE,
                NotificationReceiver.ACTION_DISCONNECT, NotificationReceiver.ACTION_CONTENT}) {
            send(app, action);
        }
        // Screen-off arrives as a system broadcast rather than a notification action, and it is
        // recorded through onScreenOff.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[prev, next, toggle, close, disconnect, off]", heard.toString());
    }

    /**
     * Each send idles the main looper so the broadcast is delivered before the next one, keeping
     * the recorded order equal to the send order.
     */
    private static void send(Application app, int action) {
        app.sendBroadcast(new Intent(NotificationReceiver.NOTIFICATION_INTENT_ACTION).putExtra("action", action));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
