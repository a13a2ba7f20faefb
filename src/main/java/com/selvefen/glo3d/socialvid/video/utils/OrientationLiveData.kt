package com.selvefen.glo3d.socialvid.video.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.view.OrientationEventListener
import android.view.Surface

import androidx.lifecycle.LiveData

/**
 * Calculates closest 90-degree orientation to compensate for the device
 * rotation relative to sensor orientation, i.e., allows user to see camera
 * frames with the expected orientation.
 */
class OrientationLiveData(context: Context, characteristics: CameraCharacteristics)
    : LiveData<Int>() {
    /**
     * Uses the application context so the listener does not keep the passed Context, for example
     * an Activity, alive.
     */
    private val listener = object : OrientationEventListener(context.applicationContext){
        override fun onOrientationChanged(orientation: Int) {
            // Each bucket is centred on a right angle with 45 degree edges. The unknown value -1,
            // reported when the device lies flat, falls to ROTATION_0, as does 316..359.
            val rotation = when (orientation) {
                in 46..135 -> Surface.ROTATION_90
                in 136..225 -> Surface.ROTATION_180
                in 226..315 -> Surface.ROTATION_270
                else -> Surface.ROTATION_0
            }

            val relative = computeRelativeRotation(characteristics, rotation)
            // Emits only on change. postValue delivers on the main thread.
            if (value == null || relative != value) postValue(relative)
        }
    }

    override fun onActive() {
        super.onActive()
        // The sensor listener runs only while the LiveData has active observers.
        listener.enable()
    }

    override fun onInactive() {
        super.onInactive()
        listener.disable()
    }
    companion object {

        /**
         * Computes rotation required to transform from the camera sensor orientation to the
         * device's current orientation in degrees.
        *
        * @param characteristics the [CameraCharacteristics] to query for the sensor orientation.
        * @param surfaceRotation the current device orientation as a Surface constant
        * @return the relative rotation from the camera sensor to the current device orientation.
                 */
                @JvmStatic
                        private fun computeRelativeRotation(
                characteristics: CameraCharacteristics,
                surfaceRotation: Int
       ): Int {
            // Reverse device orientation for front-facing cameras
            val sign =
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            ) 1 else -1

            // Get the device orientation in degrees

            val deviceOrientation = when (surfaceRotation) {
                // Any other constant is treated as 0 degrees.
                Surface.ROTATION_0 -> { 0 }
                Surface.ROTATION_90 -> { 90 }
                Surface.ROTATION_180 -> { 180 }
                Surface.ROTATION_270 -> { 270 }
                else -> 0
            }

            // Calculate desired JPEG orientation relative to camera orientation to make
            // the image upright relative to the device orientation
            val jpegOrientation =
                    (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!  - (deviceOrientation * sign) + 360) % 360

            // Adding 360 keeps Kotlin's % non-negative. Back camera, sensor 90, device 90:
            // (90+90+360)%360 = 180. Front camera, sensor 270, device 90: (270-90+360)%360 = 180.
            // A missing SENSOR_ORIENTATION throws.
            return jpegOrientation
        }
    }
}
