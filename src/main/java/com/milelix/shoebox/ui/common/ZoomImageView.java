/*
 * Draws a bitmap through its own Matrix, so the image can be pinch-zoomed, double-tap-zoomed and
 * panned within bounds. onLayout computes a fit scale from the bitmap and view sizes; that scale
 * becomes the minimum, and the maximum is six times it. setImageBitmap and resetZoom return to the
 * minimum scale. Touches feed a GestureDetector for double taps and a ScaleGestureDetector for
 * pinches, while single-finger moves pan the image. Each scale change ends with centerImage and
 * translateBy(0, 0), which center any axis smaller than the view and clamp the other axes so no
 * gap shows. Changes go to an optional ScalePanListener, with one end notice after each run of
 * activity; without a bitmap, or with zoom disabled, plain ImageView drawing is used.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Image view with pinch and double-tap zoom and panning of the zoomed bitmap.
 */
public class ZoomImageView extends android.support.v7.widget.AppCompatImageView {
	private float maxZoomFactor = 6.0F;
	/**
	 * Fit scale from the last layout; currentScale equal to this means the image is not zoomed.
	 */
	float baseScale = 1.0F;
	private float minScale = baseScale;
	private float maxScale = minScale * maxZoomFactor;
	/**
	 * True between onScaleBegin and onScaleEnd.
	 */
	boolean scaling = false;
	private boolean zoomEnabled = true;
	/**
	 * Set when a pan or scale is reported and cleared when the end notice is sent, so the notice
	 * fires at most once per run.
	 */
	private boolean scalePanActive = false;
	boolean cropFit = false;
	private ScalePanListener scalePanListener;

	public void setScalePanListener(ScalePanListener listener) {
		this.scalePanListener = listener;
	}

	public void setZoomEnabled(boolean enabled) {
		this.zoomEnabled = enabled;
		if (!this.zoomEnabled) {
			resetZoom();
		}
	}

	public void setCropFitEnabled(boolean enabled) {
		this.cropFit = enabled;
	}

	/**
	 * Uses minScale, which equals the fit scale after a layout, and the centered offsets kept from
	 * that layout. centerImage and translateBy then re-apply the centering and clamping rules.
	 */
	public void resetZoom() {
		currentScale = minScale;
		matrix.setScale(currentScale, currentScale);
		matrix.postTranslate(translateX, translateY);
		centerImage();
		translateBy(0, 0);
		invalidate();
		// Ends any pending pan or scale activity with a single notice.
		notifyScalePanEnd();
	}

	private DoubleTapZoomListener doubleTapListener = new DoubleTapZoomListener();
	/**
	 * Field initializers run after the superclass constructor, so getContext() already returns the
	 * context here.
	 */
	private GestureDetector gestureDetector = new GestureDetector(getContext(), doubleTapListener);

