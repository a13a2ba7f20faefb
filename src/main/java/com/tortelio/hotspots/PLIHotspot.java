// Stand-in for the panorama renderer's PLIHotspot: a marker at a pitch/yaw with textures and app data.
package com.tortelio.hotspots;

import com.tortelio.PLIImage;

public interface PLIHotspot {
    long getIdentifier();

    /**
     * Vertical angle (pitch) in degrees.
     */
    float getAtv();

    /**
     * Horizontal angle (yaw) in degrees.
     */
    float getAth();

    Object getData();

    void setData(Object data);

    /**
     * The texture drawn for the hotspot, the last one added; null when it has none.
     */
    PLIImage getImage();

    void addImage(PLIImage image);

    void removeAllTextures();
}
