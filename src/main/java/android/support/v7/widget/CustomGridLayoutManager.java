/*
 * A GridLayoutManager subclass whose constructors only forward to the parent. The orientation form
 * always passes false for reverse layout, so items are laid out from the start.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * GridLayoutManager built from a span count and an orientation, never reversed.
 */
public class CustomGridLayoutManager extends GridLayoutManager {

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public CustomGridLayoutManager(Context context, int spanCount, int orientation) {
        super(context, spanCount, orientation, false);
    }
}
