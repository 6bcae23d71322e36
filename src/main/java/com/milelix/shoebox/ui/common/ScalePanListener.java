package com.milelix.shoebox.ui.common;

/**
 * Scale is given relative to the fitted minimum scale, so 1.0 means not zoomed.
 */
public interface ScalePanListener {
	void onScalePanStart(float scale,float translateX,float translateY,int viewWidth,int viewHeight);
	void onScalePanUpdate(float scale,float translateX,float translateY,int viewWidth,int viewHeight);
	void onScalePanEnd();
}
