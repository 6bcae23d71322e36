/*
 * Stand-in for the Facebook SDK's CallbackManagerImpl (com.facebook.internal.CallbackManagerImpl),
 * with the member names the app's code uses: it hands an activity result to the callback
 * registered for its request code.
 */
package com.facebook.c;

import android.content.Intent;

import com.facebook.d_2;

import java.util.HashMap;
import java.util.Map;

public final class f implements d_2 {
    private static final Map<Integer, Callback> staticCallbacks = new HashMap<Integer, Callback>();

    /** callbacks */
    public final Map<Integer, Callback> a = new HashMap<Integer, Callback>();

    /** registerStaticCallback */
    public static synchronized void a(int requestCode, Callback callback) {
        // A second registration for the same request code replaces the first here; the SDK keeps
        // the first one and ignores later registrations.
        staticCallbacks.put(requestCode, callback);
    }

    private static synchronized Callback getStaticCallback(int requestCode) {
        return staticCallbacks.get(requestCode);
    }

    @Override
    public boolean a(int requestCode, int resultCode, Intent data) {
        Callback callback = a.get(requestCode);
        if (callback == null) {
            callback = getStaticCallback(requestCode);
        }
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    /** RequestCodeOffset: request codes start at the SDK's default offset 0xface. */
    public enum b_2 {
        Login;

        /** toRequestCode */
        public int a() {
            return 0xface + ordinal();
        }
    }
}
