/*
 * A LinearLayoutManager that keeps an IndexOutOfBoundsException thrown during a layout pass from
 * propagating and logs it under a tag the caller supplies. Otherwise it behaves exactly like the
 * parent.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.Log;

/**
 * LinearLayoutManager that logs, under its owner's tag, the inconsistency errors RecyclerView
 * throws while laying out children, instead of crashing.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    /**
     * The owner's log tag, so these layout errors appear under the owning screen's name.
     */
    private final String tag;

    public CustomLinearLayoutManager(Context context, String tag) {
        super(context);
        this.tag = tag;
    }

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout, String tag) {
        super(context, orientation, reverseLayout);
        this.tag = tag;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught, so any other exception from the parent's
            // layout pass still propagates. When it is caught, this pass ends at the point where
            // the parent threw.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(tag, "onLayoutChildren", e);
        }
    }
}
