package com.selvefen.glo3d.view.imageview.photoview;

import android.widget.ImageView;

/**
 * A callback to be invoked when the Photo is tapped with a single
 * tap.
 */
public interface OnPhotoTapListener {

    /**
     * Receives the view that was single tapped and the tap position.
     */
    void onPhotoTap(ImageView view, float x, float y);
}
