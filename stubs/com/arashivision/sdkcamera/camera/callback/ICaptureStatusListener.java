// Stand-in for the Insta360 SDK's ICaptureStatusListener; onCaptureFinish gets the camera paths of the new files, or null.
package com.arashivision.sdkcamera.camera.callback;

public interface ICaptureStatusListener {
    default void onCaptureStarting() {
    }

    default void onCaptureWorking() {
    }

    default void onCaptureStopping() {
    }

    void onCaptureFinish(String[] filePaths);
}
