// Stand-in for the Insta360 SDK's CaptureParamsBuilder: the stand-in player shows frames as they come, so it needs none of these values.
package com.arashivision.sdkmedia.player.capture;

public class CaptureParamsBuilder {
    public CaptureParamsBuilder setCameraType(String cameraType) {
        return this;
    }

    public CaptureParamsBuilder setMediaOffset(String mediaOffset) {
        return this;
    }

    public CaptureParamsBuilder setMediaOffsetV2(String mediaOffset) {
        return this;
    }

    public CaptureParamsBuilder setMediaOffsetV3(String mediaOffset) {
        return this;
    }

    public CaptureParamsBuilder setCameraSelfie(boolean selfie) {
        return this;
    }

    public CaptureParamsBuilder setGyroTimeStamp(long timeStamp) {
        return this;
    }

    public CaptureParamsBuilder setBatteryType(int batteryType) {
        return this;
    }
}
