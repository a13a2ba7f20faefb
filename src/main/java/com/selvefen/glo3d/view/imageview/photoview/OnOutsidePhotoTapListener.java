package com.selvefen.glo3d.view.imageview.photoview;

import android.widget.ImageView;

/**
 * Interface definition for callback to be invoked when the Photo is tapped with a single tap, outside of
 * the Photo's displayable bounds
 */
public interface OnOutsidePhotoTapListener {

    /**
     * A callback to receive where and if a tap has taken place outside the photo view
     *
     * @param imageView - ImageView that the tap was detected on
     */

	void onOutsidePhotoTap(ImageView imageView);
}
