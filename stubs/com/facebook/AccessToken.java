/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook.AccessToken), with the member names
 * the app's code uses. No one is signed in to Facebook here, so there is no current token.
 */
package com.facebook;

import java.util.Set;

public final class AccessToken {
    /** declinedPermissions */
    public Set<String> c;
    /** token */
    public String d;

    private AccessToken() {
    }

    /** getCurrentAccessToken */
    public static AccessToken a() {
        return null;
    }
}
