/*
 * A TextView drawn in the bundled Roboto Light font that keeps only bold, whether it comes from
 * XML or from later setTypeface calls.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Custom TextView that defaults to our custom typeface.
 */
public class CustomTextView extends AppCompatTextView {

    private static Typeface lightTypeface;

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The font is shared across instances and loaded from assets once, on the first
        // construction.
        if (lightTypeface == null) {
            lightTypeface = android.graphics.Typeface.createFromAsset(getContext().getAssets(), "font/Roboto-Light.ttf");
        }

        int style = Typeface.NORMAL;
        if (attrs != null) {
            // The raw attribute string is compared, so only the exact value "0x1" gives bold and
            // every other value gives normal.
            String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            if ("0x1".equals(textStyle)) {
                style = Typeface.BOLD;
            }
        }

        setTypeface(lightTypeface, style);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The requested typeface is applied first and then replaced by the light font in bold or
        // plain, so callers cannot switch to another font.
        super.setTypeface(tf, style);
        if (style == Typeface.BOLD) {
            super.setTypeface(lightTypeface, Typeface.BOLD);
        } else {
            super.setTypeface(lightTypeface);
        }
    }
}
