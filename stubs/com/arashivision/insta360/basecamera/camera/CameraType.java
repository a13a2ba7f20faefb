// Stand-in for the Insta360 SDK's CameraType: the camera models, by the type string a camera reports.
package com.arashivision.insta360.basecamera.camera;

public enum CameraType {
    NANOS("Nano S"), ONEX2("ONE X2"), X3("X3"), X4("X4");

    public final String type;

    CameraType(String type) {
        this.type = type;
    }

    /** null for an unknown type. */
    public static CameraType getForType(String type) {
        for (CameraType t : values()) {
            if (t.type.equals(type)) return t;
        }
        return null;
    }
}
