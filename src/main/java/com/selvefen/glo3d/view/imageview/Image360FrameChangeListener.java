package com.selvefen.glo3d.view.imageview;

/**
 * Called with the frame number an ImageView360 has just shown.
 */
public interface Image360FrameChangeListener {

    void onFrameChange(int frameNumber);
}
