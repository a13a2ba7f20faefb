// Stand-in for the panorama renderer's camera: keeps pitch, yaw and fov and tells the showing view.
package com.tortelio;

/**
 * Pitch is clamped to -90..90, yaw wrapped to -180..180 and fov clamped to FOV_MIN..FOV_MAX (degrees
 * of panorama across the view width).
 */
class PLCamera implements PLICamera {

    static final float FOV_MIN = 30f;
    static final float FOV_MAX = 90f;

    private float mPitch;
    private float mYaw;
    private float mFov = FOV_MAX;
    // Exponent applied to pinch scale factors: 1 zooms exactly with the fingers.
    private float mFovSensitivity = 1f;
    // The view showing this camera's panorama, or null while the panorama is not shown.
    private PLView mView;

    void attach(PLView view) {
        mView = view;
    }

    @Override
    public float getPitch() {
        return mPitch;
    }

    @Override
    public float getYaw() {
        return mYaw;
    }

    @Override
    public float getFov() {
        return mFov;
    }

    @Override
    public void setFov(float fov) {
        mFov = Math.max(FOV_MIN, Math.min(FOV_MAX, fov));
        if (mView != null) mView.onCameraChanged();
    }

    @Override
    public float getFovMin() {
        return FOV_MIN;
    }

    @Override
    public float getFovMax() {
        return FOV_MAX;
    }

    @Override
    public float getFovSensitivity() {
        return mFovSensitivity;
    }

    @Override
    public void lookAt(float pitch, float yaw) {
        lookAt(pitch, yaw, false);
    }

    /**
     * Turns at once (no animation here) and then reports the finished look-at to the showing view's
     * listener, with the animated flag as given.
     */
    @Override
    public void lookAt(float pitch, float yaw, boolean animated) {
        rotateTo(pitch, yaw);
        if (mView != null) mView.onCameraLookedAt(this, animated);
    }

    /**
     * Turns without a look-at report; used for drags.
     */
    void rotateTo(float pitch, float yaw) {
        mPitch = Math.max(-90f, Math.min(90f, pitch));
        mYaw = wrapYaw(yaw);
        if (mView != null) mView.onCameraChanged();
    }

    void reset() {
        mPitch = 0f;
        mYaw = 0f;
        mFov = FOV_MAX;
        if (mView != null) mView.onCameraChanged();
    }

    static float wrapYaw(float yaw) {
        yaw %= 360f;
        if (yaw > 180f) yaw -= 360f;
        else if (yaw < -180f) yaw += 360f;
        return yaw;
    }
}
