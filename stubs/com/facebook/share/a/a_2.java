/*
 * Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget.ShareDialog), under the
 * name the app's code uses. No one is signed in to Facebook here, so it can show nothing.
 */
package com.facebook.share.a;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class a_2 {

    public a_2(Activity activity) {
    }

    /** canShow */
    public static boolean a(Class<?> contentType) {
        return false;
    }

    /** show: nothing is shared. */
    public void a(ShareLinkContent content) {
    }
}
