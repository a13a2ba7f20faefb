// Stand-in for the Insta360 SDK's PreviewStreamResolution.
package com.arashivision.sdkcamera.camera.resolution;

public enum PreviewStreamResolution {
    STREAM_1440_720_30FPS
}
