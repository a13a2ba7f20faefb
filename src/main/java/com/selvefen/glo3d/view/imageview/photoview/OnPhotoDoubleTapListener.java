/*
 * Receives a double tap on a photo view and its coordinates.
 */
package com.selvefen.glo3d.view.imageview.photoview;

import android.widget.ImageView;

public interface OnPhotoDoubleTapListener {
    void onPhotoDoubleTap(ImageView view, float x, float y);
}
