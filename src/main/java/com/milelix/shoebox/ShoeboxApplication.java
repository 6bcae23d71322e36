/*
 * On process start, loads the gojni native library and sets the Core debug flag from whether the
 * app is debuggable; a failed load or static initialisation is logged and startup continues.
 */
package com.milelix.shoebox;

import com.milelix.shoebox.net.AppUtils;

import core.Core;

import io.fabric.sdk.android.c;

public class ShoeboxApplication extends android.support.multidex.MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        c.a(this, new com.crashlytics.android.Crashlytics());
        try {
            System.loadLibrary("gojni");
            Core.setDebug(AppUtils.isDebuggable(this));
        } catch (ExceptionInInitializerError | UnsatisfiedLinkError ex) {
            AppUtils.logException(ex);
            new StringBuilder("Failed to init: ").append(ex);
        }
    }
}
