/*
 * Hands each incoming GCM broadcast to ShoeboxGcmService under a wake lock by pointing the intent
 * at that service. The service must call completeWakefulIntent to release the lock.
 */
package com.milelix.shoebox.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ShoeboxGcmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, (intent.setComponent(
                new ComponentName(context.getPackageName(),
                ShoeboxGcmService.class.getName()))));
        setResultCode(Activity.RESULT_OK);
    }
}
