// Stand-in for the Insta360 SDK's CameraLogger: debug logging tagged with the class name.
package com.arashivision.insta360.basecamera.log;

import android.util.Log;

public class CameraLogger {
    private final String tag;

    private CameraLogger(String tag) {
        this.tag = tag;
    }

    public static CameraLogger getLogger(Class<?> cls) {
        return new CameraLogger(cls.getSimpleName());
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }
}
