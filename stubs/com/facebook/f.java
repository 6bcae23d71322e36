/*
 * Stand-in for the Facebook SDK's FacebookCallback (com.facebook.FacebookCallback), under the name
 * the app's code uses.
 */
package com.facebook;

public interface f {
    /** onSuccess */
    void a(Object result);

    /** onCancel */
    void a();

    /** onError */
    void b();
}
