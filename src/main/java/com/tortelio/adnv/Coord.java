/*
 * Mutable holder for a radius plus pitch and yaw angles, which HotspotHelper fills in degrees.
 */
package com.tortelio.adnv;

public class Coord {

    public float r;
    public float pitch;
    public float yaw;

    public Coord() {
        this.r = 0.0f;
        this.pitch = 0.0f;
        this.yaw = 0.0f;
    }

    public Coord(float r, float pitch, float yaw) {
        this.r = r;
        this.pitch = pitch;
        this.yaw = yaw;
    }
}
