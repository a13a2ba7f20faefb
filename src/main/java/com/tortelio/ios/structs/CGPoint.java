// Stand-in for the panorama renderer's CGPoint: a 2D point in view pixels.
package com.tortelio.ios.structs;

public class CGPoint {
    public float x;
    public float y;

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
