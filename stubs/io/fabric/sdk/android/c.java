/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), under the name the app's code uses. The kits
 * are not started: no crash report or analytics is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class c {

    private c() {
    }

    /** with */
    public static void a(Context context, Object... kits) {
    }
}
