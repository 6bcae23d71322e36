/*
 * Glide request builder subtype that ShoeboxRequestManager.as returns; it adds nothing except
 * narrowing clone to return this subclass. Its package-private constructor means only code in this
 * package creates it.
 */
package com.milelix.shoebox;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public final class ShoeboxRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    ShoeboxRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public final ShoeboxRequestBuilder<TranscodeType> clone() {
        // The cast holds because Object.clone keeps the runtime class of the copied builder.
        return (ShoeboxRequestBuilder) super.clone();
    }
}
