package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that can switch paging off, size its height to the tallest child, and be moved by
 * absolute-position fake drags that snap back to a held page when they end.
 */
public class CustomViewPager extends ViewPager {
  
  /**
   * Page index the pager is kept at; restored when a fake drag ends.
   */
  private int currentItem;
  /**
   * Last pixel position reached by the fake drag, -1 before the first one.
   */
  private int fakeDragPosition = -1;
  /**
   * Controls whether a fake drag is in progress.
   */
  private boolean fakeDragging;
  
  /**
   * When set, this sees every touch first; an event it consumes never reaches the paging logic.
   */
  private GestureDetector gestureDetector;
  
  /**
   * True if the view pager is able to scroll, false otherwise.
   */
  private boolean pagingEnabled = true;
  
  /**
   * True if the view pager should use the default measurement, 
   * false to size its height to the tallest child.
   */
  private boolean useDefaultMeasurement = true;
  
  /**
   * Prevents re-triggering and stacking up the relayout request.
   */
  private boolean pendingRemeasure;

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomViewPager(Context context) {
    this(context, null);
  }
  
  /**
   * Enables or disables paging for this ViewPager.
   * 
   * @param enabled true if the ViewPager will allow paging, false otherwise.
   */
  public void setPagingEnabled(boolean enabled) {
    pagingEnabled = enabled;
  }
  
  /**
   * Default adjustment of the ViewPager will not be able to accommodate well the 
   * wrap_content in the height. Disabling this makes the height match the 
   * tallest child.
   * 
   * @param useDefault true to use the default measurement, false otherwise.
   */
  public void setUseDefaultMeasurement(boolean useDefault) {
    useDefaultMeasurement = useDefault;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (gestureDetector != null && gestureDetector.onTouchEvent(event)) return true;
    
    // With paging disabled the event is still consumed, so the pager neither scrolls nor passes it
    // on.
    return pagingEnabled ? super.onTouchEvent(event) : true;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (gestureDetector != null && gestureDetector.onTouchEvent(event)) return true;
    
    // Returning false here while paging is disabled intercepts nothing, so child views still
    // receive touches.
    return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (!useDefaultMeasurement) {
      int maxHeight = 0;
      for(int i = 0; i < getChildCount(); i++) {
        final View child = getChildAt(i);
        // An UNSPECIFIED height lets each child report its natural height. With no children the
        // pager's height becomes 0.
        child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int h = child.getMeasuredHeight();
        if (h > maxHeight) maxHeight = h;
      }
      
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
    }
    
    try {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      
      // Measured successfully, a new relayout request may be posted again
      pendingRemeasure = false;
    } catch (IllegalStateException e) {
      // Prevents stacking up of the pending relayout request
      if (!pendingRemeasure) {
        pendingRemeasure = true;
        // The posted relayout retries the measure later. pendingRemeasure keeps at most one queued
        // until a measure succeeds.
        post(new RelayoutRunnable(this));
      }
    }
  }

  public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
    // Passing null removes the detector.
    gestureDetector = gestureListener != null ? 
        new GestureDetector(getContext(), gestureListener) : null;
  }
  
    /**
     * Drags the ViewPager in a "fake drag" to the given page and pixel offset.
     * Does nothing unless beginFakeDrag() was called first; call endFakeDrag() when done.
     * 
     * @param position
     *            The Page index used to determine the pixel dragging position.
     * @param xOffset
     *            The additional offset, in pixels, within that page.
     */
    public final void fakeDragTo(int position, int xOffset)
    {
        if (this.fakeDragging)
        {
            if (this.currentItem != position)
            {
                // This page is the one endFakeDrag returns to.
                this.currentItem = position;
            }

            // Target as an absolute pixel position, e.g. width 1080, page 2 and offset 100 give
            // 2260.
            final int possiblePos = super.getWidth() * position + xOffset;
            // Moving from 2160 to 2260 gives -100, which raises scrollX by 100.
            final float tempDelta = this.fakeDragPosition - possiblePos;
            
            // The base class drag must also be active. If super.beginFakeDrag() refused, this
            // throws even though fakeDragging is set.
            if (!mFakeDragging)
            {
                throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
            }

            mLastMotionX += tempDelta;

            float scrollX = getScrollX() - tempDelta;
            final int width = super.getClientWidth();

            float leftBound = width * mFirstOffset;
            float rightBound = width * mLastOffset;

            final ViewPager.ItemInfo firstItem = this.mItems.get(0);
            final ViewPager.ItemInfo lastItem = this.mItems.get(this.mItems.size() - 1);
            // The default bounds hold only while page 0 and the last page are loaded. Otherwise
            // the scroll stops at the offset of the outermost loaded item.
            if (firstItem.position != 0)
            {
                leftBound = firstItem.offset * width;
            }
            if (lastItem.position != mAdapter.getCount() - 1)
            {
                rightBound = lastItem.offset * width;
            }

            if (scrollX < leftBound)
            {
                scrollX = leftBound;
            }
            else if (scrollX > rightBound)
            {
                scrollX = rightBound;
            }

            // Don't lose the rounded component
            mLastMotionX += scrollX - (int) scrollX;
            scrollTo((int) scrollX, getScrollY());
            // Reports the scroll so page-change listeners see the drag.
            super.pageScrolled((int) scrollX);

            final long time = SystemClock.uptimeMillis();

            // Action 2 is ACTION_MOVE. Feeding it to the velocity tracker gives endFakeDrag a
            // velocity to settle with.
            final MotionEvent ev = MotionEvent.obtain(mFakeDragBeginTime, time, 2, mLastMotionX, 0, 0);
            this.mVelocityTracker.addMovement(ev);
            ev.recycle();
            
            // Stored only after a completed step, so the next delta is measured from here.
            this.fakeDragPosition = possiblePos;
        }
    }

    /**
     * Begins a fake drag operation. Call this before calling fakeDragTo().
     * 
     * @return The result of the ViewPager's beginFakeDrag().
     */
    @Override
    public final boolean beginFakeDrag()
    {
        // Initialize the drag to the currently selected item
        if (this.fakeDragPosition == -1)
        {
            // Runs only before the first drag. Later drags continue from the last stored position,
            // not from the current page.
            this.fakeDragPosition = super.getCurrentItem() * super.getWidth();
        }

        // Set before super is called and whatever super returns.
        this.fakeDragging = true;
        return super.beginFakeDrag();
    }
    
    /**
     * Ends a fake drag operation. Call this after dragging all the pixels you want to.
     */
    @Override
    public final void endFakeDrag()
    {
        this.fakeDragging = false;
        super.endFakeDrag();

        // Force the ViewPager to the currently selected item.
        if (super.getCurrentItem() != currentItem)
        {
            // Any page the base class settled on from the drag velocity is replaced, without
            // animation.
            super.setCurrentItem(currentItem, false);
        }
    }

    @Override
    public void setCurrentItem(int currentItem)
    {
        // Keeps the held page in step so a later endFakeDrag does not jump back to an older page.
        super.setCurrentItem(currentItem);
        if (currentItem != this.currentItem)
        {
            this.currentItem = currentItem;
        }
    }

    @Override
    public final void setCurrentItem(int currentItem, boolean smoothScroll)
    {
        super.setCurrentItem(currentItem, smoothScroll);
        if (currentItem != this.currentItem)
        {
            this.currentItem = currentItem;
        }
    }
}
