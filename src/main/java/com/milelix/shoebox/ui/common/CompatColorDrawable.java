/*
 * A ColorDrawable whose alpha changes take effect only on API 17 (Jelly Bean MR1) and later.
 */
package com.milelix.shoebox.ui.common;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;

public final class CompatColorDrawable extends ColorDrawable{

    public CompatColorDrawable (int color) {
        super(color);
    }

    public static boolean isAlphaSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public final void setAlphaSafe(int alpha) {
        // Below that level the call does nothing and the color keeps its own alpha.
        if (!isAlphaSupported()) {
            return;
        }
        super.setAlpha(alpha);
    }

}
