package com.selvefen.glo3d.automotive.pano360.theta360.network;

/**
 * The bytes of a file downloaded from the camera.
 */
public class ImageData {

    public byte[] rawData;

    public ImageData(byte[] rawData) {
        this.rawData = rawData;
    }
}
