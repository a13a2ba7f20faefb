// Stand-in for the Insta360 SDK's PlayerViewListener.
package com.arashivision.sdkmedia.player.listener;

public interface PlayerViewListener {
    void onLoadingFinish();

    void onReleaseCameraPipeline();
}
