// Stand-in for OpenCV Android's OpenCVLoader: loads the desktop OpenCV natives bundled in org.openpnp:opencv.
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    private OpenCVLoader() {
    }

    /** Loads the native library; true on success. Repeated calls reuse the first load. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "Cannot load OpenCV native library", e);
            return false;
        }
    }

    /** Loads the library, then reports SUCCESS or INIT_FAILED to the callback on the main looper. */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onManagerConnected(initDebug() ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED));
        return true;
    }
}
