/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook.GraphRequest), with the member names
 * the app's code uses. Nothing is sent: the callback gets an error response.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    /** parameters */
    public Bundle d;
    private final c callback;

    private GraphRequest(c callback) {
        this.callback = callback;
    }

    /** newMeRequest */
    public static GraphRequest a(AccessToken accessToken, c callback) {
        return new GraphRequest(callback);
    }

    /** executeAsync: the callback runs on the main thread. */
    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(new p(null, new h("Not signed in to Facebook")));
            }
        });
    }

    /** Callback */
    public interface c {
        void a(p response);
    }
}
