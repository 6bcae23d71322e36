/*
 * Receives pan and scale updates together with the view size, and a notice when activity ends.
 */
package com.milelix.shoebox.ui.common;

public interface ScalePanListener {
	void onPan(float scale,float translateX,float translateY,int viewWidth,int viewHeight);
	void onScale(float scale,float focusX,float focusY,int viewWidth,int viewHeight);
	void onScalePanEnd();
}
