package com.selvefen.glo3d.automotive

import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition
import java.util.LinkedList

class TimeOfAngle {

    private val data = LinkedList<DevicePosition>()

    fun add(devicePosition: DevicePosition) {
        data.add(devicePosition)
    }

    fun clear() {
        data.clear()
    }

    // True when the most recent 15 degrees of rotation took at most 800 ms
    fun isFast(): Boolean {
        var angle = 0f
        var tMilli = 0L
        var i = data.size - 1
        // Sums deltas from the newest sample backwards until 15 degrees accrue; with fewer than
        // two samples nothing is summed, so the result is false.
        while (i > 0 && angle < 15f) {
            angle += data[i].azimuth.accurateDegree - data[i - 1].azimuth.accurateDegree
            tMilli += data[i].elapsedTime - data[i - 1].elapsedTime
            i--
        }
        return angle >= 15f && tMilli <= 800
    }

    fun getDevicePosition(frameRate: Int, frameNumber: Int): DevicePosition {
        // Spreads 360 degrees over frameRate frames: at 30, each frame is 12 degrees, so frame 5
        // targets the start plus 60.
        val distributedPerFrame = totalElapsedAngle().toFloat() / frameRate
        var angleShouldBe = data.first.azimuth.accurateDegree + frameNumber * distributedPerFrame
        if (angleShouldBe == 0f) angleShouldBe = .5f
        var result = 0
        var minDistance = Float.MAX_VALUE
        for ((i, datum) in data.withIndex()) {
            val disAngle = Math.abs(datum.azimuth.accurateDegree - angleShouldBe)
            if (minDistance > disAngle) {
                minDistance = disAngle
                result = i
            }

        }
        return data[result]
    }

    private fun totalElapsedAngle() = 360
}
