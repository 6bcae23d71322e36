/*
 * Stand-in for the Facebook SDK's ShareLinkContent (com.facebook.share.model.ShareLinkContent);
 * its builder has the field names the app's code uses.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Uri contentUrl;
    private final String contentDescription;
    private final String contentTitle;

    private ShareLinkContent(a_2 builder) {
        this.contentUrl = builder.a;
        this.contentDescription = builder.e;
        this.contentTitle = builder.f;
    }

    /** Builder */
    public static final class a_2 {
        /** contentUrl */
        public Uri a;
        /** contentDescription */
        public String e;
        /** contentTitle */
        public String f;

        /** build */
        public ShareLinkContent a() {
            return new ShareLinkContent(this);
        }
    }
}
