/*
 * A broadcast receiver that starts ShoeboxAlarmService through WakefulBroadcastReceiver, which
 * holds a wake lock until the service finishes. A media-button broadcast adds the pressed key code
 * as an extra. A key-up or keyless event returns before any service is started.
 */
package com.milelix.shoebox.alarm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

/**
 * Starts the lock-screen slideshow service for the lock-screen alarm, and forwards the media
 * buttons of the lock-screen controls to it as the key code in "lockscreenBtn".
 */
public class ShoeboxAlarmReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, ShoeboxAlarmService.class);

		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only key-down passes, so one press is handled once.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
				return;
			}
			service.putExtra("lockscreenBtn", event.getKeyCode());
		}

		// The service is expected to call completeWakefulIntent on this intent when done;
		// otherwise the wake lock taken here lasts until its timeout.
		startWakefulService(context, service);
	}
}
