/*
 * Stand-in for the Facebook SDK's Validate (com.facebook.internal.Validate), under the name the
 * app's code uses.
 */
package com.facebook.c;

public final class u {

    private u() {
    }

    /** notNull */
    public static void a(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }
}
