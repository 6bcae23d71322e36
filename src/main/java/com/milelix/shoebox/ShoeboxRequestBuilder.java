package com.milelix.shoebox;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

public final class ShoeboxRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {

    /**
     * The constructor is package-private, so only classes in this package can create builders.
     */
    ShoeboxRequestBuilder(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public final Object clone() {
        // The cast throws ClassCastException if the inherited copy is not a ShoeboxRequestBuilder.
        return (ShoeboxRequestBuilder) super.a();
    }
}
