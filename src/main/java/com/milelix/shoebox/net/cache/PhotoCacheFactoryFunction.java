package com.milelix.shoebox.net.cache;

import a.c.b.e;
import a.c.b.f;
import a.c.b.h;
import a.e.c;

import android.content.Context;

/**
 * Function object that produces a PhotoCache for the Context passed to a(Object).
 */
final class PhotoCacheFactoryFunction extends e implements a.c.a.a_2 {
   public static final PhotoCacheFactoryFunction INSTANCE = new PhotoCacheFactoryFunction();

   @Override
   public final Object a(Object arg) {
      // An argument that is not a Context throws ClassCastException here.
      Context context = (Context) arg;
      f.b(context, "p1");
      return new PhotoCache(context, (byte) 0);
   }

   @Override
   public final c a() {
      return h.a(PhotoCache.class);
   }

   @Override
   public final String b() {
      return "<init>";
   }

   @Override
   public final String c() {
      return "<init>(Landroid/content/Context;)V";
   }
}
