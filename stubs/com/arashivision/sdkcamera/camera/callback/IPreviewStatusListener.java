// Stand-in for the Insta360 SDK's IPreviewStatusListener.
package com.arashivision.sdkcamera.camera.callback;

public interface IPreviewStatusListener {
    void onOpened();

    void onIdle();

    void onError();
}
