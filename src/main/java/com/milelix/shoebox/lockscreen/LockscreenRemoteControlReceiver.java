/*
 * Turns media-button broadcasts into calls on the listeners of the lock-screen controller that
 * ShoeboxData holds. Only key-down events for play/pause, next and previous are acted on. Each
 * matching listener method is called in turn while the controller's monitor is held, and an
 * exception from one listener is swallowed so the rest still run.
 */
package com.milelix.shoebox.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.milelix.shoebox.cache.ShoeboxData;

public class LockscreenRemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Any other action is ignored; the PendingIntent built by RemoteControlController sends
        // exactly this action.
        if(!intentAction.equals(Intent.ACTION_MEDIA_BUTTON))
            return;

        KeyEvent event = null;
        Bundle extras = intent.getExtras();
        if (extras != null)
            event = (KeyEvent)extras.get(Intent.EXTRA_KEY_EVENT);

        // A press arrives as a down event and an up event, so dropping everything but ACTION_DOWN
        // makes one press fire one listener call.
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
            return;

        RemoteControlController controller = ShoeboxData.getLockScreenState();
        // With no key event or no controller stored in ShoeboxData there is nobody to notify, so
        // the broadcast is dropped.
        if(event == null || controller == null) return;
        switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // RemoteControlController.listeners is a plain HashSet, so it is iterated under
                // the controller's lock, and the order in which listeners are called is not fixed.
                synchronized(controller) {
                    for(RemoteControlController.ControlListener listener: controller.listeners) {
                        try {
                            listener.playPause();
                        }
                        catch (Exception e) {
                        }
                    }
                } break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                synchronized(controller) {
                    for(RemoteControlController.ControlListener listener: controller.listeners) {
                        try {
                            listener.next();
                        }
                        catch (Exception e) {
                        }
                    }
                } break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                synchronized(controller) {
                    for(RemoteControlController.ControlListener listener: controller.listeners) {
                        try {
                            listener.previous();
                        }
                        catch (Exception e) {
                        }
                    }
                } break;
        }
    }
}
