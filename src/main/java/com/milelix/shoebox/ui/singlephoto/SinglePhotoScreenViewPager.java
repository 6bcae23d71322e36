/*
 * Routes touches on the single-photo pager between three handlers: an optional gesture detector, a
 * pinch-scale detector, and the parent pager's page swiping. Each intercepted event goes first to
 * the gesture detector, which can claim it outright. Otherwise it goes to the scale detector.
 * Paging is then suppressed while a pinch is running or while the current page reports it is
 * zoomed, and the parent's interception is used otherwise.
 */
package com.milelix.shoebox.ui.singlephoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.milelix.shoebox.ui.common.PagingViewPager;
import com.milelix.shoebox.ui.common.PlayButtonImageFrame;

public class SinglePhotoScreenViewPager extends PagingViewPager
{
    /** The scale detector. */
    private ScaleGestureDetector scaleDetector;
    
    /**
     * Null until setGestureListener is given a listener, and reset to null when it is given null.
     */
    private GestureDetector gestureDetector;
    
	public SinglePhotoScreenViewPager(Context context)
    {
       this(context, null);
    }

    public SinglePhotoScreenViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
    	if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
    		return true;
    	}
    	
        // We send the events to the scale detector.
        this.scaleDetector.onTouchEvent(ev);
        
        // If we're zooming, we're not dragging.
        if (scaleDetector.isInProgress() || isCurrentPageZoomed()) {
            // Stops the enclosing views from taking the gesture, so the zoomed page keeps
            // receiving the drag or pinch.
            getParent().requestDisallowInterceptTouchEvent(true);            
            return false;
        } else {
        	try {
        		return super.onInterceptTouchEvent(ev);
        	} catch (Exception e) {
        		// Any exception from the parent's interception makes the pager claim the event
        		// rather than pass it on.
        		return true;
        	}
        }
    }

    public final boolean isCurrentPageZoomed() {
    	// Pages are found by a tag equal to their position, so the current item's index locates
    	// the visible page.
    	PlayButtonImageFrame view = (PlayButtonImageFrame) super.findViewWithTag(super.getCurrentItem());
    	return view != null && view.isZoomed();
    }
    
    @Override
	public void setGestureListener(GestureDetector.OnGestureListener onGestureListener) {
    	this.gestureDetector = onGestureListener != null ? new GestureDetector(this.getContext(), onGestureListener) : null;	
	}
    
    /**
     * The listener for the scale events.
     */
    final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
    	private ScaleListener() {
    	}
    	
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Returning true accepts each scale event; only the detector's in-progress state is
            // read elsewhere.
            return true;
        }
    }
}
