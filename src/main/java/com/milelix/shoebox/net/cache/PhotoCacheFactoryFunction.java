/*
 * Supplies the one-argument function that PhotoCache.Factory hands to SafeLazy: invoke takes a
 * Context and returns a new PhotoCache. Its owner, name and signature describe it to the Kotlin
 * runtime as a reference to the PhotoCache constructor that takes a Context.
 */
package com.milelix.shoebox.net.cache;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import android.content.Context;

/**
 * Function object that produces a PhotoCache for the Context passed to invoke(Object).
 */
final class PhotoCacheFactoryFunction extends FunctionReference implements Function1 {
   public static final PhotoCacheFactoryFunction INSTANCE = new PhotoCacheFactoryFunction();

   PhotoCacheFactoryFunction() {
      super(1);
   }

   @Override
   public final Object invoke(Object arg) {
      // A non-Context argument throws ClassCastException, and a null one fails the check below.
      Context context = (Context) arg;
      Intrinsics.checkParameterIsNotNull(context, "p1");
      return new PhotoCache(context, (byte) 0);
   }

   @Override
   public final KDeclarationContainer getOwner() {
      return Reflection.getOrCreateKotlinClass(PhotoCache.class);
   }

   @Override
   public final String getName() {
      return "<init>";
   }

   @Override
   public final String getSignature() {
      return "<init>(Landroid/content/Context;)V";
   }
}
