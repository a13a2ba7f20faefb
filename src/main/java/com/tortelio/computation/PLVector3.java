// Stand-in for the panorama renderer's PLVector3: a mutable 3D vector.
package com.tortelio.computation;

/**
 * Methods taking a boolean return a new vector when it is true and change this one when it is
 * false; sub(v) without it returns a new vector.
 */
public class PLVector3 {
    public float x;
    public float y;
    public float z;

    public PLVector3() {
    }

    public PLVector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static PLVector3 vector3(float x, float y, float z) {
        return new PLVector3(x, y, z);
    }

    public PLVector3 setValues(PLVector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
        return this;
    }

    public PLVector3 sub(PLVector3 v) {
        return sub(v, true);
    }

    public PLVector3 sub(PLVector3 v, boolean newInstance) {
        PLVector3 r = newInstance ? new PLVector3() : this;
        r.x = x - v.x;
        r.y = y - v.y;
        r.z = z - v.z;
        return r;
    }

    public PLVector3 add(PLVector3 v, boolean newInstance) {
        PLVector3 r = newInstance ? new PLVector3() : this;
        r.x = x + v.x;
        r.y = y + v.y;
        r.z = z + v.z;
        return r;
    }

    public PLVector3 multf(float f, boolean newInstance) {
        PLVector3 r = newInstance ? new PLVector3() : this;
        r.x = x * f;
        r.y = y * f;
        r.z = z * f;
        return r;
    }

    public PLVector3 crossProduct(PLVector3 v) {
        return new PLVector3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /**
     * Scales to length 1; a zero vector stays zero.
     */
    public PLVector3 normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len > 0f) {
            x /= len;
            y /= len;
            z /= len;
        }
        return this;
    }
}
