// Stand-in for the panorama renderer's PLIImage: a bitmap used as a panorama or hotspot texture.
package com.tortelio;

import android.graphics.Bitmap;

public interface PLIImage {
    Bitmap getBitmap();
}
