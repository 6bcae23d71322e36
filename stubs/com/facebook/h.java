/*
 * Stand-in for the Facebook SDK's FacebookException (com.facebook.FacebookException), under the
 * name the app's code uses.
 */
package com.facebook;

public class h extends RuntimeException {

    public h(String message) {
        super(message);
    }
}
