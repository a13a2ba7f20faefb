package com.selvefen.glo3d.view.imageview;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lets the owner of an ImageView360 supply a frame itself: asked with the frame index, it fills
 * the view's image and frame label.
 */
public interface Image360OutSourceListener {

    void onRequestBitmap(int index, TextView tvFileName, ImageView ivFrame);
}
