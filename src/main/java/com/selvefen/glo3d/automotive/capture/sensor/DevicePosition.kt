package com.selvefen.glo3d.automotive.capture.sensor

/**
 * The value that represents a device's orientation: azimuth, pitch, roll
 */
class DevicePosition {
    constructor() {
        mAzimuth = Angle(0f)
        mPitch = Angle(0f)
        mRoll = Angle(0f)
        mElapsedTime = 0L
    }

    constructor(azimuth: Angle, pitch: Angle, roll: Angle, elapsedTime: Long) {
        mAzimuth = azimuth
        mPitch = pitch
        mRoll = roll
        mElapsedTime = elapsedTime
    }

    private var mAzimuth: Angle
    private var mPitch: Angle
    private var mRoll: Angle

    private var mElapsedTime: Long

    fun getAzimuth(): Angle {
        return mAzimuth;
    }

    fun getElapsedTime(): Long {
        return mElapsedTime;
    }

    fun getPitch(): Angle {
        return mPitch;
    }

    fun getRoll(): Angle {
        return mRoll;
    }

    fun setAzimuth(azimuth: Angle) {
        mAzimuth = azimuth;
    }

    fun setElapsedTime(elapsedTime: Long) {
        mElapsedTime = elapsedTime;
    }

    fun setPitch(pitch: Angle) {
        mPitch = pitch;
    }

    fun setRoll(roll: Angle) {
        mRoll = roll;
    }

    companion object {
        /**
         * Keeps ready's azimuth and elapsed time. Pitch and roll move 70% of the way from request
         * to ready, after angles above 180 are shifted to negatives by standardize2. Example:
         * request pitch 10 and ready pitch 20 give 17.
         */
        fun adjustAngle(request: DevicePosition, ready: DevicePosition): DevicePosition {
            val azimuth = ready.getAzimuth().getAccurateDegree()
            val pitch = request.getPitch().standardize2() + (ready.getPitch().standardize2() - request.getPitch().standardize2()) * 0.7F
            val roll =
                request.getRoll().standardize2() + (ready.getRoll().standardize2() - request.getRoll().standardize2()) * 0.7F
            return DevicePosition(
                Angle(azimuth), Angle(pitch), Angle(
                    roll
                ), ready.mElapsedTime
            )
        }
    }
}
