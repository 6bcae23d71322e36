/*
 * Stand-in for the Facebook Messenger SDK's MessengerUtils (com.facebook.messenger.MessengerUtils),
 * under the name the app's code uses. There is no Messenger here: nothing is shared.
 */
package com.facebook.d;

import android.app.Activity;

public class a_2 {

    private a_2() {
    }

    /** shareToMessenger */
    public static void a(Activity activity, int requestCode, b_2 shareToMessengerParams) {
    }
}
