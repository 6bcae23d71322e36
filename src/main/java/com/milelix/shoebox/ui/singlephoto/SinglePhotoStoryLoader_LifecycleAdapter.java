/*
 * Forwards lifecycle events to a SinglePhotoStoryLoader. ON_CREATE maps to its create method and
 * ON_DESTROY to its destroy method, each gated by the optional call logger.
 */
package com.milelix.shoebox.ui.singlephoto;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class SinglePhotoStoryLoader_LifecycleAdapter implements GeneratedAdapter
{

    final SinglePhotoStoryLoader storyLoader;

    /**
     * Package-private, so only code in this package can build the adapter around a loader.
     */
    SinglePhotoStoryLoader_LifecycleAdapter(SinglePhotoStoryLoader loader){
        this.storyLoader = loader;
    }

    @Override
    public final void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Calls with onAny set do nothing, and events other than ON_CREATE and ON_DESTROY are
        // ignored.
        if (!onAny) {
            if (event == Lifecycle.Event.ON_CREATE) {
                // create runs when no logger is given or logger.approveCall("create", 1) returns true; destroy
                // follows the same rule.
                if (!hasLogger || logger.approveCall("create", 1)) {
                    this.storyLoader.create();
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                if (!hasLogger || logger.approveCall("destroy", 1)) {
                    this.storyLoader.destroy();
                }
            }
        }
    }
}
