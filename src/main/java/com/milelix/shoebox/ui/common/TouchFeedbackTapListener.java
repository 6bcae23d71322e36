/*
 * Gesture callback that runs TouchFeedback.performClick with its stored views and action when a
 * single tap ends.
 */
package com.milelix.shoebox.ui.common;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class TouchFeedbackTapListener extends GestureDetector.SimpleOnGestureListener {
    final View feedbackView;
    final View target;
    final Runnable runnable;

    TouchFeedbackTapListener(View feedbackView, View target, Runnable runnable) {
        this.feedbackView = feedbackView;
        this.target = target;
        this.runnable = runnable;
    }

    /**
     * Returning true tells the GestureDetector the tap was handled.
     */
    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        TouchFeedback.performClick(feedbackView, target, runnable);
        return true;
    }
}
