// Stand-in for the panorama renderer's PLUtils: bitmap scaling and display density.
package com.tortelio.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class PLUtils {

    /**
     * Scales down so neither side exceeds maxSize, keeping the aspect ratio; a bitmap already small
     * enough is returned as is. With recycle true the source is recycled once a copy was made.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int maxSize, boolean recycle) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= maxSize && h <= maxSize) return bitmap;
        float scale = (float) maxSize / Math.max(w, h);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        if (recycle && scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    /**
     * Physical pixels per inch of the display, averaged over both axes.
     */
    public static float getDisplayPPI() {
        android.util.DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return (dm.xdpi + dm.ydpi) / 2f;
    }
}
