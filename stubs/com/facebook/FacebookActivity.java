/*
 * Stand-in for the Facebook SDK's login screen (com.facebook.FacebookActivity). No one can sign in
 * to Facebook here, so it ends at once as cancelled.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
