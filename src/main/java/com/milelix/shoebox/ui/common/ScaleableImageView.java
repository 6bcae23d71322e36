/*
 * Draws a bitmap through a Matrix so it can be zoomed and panned inside an image view. onLayout
 * fits the bitmap to the view and fixes the base, minimum and maximum scale from that fit; touches
 * go to a gesture detector, a scale detector and this view's own one-finger pan logic, and all of
 * them change the shared matrix. translateBy and centerImage keep the image against the edges or
 * centred after each change, and a ScalePanListener hears about each scale, each pan and the end
 * of a change. The fit scale is only known after a layout with a bitmap set; until then the scale
 * stays 1.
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
import android.widget.ImageView;

/**
 * Handles pinch and zoom of the bitmap inside the view
 */
public class ScaleableImageView extends ImageView {

    /**
     * Bitmap drawn through the matrix; when it is null or zoom is off, onDraw hands drawing back
     * to ImageView.
     */
    private Bitmap img;
    private int imgWidth;
    private int imgHeight;
    /**
     * Translation that centres the fitted image, worked out in onLayout and reused by
     * resetTransform.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Last position of the active pointer, used to turn ACTION_MOVE positions into pan deltas.
     */
    private float lastTouchX;
    private float lastTouchY;
    ScalePanListener scalePanListener;

    /**
     * Zoom headroom over the fit scale: a fit scale of 0.5 gives a maxScale of 3.
     */
    private float maxScaleRatio = 6.0f;
    float baseScale = 1f;
    float minScale = baseScale;
    float maxScale = minScale * maxScaleRatio;

    /**
     * Id of the pointer that drives panning, -1 until the first ACTION_DOWN.
     */
    private int activePointerId = -1;

    float currentScale = baseScale;
    /**
     * Reusable buffer for Matrix.getValues; index 0 holds the x scale, 2 the x translation and 5
     * the y translation.
     */
    float[] matrixValues = new float[9];
    boolean hitEdge = false;
    boolean isScaling = false;
    private boolean zoomEnabled = true;

    /**
     * Set by any scale or pan so that notifyPanEnded fires onScalePanEnd once for the change.
     */
    boolean panChanged = false;

    /**
     * When set, onLayout fills the view instead of fitting inside it if the image and the view
     * share an orientation.
     */
    boolean cropFitEnabled = false;

    private PanGestureListener panListener;
    private GestureDetector gestureDetector;
    private ScaleGestureHandler scaleListener;
    ScaleGestureDetector scaleDetector;

    private Paint paint = new Paint();
    Matrix matrix;


    /**
     * Static so gesture handlers can report a scale step: it marks the change for notifyPanEnded,
     * refreshes matrixValues and passes the view size to the listener, whose exceptions are
     * swallowed.
     */
    static void notifyScaled(ScaleableImageView view, float scale, float x, float y) {
        view.panChanged = true;
        view.matrix.getValues(view.matrixValues);
        if (view.scalePanListener != null) {
            try {
                view.scalePanListener.onScale(scale, x, y, view.getWidth(), view.getHeight());
            } catch (Exception e) {
                // errors from the listener are ignored
            }
        }
    }

    /**
     * A zero pan re-runs the edge clamping of translateBy without moving the image on purpose.
     */
    static void clampTranslation(ScaleableImageView view) {
        view.translateBy(0, 0);
    }


    public ScaleableImageView(Context context) {
        super(context);
        // Both handlers get a back reference to this view; the detectors are fed from
        // onTouchEvent.
        panListener = new PanGestureListener(this, (byte) 0);
        gestureDetector = new GestureDetector(getContext(), panListener);
        scaleListener = new ScaleGestureHandler(this, (byte) 0);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        matrix = new Matrix();
    }

    public void setScalePanListener(ScalePanListener scalePanListner) {
        this.scalePanListener = scalePanListner;
    }

