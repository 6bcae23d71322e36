/*
 * ViewPager that can have swiping turned off, can pass touches to an optional gesture detector
 * first, and can size itself to its tallest child. Both touch methods check the detector before
 * the paging flag, so the pager never sees gestures the detector consumes. When default
 * measurement is off, onMeasure measures every child first and fixes the pager's height to the
 * largest. A failed base measure schedules a single deferred layout retry.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class PagingViewPager extends ViewPager {

  private GestureDetector gestureDetector;
  private boolean pagingEnabled = true;
  /**
   * Last index passed to either setCurrentItem overload; it is written after the base call.
   */
  private int currentItem;
  private int pendingIndex = -1;

  public PagingViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PagingViewPager(Context context) {
    this(context, null);
  }

  public void setPagingEnabled(boolean enabled) {
    pagingEnabled = enabled;
  }

  /**
   * True while a retry requested after a failed measure is still pending. Repeated failures
   * therefore post only one requestLayout until a measure succeeds.
   */
  private boolean layoutPending;

  private boolean useDefaultMeasurement = true;

  public void setUseDefaultMeasurement(boolean useDefault) {
    useDefaultMeasurement = useDefault;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(event)) {
      return true;
    }

    // With paging off, the event is reported as consumed without reaching the base pager, so
    // swipes do not change the page.
    return !pagingEnabled || super.onTouchEvent(event);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(event)) {
      return true;
    }

    // With paging off, the pager never intercepts, so child views keep receiving the touches.
    return pagingEnabled && super.onInterceptTouchEvent(event);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // Measure the maximum height of all child views
    if (!useDefaultMeasurement) {
      int maxHeight = 0;
      for (int i = 0; i < this.getChildCount(); i++) {
        View child = this.getChildAt(i);
        // The width constraint is passed through unchanged. Height is unbounded, so each child
        // reports its natural height.
        child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = child.getMeasuredHeight();
        if (height > maxHeight) {
          maxHeight = height;
        }
      }
      // Example: children measuring 120, 300 and 200 px give an exact height of 300 px. With no
      // children, the height becomes exactly 0.
      heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY);
    }

    // An IllegalStateException from the base measure is swallowed here, and layout is requested
    // again from a posted runnable.
    try {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      layoutPending = false;
    } catch (IllegalStateException e) {

      if (!layoutPending) {

        layoutPending = true;

        // Invalidate the layout manually from the view tree
        post(new Runnable() {
          @Override
          public final void run() {
            requestLayout();
          }
        });
      }
    }
  }

  public void setGestureListener(GestureDetector.OnGestureListener l) {
    gestureDetector = (l != null) ? new GestureDetector(getContext(), l) : null;
  }

  @Override
  public void setCurrentItem(int item) {
    super.setCurrentItem(item);

    if (item != currentItem) {
      currentItem = item;
    }
  }

  @Override
  public final void setCurrentItem(int item, boolean smoothScroll) {

    super.setCurrentItem(item, smoothScroll);

    if (item != currentItem) {
      currentItem = item;
    }

  }

}
