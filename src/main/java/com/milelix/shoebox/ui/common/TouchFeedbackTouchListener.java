package com.milelix.shoebox.ui.common;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class TouchFeedbackTouchListener implements View.OnTouchListener {
    final GestureDetector gestureDetector;
    final View.OnTouchListener touchListener;

    /**
     * This constructor always leaves touchListener null, so onTouch only feeds the gesture
     * detector.
     */
    TouchFeedbackTouchListener(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
        touchListener = null;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // feed the event to the gesture detector without consuming it
        gestureDetector.onTouchEvent(event);
        // but pass on to the other listener too
        if (touchListener != null) {
            touchListener.onTouch(view, event);
        }
        // False lets the view's own touch and click handling still see the event.
        return false;
    }
}
