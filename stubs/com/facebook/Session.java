/*
 * Stand-in for the Facebook SDK 3 Session (com.facebook.Session); only its status callback type is
 * used, by a screen that is not built (ShoeboxSharePhotoActivity).
 */
package com.facebook;

public class Session {

    private Session() {
    }

    public interface StatusCallback {
    }
}
