/*
 * Turns rotation-vector readings into azimuth, pitch and roll and, while recording, tracks how far
 * the device has turned about its vertical axis since recording began. Every accurate reading goes
 * to onPositionChange. startRecording clears the start, previous and current positions and the set
 * of visited 45-degree sectors, and the first reading after that becomes the start. Later readings
 * whose azimuth moves beyond the shared tolerance produce onZRotation with the turn measured from
 * the start. onFullZRotation fires once all eight sectors have been seen and that turn is near 0
 * or 360.
 */
package com.selvefen.glo3d.automotive.capture.sensor

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import android.util.Range
import android.view.WindowManager
import com.selvefen.glo3d.automotive.capture.utility.RecordingTimer

class AzimuthOrientation(val activity: Activity, val recordingTimer: RecordingTimer? = null) :
    SensorEventListener {

    enum class Direction {
        ToRight,
        ToLeft
    }

    interface Listener {
        fun onStartRecording(startPosition: DevicePosition)
        fun onPositionChange(position: DevicePosition)
        fun onZRotation(newPosition: DevicePosition, prevPosition: DevicePosition, elapsedPosition: DevicePosition, direction: Direction)
        fun onFullZRotation(startPosition: DevicePosition, endPosition: DevicePosition)
    }

    private var mListener: Listener? = null
    private var mCurrentPos: DevicePosition? = null
    private var mPrevPos: DevicePosition? = null
    private var mStartPos: DevicePosition? = null

    /**
     * Last accuracy reported by onAccuracyChanged. It starts at 0, so readings are ignored until
     * the sensor reports an accuracy above medium.
     */
    private var mLastAccuracy = 0
    private var mWindowManager: WindowManager
    private var mSensorManager: SensorManager

    private var mRotationSensor: Sensor?

    private var isRecording = false

    /**
     * Sector numbers 1 to 8 visited since startRecording; a full turn needs all eight.
     */
    private var segmentTraverse: MutableSet<Int>


    init {
        mWindowManager = activity.window.windowManager
        mSensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        segmentTraverse = mutableSetOf()
    }

    companion object {
        fun getInstance(activity: Activity) = AzimuthOrientation(activity)

        val circleSegmentAngles: List<Range<Float>> = listOf(
            Range(0.0f, 90.0f),
            Range(90.0f, 180.0f),
            Range(180.0f, 270.0f),
            Range(270.0f, 360.0f),
        )
    }

    /**
     * These setters change the tolerance held in ConstSensor's companion, so they affect every
     * Angle comparison in the process, not only this instance.
     */
    fun makePoorSensitive() {
        ConstSensor.angleSensitive = 1.0f
    }

    fun makeMediumSensitive() {
        ConstSensor.angleSensitive = 0.5f
    }

    fun makeStrongSensitive() {
        ConstSensor.angleSensitive = 0.1f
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
        // Only readings with high accuracy are used
        if (mLastAccuracy <= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            return
        }
        // onPositionChange is sent before the sensor and recording checks, so it fires for every
        // accepted reading even when not recording.
        val orientation = computesOrientations(event.values)
        mListener?.onPositionChange(orientation)
        if (event.sensor != mRotationSensor) return
        if (!isRecording) return

        // The first reading after startRecording becomes the fixed reference for all elapsed
        // turns.
        if (mStartPos == null) {
            mStartPos = orientation
            mListener?.onStartRecording(mStartPos!!)
        }
        mCurrentPos = orientation
        computeSegmentTraverse(orientation)
        if (mCurrentPos?.azimuth == null) return
        // Angle.equals treats azimuths within the tolerance as equal, so small jitter is skipped
        // and mPrevPos stays at the last reading that moved. On the first step mPrevPos is null,
        // equals returns false, and processing continues.
        if (mCurrentPos!!.azimuth.equals(mPrevPos?.azimuth)) return

        // The difference from the previous azimuth, or from the start on the first step, wrapped
        // into [-180, 180]. Crossing 0, as in 359 to 1, gives 2.
        var zDegree = mCurrentPos!!.azimuth.accurateDegree - (mPrevPos ?: mStartPos!!).azimuth.accurateDegree
        if (zDegree > 180.0F) zDegree -= 360.0F else if (zDegree < -180.0F) zDegree += 360.0F
        // A positive wrapped step, meaning a rising azimuth, is labelled ToLeft. Example: a move
        // from 10 to 5 gives -5, so ToRight.
        val rotationDir = if (zDegree > 0.0F) Direction.ToLeft else Direction.ToRight
        // Direction comes from the latest step only, so that step decides which way the elapsed
        // turn is measured from the start.
        val elapsedPosition = computesElapsedOrientation(mStartPos!!, mCurrentPos!!, rotationDir, zDegree)
        // On the first step, prevPosition is the current position itself.
        mListener?.onZRotation(mCurrentPos!!, mPrevPos ?: mCurrentPos!!, elapsedPosition, rotationDir)
        // The window above 357 or below 5 accepts a return near the start from either side.
        // Example: start 100, current 98 turning right gives 100 - 98 = 2, which is inside the
        // window.
        if (isAllSegmentTraversed() && (elapsedPosition.azimuth.accurateDegree > 357.0F || elapsedPosition.azimuth.accurateDegree < 5.0F))
            mListener?.onFullZRotation(mStartPos!!, mCurrentPos!!)
        mPrevPos = orientation
    }

    /**
     * getOrientation yields signed radians; each value is converted to degrees and shifted into
     * 0..360, so -30 becomes 330. The timestamp comes from the recording timer, or is 0 without
     * one.
     */
    private fun computesOrientations(values: FloatArray): DevicePosition {
        val calendarTimerEntry = recordingTimer?.elapsedTimeMillis ?: 0L
        val mOrientation = FloatArray(3)
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values)
        SensorManager.getOrientation(rotationMatrix, mOrientation)
        val azimuth = (Math.toDegrees(mOrientation[0].toDouble()) + 360.0) % 360.0
        val pitch = (Math.toDegrees(mOrientation[1].toDouble()) + 360.0) % 360.0
        val roll = (Math.toDegrees(mOrientation[2].toDouble()) + 360.0) % 360.0
        return DevicePosition(Angle(azimuth.toFloat()), Angle(pitch.toFloat()), Angle(roll.toFloat()), calendarTimerEntry)
    }

    /**
     * The turn is current minus start for ToLeft and start minus current for ToRight, then moved
     * into 0..360. Example: start 350, current 20, ToLeft gives -330, reported as 30.
     */
    private fun computesElapsedOrientation(startPosition: DevicePosition, currentPosition: DevicePosition, direction: Direction, offDegree: Float): DevicePosition {
        val elapsedMillis = currentPosition.elapsedTime
        val pitch = currentPosition.pitch.accurateDegree
        val roll = currentPosition.roll.accurateDegree
        val elapsedZ =
            if (direction == Direction.ToLeft)
                (currentPosition.azimuth.accurateDegree - startPosition.azimuth.accurateDegree)
        else
                (startPosition.azimuth.accurateDegree - currentPosition.azimuth.accurateDegree)
        val elapsedZAbs = if (elapsedZ < 0.0F) (elapsedZ + 360.0F) else elapsedZ
        return DevicePosition(Angle(elapsedZAbs), Angle(pitch), Angle(roll), elapsedMillis)
    }

    private fun computesElapsedOrientationToLeft(startPosition: DevicePosition, currentPosition: DevicePosition): DevicePosition {
        val elapsedMillis = currentPosition.elapsedTime
        val pitch = currentPosition.pitch.accurateDegree
        val roll = currentPosition.roll.accurateDegree
        val elapsedZ = (currentPosition.azimuth.accurateDegree - startPosition.azimuth.accurateDegree)
        val elapsedZAbs = if (elapsedZ < 0.0F) (elapsedZ + 360.0F) else elapsedZ
        return DevicePosition(Angle(elapsedZAbs), Angle(pitch), Angle(roll), elapsedMillis)
    }

    private fun computesElapsedOrientationToRight(startPosition: DevicePosition, currentPosition: DevicePosition): DevicePosition {
        val elapsedMillis = currentPosition.elapsedTime
        val pitch = currentPosition.pitch.accurateDegree
        val roll = currentPosition.roll.accurateDegree
        val elapsedZ = (startPosition.azimuth.accurateDegree - currentPosition.azimuth.accurateDegree)
        val elapsedZAbs = if (elapsedZ < 0.0F) (elapsedZ + 360.0F) else elapsedZ
        return DevicePosition(Angle(elapsedZAbs), Angle(pitch), Angle(roll), elapsedMillis)
    }

    /**
     * Maps the truncated azimuth to one of eight sectors of about 45 degrees each; sector 1 covers
     * 0 to 45 inclusive. Example: 200.7 truncates to 200, which falls in sector 5.
     */
    private fun computeSegmentTraverse(currentPosition: DevicePosition) {
        val azimuthDegree = currentPosition.azimuth.roundedDegree
        if (azimuthDegree in 0..45) segmentTraverse.add(1)
        else if (46 <= azimuthDegree && azimuthDegree < 91) segmentTraverse.add(2)
        else if (91 <= azimuthDegree && azimuthDegree < 136) segmentTraverse.add(3)
        else if (136 <= azimuthDegree && azimuthDegree < 181) segmentTraverse.add(4)
        else if (181 <= azimuthDegree && azimuthDegree < 226) segmentTraverse.add(5)
        else if (226 <= azimuthDegree && azimuthDegree < 271) segmentTraverse.add(6)
        else if (271 <= azimuthDegree && azimuthDegree < 316) segmentTraverse.add(7)
        else if (316 <= azimuthDegree && azimuthDegree < 361) segmentTraverse.add(8)
    }

    private fun isAllSegmentTraversed(): Boolean {
        return segmentTraverse.size == 8
    }


    /**
     * Resets all tracking so the next accurate reading becomes the new start; a fresh set is
     * assigned instead of clearing the old one.
     */
    fun startRecording(delay: Long) {
        mStartPos = null
        mCurrentPos = null
        mPrevPos = null
        segmentTraverse = mutableSetOf()
        isRecording = true
        recordingTimer?.start()
    }

    /**
     * Stops only rotation tracking; sensor listening and onPositionChange continue until
     * stopListening.
     */
    fun stopRecording() {
        isRecording = false
        recordingTimer?.stop()
    }

    fun isRunning(): Boolean {
        return isRecording
    }
}
