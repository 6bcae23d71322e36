/*
 * RequestOptions subtype whose apply and clone return the subclass. apply delegates to
 * applyOptions, whose cast holds only when super.apply returns a ShoeboxRequestOptions.
 */
package com.milelix.shoebox;

import com.bumptech.glide.request.RequestOptions;

public final class ShoeboxRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public final RequestOptions apply(RequestOptions options) {
        return applyOptions(options);
    }

    public final ShoeboxRequestOptions applyOptions(RequestOptions options) {
        return (ShoeboxRequestOptions) super.apply(options);
    }

    @Override
    public final ShoeboxRequestOptions clone() {
        return (ShoeboxRequestOptions) super.clone();
    }
}
