/*
 * Converts a Bitmap resource into a BitmapDrawable resource. The constructor keeps the Resources
 * after passing them through i.a with a not-null message. Method a hands those Resources and the
 * incoming resource to m.a and ignores options.
 */
package com.bumptech.glide.load.d.f;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.h.i;
import com.bumptech.glide.load.b.u;
import com.bumptech.glide.load.d.a.m;

/**
 * An {@link com.bumptech.glide.load.d.f.e} that converts {@link android.graphics.Bitmap}s into
 * {@link android.graphics.drawable.BitmapDrawable}s.
 */
public final class b_2 implements e<Bitmap, BitmapDrawable> {
    private final Resources a;

    public b_2(Resources resources) {
        this.a = i.a(resources, "Argument must not be null");
    }

    @Override
    public final u<BitmapDrawable> a(u<Bitmap> resource, com.bumptech.glide.load.i options) {
        return m.a(a, resource);
    }
}
