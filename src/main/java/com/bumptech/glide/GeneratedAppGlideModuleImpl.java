/*
 * Glide instantiates a GeneratedAppGlideModule implementation by this fixed class name. This one
 * routes options, component registration and the manifest-parsing choice to a single
 * ShoeboxGlideModule and excludes no library modules. It also supplies a RequestManagerFactory, so
 * every RequestManager that Glide's RequestManagerRetriever builds is a ShoeboxRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.milelix.shoebox.ShoeboxGlideModule;
import com.milelix.shoebox.ShoeboxRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide looks up by this name (what Glide's annotation processor would generate): it
 * hands Glide the app's ShoeboxGlideModule and makes every RequestManager a ShoeboxRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * One module instance serves every callback, so applyOptions and registerComponents run on the
     * same object.
     */
    private final ShoeboxGlideModule appGlideModule = new ShoeboxGlideModule();

    GeneratedAppGlideModuleImpl() {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no discovered library module is skipped.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // RequestManagerRetriever calls this factory each time it needs a manager for a lifecycle,
        // so code receiving a RequestManager from Glide gets the subclass.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                return new ShoeboxRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
