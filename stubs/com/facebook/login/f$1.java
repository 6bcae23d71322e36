/*
 * Stand-in for the Facebook SDK's LoginManager callback for the login request code
 * (com.facebook.login.LoginManager$1), under the name the app's code uses: it hands the login
 * screen's result to the app's FacebookCallback.
 */
package com.facebook.login;

import android.content.Intent;

public class f$1 implements com.facebook.c.f.Callback {
    private final f loginManager;
    private final com.facebook.f callback;

    public f$1(f loginManager, com.facebook.f callback) {
        this.loginManager = loginManager;
        this.callback = callback;
    }

    @Override
    public boolean onActivityResult(int resultCode, Intent data) {
        return loginManager.onActivityResult(resultCode, data, callback);
    }
}
