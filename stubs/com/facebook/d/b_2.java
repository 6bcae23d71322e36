/*
 * Stand-in for the Facebook Messenger SDK's ShareToMessengerParams
 * (com.facebook.messenger.ShareToMessengerParams), under the name the app's code uses.
 */
package com.facebook.d;

import android.net.Uri;

public class b_2 {
    /** uri */
    public final Uri d;
    /** mimeType */
    public final String e;
    /** metaData (the app sets none) */
    public final String f;
    /** externalUri (the app sets none) */
    public final Uri g;

    private b_2(Builder builder) {
        this.d = builder.uri;
        this.e = builder.mimeType;
        this.f = null;
        this.g = null;
    }

    /** newBuilder */
    public static Builder a(Uri uri, String mimeType) {
        return new Builder(uri, mimeType);
    }

    public static class Builder {
        private final Uri uri;
        private final String mimeType;

        Builder(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }

        /** build */
        public b_2 a() {
            return new b_2(this);
        }
    }
}
