/*
 * Stand-in for the Facebook SDK's static LoginManager callback for the login request code
 * (com.facebook.login.LoginManager$3), under the name the app's code uses: it ends the pending
 * login when no other callback took the result.
 */
package com.facebook.login;

import android.content.Intent;

public class f$3 implements com.facebook.c.f.Callback {
    private final f loginManager;

    public f$3(f loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public boolean onActivityResult(int resultCode, Intent data) {
        return loginManager.onActivityResult(resultCode, data, null);
    }
}
