// Stand-in for the Insta360 SDK's ICameraOperateCallback.
package com.arashivision.sdkcamera.camera.callback;

public interface ICameraOperateCallback {
    void onSuccessful();

    void onFailed();

    void onCameraConnectError();
}
