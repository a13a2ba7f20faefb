// Stand-in for the panorama renderer's PLICamera: view direction (pitch/yaw, degrees) and field of view.
package com.tortelio;

public interface PLICamera {
    float getPitch();

    float getYaw();

    float getFov();

    void setFov(float fov);

    float getFovMin();

    float getFovMax();

    float getFovSensitivity();

    void lookAt(float pitch, float yaw);

    void lookAt(float pitch, float yaw, boolean animated);
}
