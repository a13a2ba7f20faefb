package com.selvefen.glo3d.view.imageview;

/**
 * Touches on an ImageView360 and turns of the device.
 */
public interface Image360ActionListener {

    void onFingerDown();

    void onFingerUp();

    /**
     * The rotation in degrees (0, 90 or -90) the image has turned to follow the device.
     */
    void onOrientationChange(int orientation);
}