	private PinchZoomListener scaleListener = new PinchZoomListener();
	private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);

	private Bitmap bitmap; // bitmap for which the zoom is done
	private Matrix matrix; // Matrix used to scale the bitmap
	private Paint paint; // Painting utility object

	/**
	 * Absolute scale of the bitmap; the gesture handlers clamp it to [minScale, maxScale].
	 */
	float currentScale = baseScale;

	private int bitmapWidth;
	private int bitmapHeight;
	private float translateX;
	private float translateY;
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * Scratch buffer reused on every read of the matrix.
	 */
	private float[] matrixValues = new float[9];

	private int activePointerId = -1; // Id of the pointer that drives panning, -1 if none

	public ZoomImageView(Context context) {
		super(context);
		paint = new Paint();
		matrix = new Matrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Each layout starts the scales from 1, which drops any zoom. If the fit scale works out
		// to exactly 1, the block below is skipped and minScale and baseScale stay at 1.
		minScale = 1.0f;
		baseScale = minScale;
		currentScale = baseScale;

		if (bitmap == null) {
			return;
		}

		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();

		float imageWidth = bitmapWidth;
		float imageHeight = bitmapHeight;

		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// This local shadows the field until it is copied into the field below.
		float baseScale;
		// With crop-fit, a 1000x2000 bitmap in a 500x800 view gets max(0.5, 0.4) = 0.5. The width
		// then fills the view, and the 1000 px height overflows and can be panned.
		if ((this.cropFit) && (imageHeight > imageWidth) && (viewHeight > viewWidth)) {
			// if image is TALLER than wide and the view is TALLER than wide
			baseScale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
		} else if ((this.cropFit) && (imageWidth > imageHeight) && (viewWidth > viewHeight)) {
			// if image is WIDER than tall and the view is WIDER than tall
			baseScale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
		} else if (((imageWidth >= imageHeight) && (imageWidth > viewWidth)) || ((imageHeight >= imageWidth) && (imageHeight > viewHeight))) {
			// if the image is WIDER than it is TALL, and the image's width is wider than the view
			// OR
			// if the image is TALLER than it is WIDE, and the image's height is taller than the view
			baseScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
		} else {
			// The image fits inside the view here on its longer side. A 200x100 bitmap in an
			// 800x600 view gets min(4, 6) = 4 and is enlarged to fill the width.
			if (imageWidth > viewWidth) {
				baseScale = viewWidth / imageWidth;
			} else {
				if (imageHeight > viewHeight) {
					baseScale = viewHeight / imageHeight;
				} else {
					baseScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
				}
			}
		}

		// The sizes become display sizes only when the scale differs from 1; at exactly 1 they
		// already are.
		if (this.currentScale != baseScale) {
			this.currentScale = baseScale;
			imageWidth *= this.currentScale;
			imageHeight *= this.currentScale;
			this.baseScale = this.minScale = this.currentScale;
			this.maxScale = this.baseScale * this.maxZoomFactor;
		}
		// Centering offsets: the 200x100 bitmap at scale 4 is 800x400, which gives (0, 100) in an
		// 800x600 view.
		translateX = (viewWidth - imageWidth) / 2;
		translateY = (viewHeight - imageHeight) / 2;
		matrix.setScale(this.currentScale, this.currentScale);
		matrix.postTranslate(this.translateX, this.translateY);
		centerImage();
		translateBy(0, 0);
		notifyScalePanEnd();
		invalidate();
	};

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Calling super first keeps the ImageView's drawable in step for the plain drawing path in
		// onDraw.
		super.setImageBitmap(bitmap);

		this.bitmap = bitmap;
		// The matrix is cleared before resetZoom rebuilds it at minScale from the last layout.
		this.matrix.reset();
		if (this.bitmap != null) {
			this.bitmapWidth = bitmap.getWidth();
			this.bitmapHeight = bitmap.getHeight();
		}
		this.resetZoom();
	};

	@Override
	public void onDraw(Canvas canvas) {
		if ((this.bitmap != null) && this.zoomEnabled) {
			canvas.save();
			// Draws through the custom matrix; the ImageView's scale type and image matrix are not
			// used on this path.
			canvas.drawBitmap(this.bitmap, this.matrix, this.paint);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Both detectors see each event before the panning code below, so
		// scaleDetector.isInProgress reflects this event.
		gestureDetector.onTouchEvent(ev);
		scaleDetector.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastTouchX = ev.getX();
			lastTouchY = ev.getY();
			// The first finger down becomes the panning pointer.
			activePointerId = ev.getPointerId(0);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final int pointerIndex = ev.findPointerIndex(activePointerId);
			// -1 means the tracked pointer is not in this event, and the move is then ignored.
			if (pointerIndex != -1) {
				float x = ev.getX(pointerIndex);
				float y = ev.getY(pointerIndex);
				if (!scaleDetector.isInProgress()) {
					// Pans off the base scale, or at any scale with crop-fit. An axis where the
					// scaled image fits the view does not move.
					if ((currentScale != baseScale) || cropFit) {
						float deltaX = x - lastTouchX;
						float deltaY = y - lastTouchY;
						float scaledImageWidth = (float)bitmapWidth * currentScale;
						float scaledImageHeight = (float)bitmapHeight * currentScale;
						float originalViewWidth = (float)getWidth();
						float originalViewHeight = (float)getHeight();
						if (scaledImageWidth <= originalViewWidth) {
							deltaX = 0;
						}
						if (scaledImageHeight <= originalViewHeight) {
							deltaY = 0;
						}
						if ((deltaX != 0) || (deltaY != 0)) {
							translateBy(deltaX, deltaY);
						}
						invalidate();
					}
				}
				// The last position updates even during a pinch, so panning afterwards resumes
				// without a jump.
				lastTouchX = x;
				lastTouchY = y;
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			final int pointerIndex = (ev.getAction()
					& MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == activePointerId) {
				// this was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				// Resetting the last position to the remaining finger stops the next move from
				// jumping.
				activePointerId = ev.getPointerId(newPointerIndex);
				if (activePointerId != -1) {
					lastTouchX = ev.getX(newPointerIndex);
					lastTouchY = ev.getY(newPointerIndex);
				}
			}
			break;
		}
		}

		// Always consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Applies a pan delta clamped so that, on any axis where the image is at least as large as the
	 * view, the translation stays in [-(scaled - view), 0]. For example, a 1600 px wide image in
	 * an 800 px view at x = -700 with a delta of -200 is clamped to -100, ending at -800. Calling
	 * it with (0, 0) pulls an out-of-range position back into range.
	 */
	private void translateBy(float x, float y) {
		float scaledImageWidth = (float)bitmapWidth * currentScale;
		float scaledImageHeight = (float)bitmapHeight * currentScale;
		float originalViewWidth = (float)getWidth();
		float originalViewHeight = (float)getHeight();

		float maxTranslateX = scaledImageWidth - originalViewWidth;
		float maxTranslateY = scaledImageHeight - originalViewHeight;

		matrix.getValues(matrixValues);
		float currentX = matrixValues[Matrix.MTRANS_X];
		float currentY = matrixValues[Matrix.MTRANS_Y];

		if (scaledImageWidth >= originalViewWidth) {
			if (currentX + x <= -maxTranslateX) {
				x = -maxTranslateX - currentX;
			} else if (currentX + x >= 0) {
				x = -currentX;
			}
		}

		if (scaledImageHeight >= originalViewHeight) {
			if (currentY + y <= -maxTranslateY) {
				y = -maxTranslateY - currentY;
			} else if (currentY + y >= 0) {
				y = -currentY;
			}
		}
		if ((x != 0) || (y != 0)) {
			matrix.postTranslate(x, y);
			matrix.getValues(matrixValues);
			// The scale is reported relative to minScale, so 1 means the fit scale.
			notifyPan(matrixValues[Matrix.MSCALE_X] / minScale, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
		}
	}

	/**
	 * Reads the scale from the matrix, not from currentScale. Axes smaller than the view are
	 * centered; a 400 px wide image in an 800 px view gets x = 200. Larger axes keep their
	 * translation, and clamping them is left to translateBy.
	 */
	private void centerImage() {
		matrix.getValues(matrixValues);
		float currentScale = matrixValues[Matrix.MSCALE_X];

		// Get the current translation coordinates.
		float currentX = matrixValues[Matrix.MTRANS_X];
		float currentY = matrixValues[Matrix.MTRANS_Y];

		// Get the scaled image dimensions.
		float scaledImageWidth = (float)bitmapWidth * currentScale;
		float scaledImageHeight = (float)bitmapHeight * currentScale;

		int originalViewWidth = getWidth();
		int originalViewHeight = getHeight();

		float translateX = 0f;
		float translateY = 0f;

		// If the content is smaller than the view, center it within the view.
		if (scaledImageWidth <= originalViewWidth) {
			translateX = ((float)originalViewWidth - scaledImageWidth) / 2.0f;
		} else {
			translateX = currentX;
		}
		if (scaledImageHeight <= originalViewHeight) {
			translateY = ((float)originalViewHeight - scaledImageHeight) / 2.0f;
		} else {
			translateY = currentY;
		}

		// Translating by the difference reaches the target offsets without changing the scale.
		matrix.postTranslate(translateX - currentX, translateY - currentY);
	}

	private void notifyPan(float scale,float translateX,float translateY) {
		// The flag is set before the listener runs, so the end notice is still sent if the
		// listener throws; its exceptions are ignored.
		scalePanActive = true;
		matrix.getValues(matrixValues);
		if (this.scalePanListener != null) try {
			this.scalePanListener.onPan(scale,translateX,translateY,getWidth(),getHeight());
		} catch (Exception e) {}
	}

	private void notifyScale(float scale,float focusX,float focusY) {
		scalePanActive = true;
		matrix.getValues(matrixValues);
		if (this.scalePanListener != null) try {
			this.scalePanListener.onScale(scale,focusX,focusY,getWidth(),getHeight());
		} catch (Exception e) {}
	}

	private void notifyScalePanEnd() {
		// The end notice goes out only if a pan or scale was reported since the last one.
		if (!scalePanActive) return;
		scalePanActive = false;
		if (this.scalePanListener != null) try {
			this.scalePanListener.onScalePanEnd();
		} catch (Exception e) {}
	}


	final class DoubleTapZoomListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTapEvent(final MotionEvent event) {
			// Acts only on the up event of the second tap.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!scaleDetector.isInProgress()) {
					final Interpolator interpolator = new AccelerateDecelerateInterpolator();
					final float x = event.getX();
					final float y = event.getY();
					final float startScale = currentScale;
					// From the minimum scale it goes to twice the fit scale; from any other scale
					// it returns to the minimum. For example, a fit scale of 0.5 goes to 1.0.
					final float targetScale = (currentScale == minScale) ? baseScale * 2 : minScale;
					// The animation lasts about 200 ms and advances in 16 ms steps posted to the
					// view.
					final long startTime = System.currentTimeMillis();
					ZoomImageView.this.postDelayed(new Runnable() {

						@Override
						public void run() {
							// t comes from elapsed time and is capped at 1, so late frames shorten
							// the animation rather than stretch it.
							float t = Math.min((System.currentTimeMillis() - startTime) / 200f, 1f);
							float interpolatedRatio = interpolator.getInterpolation(t);
							float newScale = startScale + interpolatedRatio * (targetScale - startScale);
							newScale = Math.max(minScale, Math.min(newScale, maxScale));
							// The matrix already holds currentScale, so only the ratio is applied,
							// about the tap point.
							final float newDeltaScale = newScale / currentScale;
							matrix.postScale(newDeltaScale, newDeltaScale, x, y);
							notifyScale(newScale / minScale, x, y);
							currentScale = newScale;
							centerImage();
							translateBy(0, 0);
							invalidate();
							// Reposts until t reaches 1; that last frame lands on the clamped
							// target scale.
							if (t < 1f) {
								ZoomImageView.this.postDelayed(this, 16);
							}
						}
					}, 16);

					return true;
				}
			}

			return false;
		}
	}

	final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is relative to the previous handled event.
			float scaleFactor = detector.getScaleFactor();

			float newScale = currentScale * scaleFactor;
			// With a current scale of 1.0, a max of 3.0 and a factor of 4, the result is clamped
			// to 3.0, a delta of 3.
			newScale = Math.max(minScale, Math.min(newScale, maxScale));
			float newDeltaScale = newScale / currentScale;

			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			matrix.postScale(newDeltaScale, newDeltaScale, focusX, focusY);
			notifyScale(newScale / minScale, focusX, focusY);
			currentScale = newScale;

			centerImage();
			translateBy(0, 0);

			invalidate();
			// Returning true marks the event handled, so the detector measures the next factor
			// from here.
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			scaling = false;
		}
	}

}
