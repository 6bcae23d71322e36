/*
 * Stand-in for the Facebook SDK's LoginResult (com.facebook.login.LoginResult), under the name the
 * app's code uses.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class g {
    /** accessToken */
    public AccessToken a;

    private g() {
    }
}