    /**
     * Turning zoom off drops back to the fitted transform.
     */
    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
        if (!zoomEnabled)
            resetTransform();
    }


    public void setCropFitEnabled(boolean enabled) {
        this.cropFitEnabled = enabled;
    }

    /**
     * Returns to the fit scale and centre from the last layout, clamps, redraws and sends
     * onScalePanEnd only if something had changed.
     */
    public final void resetTransform() {

        currentScale = minScale;

        matrix.setScale(currentScale, currentScale);
        matrix.postTranslate(offsetX, offsetY);
        centerImage();

        translateBy(0, 0);
        invalidate();

        notifyPanEnded();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Scales are set back to 1 before each fit, so a layout with no bitmap leaves the scale at
        // 1.
        minScale = 1f;
        baseScale = 1f;
        currentScale = baseScale;

        if (img != null) {
            imgWidth = img.getWidth();
            imgHeight = img.getHeight();

            float fw = imgWidth, fh = imgHeight;
            float vw = getWidth();
            float vh = getHeight();

            float target;

            // Crop fit, here for a portrait image in a portrait view and below for landscape in
            // landscape: the larger ratio fills the view and lets one side overflow. Example:
            // 600x1200 in 1080x1920 gives max(1.8, 1.6) = 1.8, an image of 1080x2160.
            if (cropFitEnabled && (fh > fw) && (vh > vw)) {

                target = Math.max(vw / fw, vh / fh);

            } else if (cropFitEnabled && (fw > fh) && (vw > vh)) {

                target = Math.max(vw / fw, vh / fh);

            } else if (fw >= fh && fw > vw || fh >= fw && fh > vh) {

                // Image larger than the view along its longer side: the smaller ratio fits it
                // whole. Example: 1000x500 in a 500x1000 view gives min(0.5, 2) = 0.5, so 500x250.
                target = Math.min(vw / fw, vh / fh);

            } else if (fw > vw) {
                // Reached when only the shorter side overflows, e.g. 600x800 in 500x1000 gives
                // 500/600, about 0.83.
                target = vw / fw;
            } else if (fh > vh) {
                target = vh / fh;
            } else {
                // Image fits both ways, so it is scaled up until one side meets the view: 200x100
                // in 1000x500 gives 5.
                target = Math.min(vw / fw, vh / fh);
            }


            // The fit scale becomes the base and the minimum, so panning is off at exactly this
            // scale, and maxScale is derived from it.
            if (currentScale != target) {

                currentScale = target;
                fw *= currentScale;
                fh *= currentScale;
                baseScale = minScale = currentScale;
                maxScale = baseScale * maxScaleRatio;

            }

            // Centres the scaled size; with crop fit the offset is negative on the overflowing
            // side, e.g. (1920 - 2160) / 2 = -120.
            offsetX = (vw - fw) / 2f;
            offsetY = (vh - fh) / 2f;

            matrix.setScale(currentScale, currentScale);
            matrix.postTranslate(offsetX, offsetY);
            // centerImage and the zero translateBy then correct the offsets against the real
            // matrix before the listener hears of the end.
            centerImage();

            translateBy(0, 0);

            notifyPanEnded();

            invalidate();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The superclass keeps the bitmap too, for when onDraw hands drawing back to ImageView.
        super.setImageBitmap(bitmap);
        img = bitmap;

        // Clears zoom and pan left from the previous bitmap; resetTransform then applies the scale
        // and offsets from the most recent layout.
        matrix.reset();

        if (img != null) {
            imgWidth = img.getWidth();
            imgHeight = img.getHeight();
        }

        resetTransform();
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Draws the bitmap through the matrix instead of ImageView's own drawing; save and restore
        // leave the canvas state unchanged for whatever draws next.
        if (img != null && zoomEnabled) {
            canvas.save();
            canvas.drawBitmap(img, matrix, paint);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Both detectors see every event before the single-pointer handling below, so a pinch and
        // a pan are tracked from the same stream.
        gestureDetector.onTouchEvent(ev);

        scaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();

                lastTouchX = x;
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // The lookup gives -1 if the active pointer is missing from this event, and the
                // move is then ignored.
                int pointerIndex = ev.findPointerIndex(activePointerId);

                if (pointerIndex != -1) {

                    float x = ev.getX(pointerIndex);
                    float y = ev.getY(pointerIndex);

                    isScaling = scaleDetector.isInProgress();

                    // Panning works only when zoomed away from the fit scale and not in the middle
                    // of a pinch.
                    if (!isScaling && currentScale != baseScale) {

                        float dx = (x - lastTouchX);
                        float dy = (y - lastTouchY);

                        float actualWidth = currentScale * imgWidth;
                        float actualHeight = currentScale * imgHeight;

                        float screenWidth = getWidth();
                        float screenHeight = getHeight();

                        // An axis on which the scaled image fits in the view gets no pan, so it
                        // stays centred.
                        if (actualWidth <= screenWidth) {
                            dx = 0;
                        }

                        if (actualHeight <= screenHeight) {
                            dy = 0;
                        }

                        if (dx != 0 || dy != 0) {
                            translateBy(dx, dy);
                        }

                        invalidate();
                    }

                    // Updated even when no pan happened, so the next move does not jump by the
                    // distance moved while scaling.
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Index of the lifted pointer, decoded from the action bits.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (ev.getPointerId(pointerIndex) == activePointerId) {

                    // If the driving pointer lifts, the other of the first two pointers takes over
                    // and its position resets the last touch, so the pan does not jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);

                    if (activePointerId != -1) {
                        lastTouchX = ev.getX(newPointerIndex);
                        lastTouchY = ev.getY(newPointerIndex);
                    }
                }

                isScaling = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                isScaling = false;
                break;
            }
        }

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;

    }

    /**
     * Applies a pan after clamping it so the scaled image leaves no gap at an edge on any axis
     * where it is larger than the view: the translation must stay in [-(image size - view size),
     * 0]. Example: an image 2000 wide in a 1000 view gives the range [-1000, 0]; at -900 a pan of
     * -300 is cut to -100. The listener gets the scale relative to minScale, so 1 at fit, plus the
     * new translation.
     */
    final void translateBy(float dx, float dy) {

        float actualWidth = currentScale * imgWidth;
        float actualHeight = currentScale * imgHeight;

        float screenWidth = getWidth();
        float screenHeight = getHeight();

        float maxDx = actualWidth - screenWidth;
        float maxDy = actualHeight - screenHeight;

        matrix.getValues(matrixValues);
        float dxCurrent = matrixValues[2];
        float dyCurrent = matrixValues[5];

        // hitEdge reports only whether the horizontal pan was clamped.
        hitEdge = false;
        if (actualWidth >= screenWidth ) {
            if (dxCurrent + dx <= -maxDx) {
                dx = -maxDx - dxCurrent;
                hitEdge = true;
            } else if (dxCurrent + dx >= 0) {
                dx = -dxCurrent;
                hitEdge = true;
            }
        }

        if (actualHeight >= screenHeight) {
            if (dyCurrent + dy <= -maxDy) {
                dy = -maxDy - dyCurrent;
            } else if (dyCurrent + dy >= 0) {
                dy = -dyCurrent;
            }
        }

        // A pan clamped to zero sends nothing to the listener and leaves panChanged as it was.
        if (dx != 0 || dy != 0) {

            matrix.postTranslate(dx, dy);

            matrix.getValues(matrixValues);
            float relativeScale = matrixValues[0] / minScale;
            float panX = matrixValues[2];
            float panY = matrixValues[5];
            panChanged = true;

            matrix.getValues(matrixValues);

            if (scalePanListener != null) {
                try {
                    scalePanListener.onPan(relativeScale, panX, panY, getWidth(), getHeight());
                } catch (Exception e) {
                    // errors from the listener are ignored
                }
            }
        }
    }

    /**
     * Centres the image on any axis where its scaled size fits in the view and keeps the current
     * translation on the other axis. Example: a 500 wide image in a 1000 view needs translation
     * 250, so from 100 it moves by 150.
     */
    final void centerImage() {
        matrix.getValues(matrixValues);

        float dx = 0, dy = 0;

        float scale = matrixValues[0];
        float dxCurrent = matrixValues[2];
        float dyCurrent = matrixValues[5];

        float imageWidth = scale * imgWidth;
        float imageHeight = scale * imgHeight;
        int screenWidth = getWidth();
        int screenHeight = getHeight();

        if (imageWidth <= screenWidth ) {
            dx = ((screenWidth - imageWidth) / 2);
        } else {
            dx = dxCurrent;
        }

        if (imageHeight <= screenHeight) {
            dy = ((screenHeight - imageHeight) / 2);
        } else {
            dy = dyCurrent;
        }

        // Turns the target translations into deltas, because postTranslate adds to the current
        // ones.
        dx -= dxCurrent;
        dy -= dyCurrent;

        matrix.postTranslate(dx, dy);
    }

    /**
     * Fires onScalePanEnd at most once per change and clears the flag first, so a listener exception
     * cannot cause a repeat.
     */
    private void notifyPanEnded() {

        if (panChanged) {

            panChanged = false;

            if (scalePanListener != null) {
                try {
                    scalePanListener.onScalePanEnd();
                } catch (Exception e) {
                    // errors from the listener are ignored
                }
            }
        }
    }
}
