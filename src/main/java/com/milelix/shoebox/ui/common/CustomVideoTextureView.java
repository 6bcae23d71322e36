/*
 * A TextureView that sizes itself to fit a video's aspect ratio inside the space it is offered,
 * and before Lollipop also rotates itself for rotated videos. Callers set the public videoWidth,
 * videoHeight and rotation fields before layout. Until both dimensions are positive, or while
 * transforms are turned off, it measures like a normal view.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

public class CustomVideoTextureView extends TextureView {

    public int videoWidth;
    public int videoHeight;
    public int rotation;

    public int rawWidth;
    public int rawHeight;

    private boolean doNotTransform;

    public CustomVideoTextureView(Context context) {
        this(context, null);
    }

    public CustomVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDoNotTransform(boolean doNotTransform) {
        this.doNotTransform = doNotTransform;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (doNotTransform || videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int realHeight;
        int realWidth;

        // The axis with the smaller scale factor limits the fit. Example: a 1080x1920 box holding
        // 1920x1080 video gives 0.5625 <= 1.78, so the width is 1080 and the height is
        // 1080*1080/1920 = 607.
        if ((float) width / videoWidth <= (float) height / videoHeight) {
            realWidth = width;
            realHeight = videoHeight * realWidth / videoWidth;
        } else {
            realHeight = height;
            realWidth = videoWidth * realHeight / videoHeight;
        }

        // Before Lollipop, quarter-turn rotations swap the measured sides, so the view still
        // covers the fitted area after it is rotated.
        if (isPreLollipop() && (rotation == 90 || rotation == 270)) {
            int tmp = realWidth;
            realWidth = realHeight;
            realHeight = tmp;
        }

        setMeasuredDimension(realWidth, realHeight);

        if (isPreLollipop() && rotation != 0) {
            setPivotX(realWidth / 2);
            setPivotY(realHeight / 2);
            setRotation(rotation);
        }
    }

    private static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
