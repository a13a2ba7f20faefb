// Stand-in for the panorama renderer's PLPosition: a 3D point.
package com.tortelio.structs;

public class PLPosition {
    public float x;
    public float y;
    public float z;

    public PLPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static PLPosition PLPositionMake(float x, float y, float z) {
        return new PLPosition(x, y, z);
    }
}
