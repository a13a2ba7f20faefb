/*
 * Streams rotation-vector orientation to one listener and reports each new pose together with the
 * pose from the previous reading. Unlike the azimuth tracker, it keeps no recording state. It
 * drops readings only while accuracy is unreliable and stamps every position with zero elapsed
 * time.
 */
package com.selvefen.glo3d.automotive.capture.sensor

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

class PinchOrientation(private val activity: Activity) : SensorEventListener {

    interface Listener {
        fun onXRotation(newPosition: DevicePosition, prevPosition: DevicePosition?)
    }

    private var mListener: Listener? = null
    private var mCurrentPos: DevicePosition? = null
    private var mPrevPos: DevicePosition? = null

    private var mLastAccuracy = 0
    private var mSensorManager: SensorManager
    private var mRotationSensor: Sensor?

    init {
        mSensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    }

    fun getActivity(): Activity {
        return activity
    }

    fun isSupport(): Boolean {
        return mRotationSensor != null
    }

    /**
     * Passing the same listener again does nothing, and a different one replaces it. When the
     * sensor is missing, the listener is stored but never called.
     */
    fun startListening(listener: Listener) {
        if (mListener == listener) {
            return
        }
        mListener = listener
        if (mRotationSensor == null) {
            Log.w(
                javaClass.simpleName,
                "Rotation vector sensor not available; will not provide orientation data."
            )
            return
        }
        mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_FASTEST)
    }

    /**
     * Unregisters this object from all sensors and clears the listener, so late events are
     * dropped.
     */
    fun stopListening() {
        mSensorManager.unregisterListener(this)
        mListener = null
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (mLastAccuracy != accuracy) {
            mLastAccuracy = accuracy
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (mListener == null) return
        if (mLastAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return
        }
        if (event.sensor != mRotationSensor) return

        val orientation = computesOrientations(event.values)
        mCurrentPos = orientation
        // prevPosition is null on the first reading after construction. stopListening does not
        // reset it, so after a restart the first call reports the last pose from before.
        mListener?.onXRotation(mCurrentPos!!, mPrevPos)
        // Stores a new object computed from the same values instead of mCurrentPos, so the
        // instance handed to the listener and the stored previous pose are separate objects.
        mPrevPos = computesOrientations(event.values)
    }

    private fun computesOrientations(values: FloatArray): DevicePosition {
        val mOrientation = FloatArray(3)
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values)
        SensorManager.getOrientation(rotationMatrix, mOrientation)
        val azimuth = (Math.toDegrees(mOrientation[0].toDouble()) + 360.0) % 360.0
        val pitch = (Math.toDegrees(mOrientation[1].toDouble()) + 360.0) % 360.0
        val roll = (Math.toDegrees(mOrientation[2].toDouble()) + 360.0) % 360.0
        return DevicePosition(Angle(azimuth.toFloat()), Angle(pitch.toFloat()), Angle(roll.toFloat()), 0L)
    }
}
