package com.milelix.shoebox;

import com.bumptech.glide.f.g;

public final class ShoeboxRequestOptions extends g implements Cloneable {

    @Override
    public final g a(g options) {
        return applyOptions(options);
    }

    public final ShoeboxRequestOptions applyOptions(g options) {
        // The cast throws ClassCastException if the inherited call returns anything but a
        // ShoeboxRequestOptions.
        return (ShoeboxRequestOptions) super.a(options);
    }

    @Override
    public final Object clone() {
        return (ShoeboxRequestOptions) super.a();
    }
}
