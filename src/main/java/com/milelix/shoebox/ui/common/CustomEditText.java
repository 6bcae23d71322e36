/*
 * An AppCompat edit text that sends every setTypeface call to the bundled Roboto Light font.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class CustomEditText extends android.support.v7.widget.AppCompatEditText {

    private static Typeface lightTypeface;

    public CustomEditText(Context context) {
        this(context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The font is loaded from assets on the first setTypeface call and then shared by all
        // instances through the static field.
        if (lightTypeface == null) {
            lightTypeface = android.graphics.Typeface.createFromAsset(getContext().getAssets(), "font/Roboto-Light.ttf");
        }
        // The passed typeface is ignored, and any style other than bold becomes plain.
        if (style == Typeface.BOLD) {
            super.setTypeface(lightTypeface, Typeface.BOLD);
        } else {
            super.setTypeface(lightTypeface);
        }
    }
}
