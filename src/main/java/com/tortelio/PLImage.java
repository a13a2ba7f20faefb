// Stand-in for the panorama renderer's PLImage: wraps a bitmap, optionally as a private copy.
package com.tortelio;

import android.graphics.Bitmap;

public class PLImage implements PLIImage {

    private final Bitmap mBitmap;

    /**
     * With copy true the image keeps its own copy, so the caller may recycle the given bitmap.
     */
    public PLImage(Bitmap bitmap, boolean copy) {
        if (copy && bitmap != null) {
            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            mBitmap = bitmap.copy(config, false);
        } else {
            mBitmap = bitmap;
        }
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
