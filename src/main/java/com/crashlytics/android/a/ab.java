/*
 * Extends a service interface with four methods, two taking event builder or name arguments.
 */
package com.crashlytics.android.a;

interface ab extends io.fabric.sdk.android.services.c.e {
    void a();
    void a(ac.a_2 eventBuilder);
    void a(io.fabric.sdk.android.services.f.b_2 eventName, String apiKey);
    void b();
}
