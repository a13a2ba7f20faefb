/*
 * Carries one azimuth, pitch and roll reading plus a timestamp in milliseconds, and can blend a
 * requested pose toward a ready one.
 */
package com.selvefen.glo3d.automotive.capture.sensor

/**
 * The value that represents a device's orientation: azimuth, pitch, roll
 */
class DevicePosition {
    constructor() {
        azimuth = Angle(0f)
        pitch = Angle(0f)
        roll = Angle(0f)
        elapsedTime = 0L
    }

    constructor(azimuth: Angle, pitch: Angle, roll: Angle, elapsedTime: Long) {
        this.azimuth = azimuth
        this.pitch = pitch
        this.roll = roll
        this.elapsedTime = elapsedTime
    }

    var azimuth: Angle
    var pitch: Angle
    var roll: Angle

    var elapsedTime: Long

    companion object {
        /**
         * Keeps the ready azimuth but moves pitch and roll 70% of the way from request to ready,
         * working in the -180..180 form. Example: request pitch 10 and ready 350 (-10) give 10 +
         * (-20 * 0.7) = -4.
         */
        fun adjustAngle(request: DevicePosition, ready: DevicePosition): DevicePosition {
            val azimuth = ready.azimuth.accurateDegree
            val pitch = request.pitch.standardize2() + (ready.pitch.standardize2() - request.pitch.standardize2()) * 0.7F
            val roll =
                request.roll.standardize2() + (ready.roll.standardize2() - request.roll.standardize2()) * 0.7F
            return DevicePosition(
                Angle(azimuth), Angle(pitch), Angle(
                    roll
                ), ready.elapsedTime
            )
        }
    }
}
