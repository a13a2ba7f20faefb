/*
 * Fakes a compass azimuth for recording without sensors. On each tick, a private timer builds a
 * position one fixed step past the previous one and passes it to onSensorChanged. Between
 * startRecording and stopRecording, and only while a listener is set, the first position becomes
 * the start. Each later move triggers onZRotation with the degrees travelled since the start, and
 * the quadrants visited are collected. Once all four quadrants have been seen and the travelled
 * angle is near 0 or 360, onFullZRotation fires. The external recordingTimer supplies each
 * position's timestamp.
 */
package com.selvefen.glo3d.automotive.capture.sensor

import android.app.Activity
import android.util.Range
import com.selvefen.glo3d.automotive.capture.utility.RecordingTimer

/**
 * Simulated azimuth generator: advances the azimuth by a fixed step on every timer tick.
 */
class SimulateAzimuthOrientation(val activity: Activity,
                                 val recordingTimer: RecordingTimer) {

    companion object {
        /**
         * Four quarter-circle ranges of 90 degrees each, together covering 0 to 360.
         */
        val CircleSegmentAngles = listOf(
            Range(0.0f, 90.0f),
            Range(90.0f, 180.0f),
            Range(180.0f, 270.0f),
            Range(270.0f, 360.0f))
    }

    /**
     * Zero angle used as pitch and roll of every simulated position, and as the base azimuth
     * before any previous position exists.
     */
    private val angle = Angle(0.0f)
    private var isRecording: Boolean = false
    private var mStartPos: DevicePosition? = null
    private var mCurrentPos: DevicePosition? = null
    private var mPrevPos: DevicePosition? = null
    /**
     * Degrees added to the azimuth on each tick.
     */
    private val step = 15.0f
    private val interval = 2500L
    private var mListener: Listener? = null

    /**
     * Start Listening Sensor.
     */
    fun startListening(listener: Listener) {
        // Identity check: registering the same object again does nothing, while a different object
        // replaces the previous one, so only one listener is held.
        if (mListener === listener) {
            // we already are listening to callbacks from this caller.
            return
        }
        mListener = listener
    }

    /**
     * Stop Listening all sensor update callbacks.
     */
    fun stopListening() {
        mListener = null
    }

    private val mAngleChangeTimer = object : RecordingTimer(interval) {
        override fun onTick(elapsedTime: Long) {
            val timeInSeconds = elapsedTime / 1000L
            val minutes = (timeInSeconds / 60L)
            val seconds = timeInSeconds % 60L
            val ms = (elapsedTime - (minutes * 60L * 1000L) - (seconds * 1000L)) / 100
            val timeStr = java.lang.String.format("%02d:%02d.%02d", minutes, seconds, ms)

            // simulated position: previous azimuth advanced by one step
            val pos = (if (mPrevPos != null) mPrevPos else DevicePosition(angle, angle, angle,
                    0L))!!
            // With no previous position the base is the zero angle, so after startRecording the
            // ticks yield azimuths 15, 30, 45 and so on; the timestamp is relative to the start of
            // recordingTimer.
            val dp = DevicePosition(
                    Angle(pos.azimuth.accurateDegree + step),
                    angle, angle,
                    recordingTimer.elapsedTimeMillis
            )

            onSensorChanged(dp)
        }
    }

    private fun onSensorChanged(newPosition: DevicePosition) {
        // Returns before any state changes, so without a listener mPrevPos never advances and
        // every tick produces the same position.
        if (mListener == null) return
        if (isRecording) {
            if (mStartPos == null) {
                mStartPos = newPosition
                mListener?.onStartRecording(newPosition)
            }
            mCurrentPos = newPosition

            // compute segment traverse
            computeSegmentTraverse(newPosition)
            // Direction comes from the sign of current minus previous azimuth, with 0 used when
            // there is no previous: 30 to 45 counts as ToLeft, a drop counts as ToRight.
            val currentAzimuth = mCurrentPos?.azimuth
            if (currentAzimuth == null || currentAzimuth == mPrevPos?.azimuth) {
                return
            }

            // compute rotation direction
            val direction: Direction = if ((mCurrentPos!!.azimuth.accurateDegree -
                            (mPrevPos?.azimuth?.accurateDegree ?: 0.0f)) > 0) Direction.ToLeft
            else Direction.ToRight

            // Compute the elapsed degree, timestamp
            val elapse = computesElapsedOrientation(mStartPos!!, mCurrentPos!!, direction)

            // trigger update callback
            mListener?.onZRotation(mCurrentPos!!, mPrevPos ?: mCurrentPos!!, elapse, direction)
            // mPrevPos is stored only here, and the tick generator steps from it.
            mPrevPos = newPosition

            // full 360 done.
            if (this@SimulateAzimuthOrientation.isAllSegmentTraversed()) {
                // An elapsed azimuth of 358 counts as back at the start, while 10 does not; this
                // is checked on every later position, so the callback can fire more than once.
                if (elapse.azimuth.accurateDegree > 357 || elapse.azimuth.accurateDegree < 5)
                // we are at start position again or close to it.
                    mListener?.onFullZRotation(mStartPos!!, mCurrentPos!!)
            }
        }
    }

    /**
     * Azimuth is the travel from the start in the given direction, with 360 added once when
     * negative: ToLeft from 30 to 10 gives -20 + 360 = 340, and ToRight from 30 to 50 also gives
     * 340. Pitch, roll and timestamp come from the current position.
     */
    private fun computesElapsedOrientation(startPosition: DevicePosition,
                                           currentPosition: DevicePosition,
                                           direction: Direction): DevicePosition {
        val elapsedTime: Long = currentPosition.elapsedTime

        val cur = currentPosition.pitch
        val pitch: Float = cur.accurateDegree
        val croll = currentPosition.roll

        // azimuth travelled from the start position in the rotation direction, wrapped into 0..360
        val azimuth: Float = if (direction == Direction.ToLeft) {
            var value = currentPosition.azimuth.accurateDegree - startPosition.azimuth.accurateDegree
            if (value < 0f) {
                value += 360f
            }
            value
        } else {
            var value = startPosition.azimuth.accurateDegree - currentPosition.azimuth.accurateDegree
            if (value < 0f) {
                value += 360f
            }
            value
        }
        return DevicePosition(Angle(azimuth), Angle(pitch), Angle(croll.accurateDegree),
                elapsedTime)
    }

    /**
     * A boundary goes to the lower quadrant (90 counts as 1), and a value outside 0 to 360 adds
     * nothing; the set ignores repeats, so its size counts distinct quadrants.
     */
    private fun computeSegmentTraverse(currentPosition: DevicePosition) {
        val currentDeg = currentPosition.azimuth.roundedDegree
        if (currentDeg in 0..90) segmentTraverse.add(1)
        else if (currentDeg in 90..180) segmentTraverse.add(2)
        else if (currentDeg in 180..270) segmentTraverse.add(3)
        else if (currentDeg in 270..360) segmentTraverse.add(4)
    }

    private var segmentTraverse: MutableSet<Int> = LinkedHashSet()

    private fun isAllSegmentTraversed(): Boolean = segmentTraverse.size == 4

    /**
     * Clears all positions and quadrants before starting both timers, so a run begins from the
     * zero angle and its first position becomes the start.
     */
    fun startRecording(delay: Long) {
        mStartPos = null
        mCurrentPos = null
        mPrevPos = null
        segmentTraverse = LinkedHashSet()
        isRecording = true
        recordingTimer.start()
        mAngleChangeTimer.start()
    }

    fun stopRecording() {
        isRecording = false
        recordingTimer.stop()
        mAngleChangeTimer.stop()
    }

    fun isRunning(): Boolean = isRecording

    /**
     * Always true, because no device sensor is queried.
     */
    fun isSupport(): Boolean = true

    enum class Direction {
        ToRight,
        ToLeft
    }

    interface Listener {
        fun onStartRecording(startPosition: DevicePosition)
        fun onZRotation(newPosition: DevicePosition, prevPosition: DevicePosition,
                        elapsedPosition: DevicePosition, direction: Direction)
        fun onFullZRotation(startPosition: DevicePosition, endPosition: DevicePosition)
    }
}
