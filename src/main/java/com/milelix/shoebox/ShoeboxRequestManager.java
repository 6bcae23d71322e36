/*
 * Glide request manager that keeps its default options as ShoeboxRequestOptions and hands out
 * ShoeboxRequestBuilder from as(), so requests built through it use this package's subclasses.
 */
package com.milelix.shoebox;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class ShoeboxRequestManager extends RequestManager
{

    public ShoeboxRequestManager(
        Glide glide,
        Lifecycle lifecycle,
        RequestManagerTreeNode treeNode,
        Context context)
    {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public final void setRequestOptions(RequestOptions requestOptions)
    {
        if (requestOptions instanceof ShoeboxRequestOptions)
        {
            super.setRequestOptions(requestOptions);
        }
        else
        {
            // Any other options object is copied into a fresh ShoeboxRequestOptions through
            // applyOptions, so super only ever stores the subclass.
            super.setRequestOptions(new ShoeboxRequestOptions().applyOptions(requestOptions));
        }
    }

    // INSTANCE
    // METHODS
    // -----------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final RequestBuilder as(final Class resourceClass)
    {
        // Raw types leave the builder's transcode type as whatever resourceClass is; glide and
        // context are fields inherited from RequestManager.
        return new ShoeboxRequestBuilder<>(glide, this, resourceClass, context);
    }
}
