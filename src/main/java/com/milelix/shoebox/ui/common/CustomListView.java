/*
 * A ListView that tracks whether a layout pass is in progress and stores a size-change listener
 * given through setOnSizeChanged.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CustomListView extends ListView {

    public interface OnSizeChangedListener {

    }

    private boolean inLayoutPass;
    private OnSizeChangedListener sizeChangedListener;

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChanged(OnSizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    protected void layoutChildren() {
        try {
            // The flag is set before delegating and cleared in finally, so it reads false again
            // even if the layout throws.
            inLayoutPass = true;
            super.layoutChildren();
        } finally {
            inLayoutPass = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
