package com.selvefen.glo3d.automotive.pano360.theta360.model;

/**
 * Only two sizes are offered; each constant names its width by height in pixels.
 */
public enum ImageSize {
    /**
     * Defines Image size of 2048 x 1024.
     */
    IMAGE_SIZE_2048x1024,

    /**
     * Defines Image size of 5376 x 2688.
     */
    IMAGE_SIZE_5376x2688
}
