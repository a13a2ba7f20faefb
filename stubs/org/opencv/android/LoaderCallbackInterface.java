// Stand-in for OpenCV Android's LoaderCallbackInterface: the callback told whether the native library loaded.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
