package com.crashlytics.android.a;

import android.app.Activity;

/**
 * Implements callbacks and handler for lifecycle events as they occur with any given activity
 */
public final class aa implements k.a_2 {

    public final e b;
    final io.fabric.sdk.android.a_2 c_3;
    final k d;
    final h e;
    final long a;

    /**
     * Every collaborator is held in a final field, so an instance stays tied to the objects it was
     * built with.
     */
    aa(e controller, io.fabric.sdk.android.a_2 fabric, k sessionEvents, h settingsProvider, long startedAt) {
        this.b = controller;
        this.c_3 = fabric;
        this.d = sessionEvents;
        this.e = settingsProvider;
        this.a = startedAt;
    }

    /**
     * Handles an individual lifecycle event
     */
    public final void a(Activity activity, ac.b_2 event) {
        io.fabric.sdk.android.c.a();
        new StringBuilder("Logged lifecycle event: ").append(event.name());
        // The activity and event are combined through ac.a before reaching the controller, with
        // both flags false.
        b.a(ac.a(event, activity), false, false);
    }

    /* k.a_2 */
    @Override
    public final void a() {
        io.fabric.sdk.android.c.a();
        final e controller = this.b;
        controller.a(new e$5(controller));
    }
}
