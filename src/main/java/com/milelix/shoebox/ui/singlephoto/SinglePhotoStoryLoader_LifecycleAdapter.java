package com.milelix.shoebox.ui.singlephoto;

import android.arch.lifecycle.b_2;
import android.arch.lifecycle.c;
import android.arch.lifecycle.i;

public class SinglePhotoStoryLoader_LifecycleAdapter implements b_2
{

    final SinglePhotoStoryLoader storyLoader;

    SinglePhotoStoryLoader_LifecycleAdapter(SinglePhotoStoryLoader loader){
        this.storyLoader = loader;
    }

    @Override
    public final void a(c.a_2 event, boolean onAny, i logger) {
        boolean hasLogger = logger != null;
        // Calls with onAny set do nothing.
        if (!onAny) {
            if (event == c.a_2.ON_CREATE) {
                // create runs when no logger is given or logger.a("create") returns true; destroy
                // follows the same rule.
                if (!hasLogger || logger.a("create")) {
                    this.storyLoader.create();
                }
            } else if (event == c.a_2.ON_DESTROY) {
                if (!hasLogger || logger.a("destroy")) {
                    this.storyLoader.destroy();
                }
            }
        }
    }
}
