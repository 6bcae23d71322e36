package com.milelix.shoebox;

import android.content.Context;

import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.e_2;
import com.bumptech.glide.f.g;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

public final class ShoeboxRequestManager extends l
{

    public ShoeboxRequestManager(
        e_2 glide,
        h lifecycle,
        m treeNode,
        Context context)
    {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public final void a(g requestOptions)
    {
        // Every options object given to the superclass is a ShoeboxRequestOptions. Any other kind
        // is copied into a fresh one, so later casts to that type hold.
        if (requestOptions instanceof ShoeboxRequestOptions)
        {
            super.a(requestOptions);
        }
        else
        {
            super.a(new ShoeboxRequestOptions().applyOptions(requestOptions));
        }
    }

    // INSTANCE
    // METHODS
    // -----------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final k a(final Class resourceClass)
    {
        // Every builder created here is a ShoeboxRequestBuilder, with a and b passed through as
        // they stand.
        return new ShoeboxRequestBuilder<>(a, this, resourceClass, b);
    }
}
