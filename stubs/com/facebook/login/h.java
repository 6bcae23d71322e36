/*
 * Stand-in for the Facebook SDK's StartActivityDelegate (com.facebook.login.StartActivityDelegate),
 * under the name the app's code uses.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

public interface h {
    /** getActivityContext */
    Activity a();

    void startActivityForResult(Intent intent, int requestCode);
}
