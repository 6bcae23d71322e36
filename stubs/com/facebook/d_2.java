/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook.CallbackManager), under the name
 * the app's code uses.
 */
package com.facebook;

import android.content.Intent;

public interface d_2 {
    /** onActivityResult */
    boolean a(int requestCode, int resultCode, Intent data);
}
