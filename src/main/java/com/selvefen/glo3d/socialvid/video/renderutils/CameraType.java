/*
 * Back and Front cameras; their ordinals 0 and 1 index arrays and message codes.
 */
package com.selvefen.glo3d.socialvid.video.renderutils;

public enum  CameraType {
    Back, Front
}
