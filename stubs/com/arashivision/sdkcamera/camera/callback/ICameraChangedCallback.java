// Stand-in for the Insta360 SDK's ICameraChangedCallback.
package com.arashivision.sdkcamera.camera.callback;

public interface ICameraChangedCallback {
    void onCameraStatusChanged(boolean enabled);

    default void onCameraConnectError(int errorCode) {
    }
}
