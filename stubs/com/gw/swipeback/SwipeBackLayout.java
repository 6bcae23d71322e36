/*
 * Stand-in for GongWen's SwipeBackLayout (com.gw.swipeback.SwipeBackLayout): a FrameLayout whose
 * content can be dragged up or down. It tells its listener when a vertical swipe starts and, when
 * the finger lifts, whether the swipe went far enough to close (half the content height) or the
 * content went back.
 */
package com.gw.swipeback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    /** Direction bits as in the library: a drag down from the top, a drag up from the bottom. */
    private static final int FROM_TOP = 4;
    private static final int FROM_BOTTOM = 8;

    private final int touchSlop;
    private int directionMode;
    private int contentHeight;
    private OnSwipeBackListener listener;
    private float downX;
    private float downY;
    private boolean swiping;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDirectionMode(int directionMode) {
        this.directionMode = directionMode;
    }

    public void setSwipeBackListener(OnSwipeBackListener listener) {
        this.listener = listener;
    }

    /** The height of what is shown; until it is set, the layout's own height counts. */
    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startIfVertical(ev);
        }
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startIfVertical(ev);
                if (swiping) {
                    moveContent(allows(dy) ? dy : 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    int height = contentHeight > 0 ? contentHeight : getHeight();
                    boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP && allows(dy)
                            && Math.abs(dy) >= height / 2f;
                    if (!close) {
                        moveContent(0);
                    }
                    if (listener != null) {
                        listener.a(close);
                    }
                }
                break;
        }
        return true;
    }

    private void startIfVertical(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (!swiping && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx) && allows(dy)) {
            swiping = true;
            if (listener != null) {
                listener.a();
            }
        }
    }

    private boolean allows(float dy) {
        return dy > 0 ? (directionMode & FROM_TOP) != 0 : (directionMode & FROM_BOTTOM) != 0;
    }

    private void moveContent(float dy) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(dy);
        }
    }

    public interface OnSwipeBackListener {
        /** A vertical swipe started. */
        void a();

        /** The swipe ended: close is true when it went far enough. */
        void a(boolean close);
    }
}
