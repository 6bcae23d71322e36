/*
 * Stand-in for ExoPlayer v1's sample source (named com.google.android.a.h in the code): the media
 * at a Uri, read for its video (true) or audio (false) track.
 */
package com.google.android.a;

import android.content.Context;
import android.net.Uri;

public final class h {
    final Context context;
    final Uri uri;
    final boolean video;

    public h(Context context, Uri uri, boolean video) {
        this.context = context;
        this.uri = uri;
        this.video = video;
    }
}
