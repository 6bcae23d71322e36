/*
 * Stand-in for Genius-Android's Blur (net.qiujuer.genius.graphics.Blur), under the method name the
 * app's code uses: a box blur in plain Java in place of the library's native blur.
 */
package net.qiujuer.genius.graphics;

import android.graphics.Bitmap;

public final class Blur {
    private static final int RADIUS = 3;

    private Blur() {
    }

    /**
     * A blurred copy of the bitmap: each pixel becomes the mean of the (2 * RADIUS + 1) pixels
     * around it, first along the rows, then along the columns; pixels past the edge repeat the edge.
     */
    public static Bitmap a(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();
        int[] pixels = new int[width * height];
        int[] rowsBlurred = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        blurLines(pixels, rowsBlurred, height, width, width, 1);
        blurLines(rowsBlurred, pixels, width, height, 1, width);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Blurs each of the lines: line l starts at l * lineStride, and its length pixels lie step
     * apart.
     */
    private static void blurLines(int[] src, int[] dst, int lines, int length, int lineStride, int step) {
        int count = 2 * RADIUS + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStride;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = i - RADIUS; k <= i + RADIUS; k++) {
                    int color = src[start + Math.min(length - 1, Math.max(0, k)) * step];
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                }
                dst[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
