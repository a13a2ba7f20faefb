/*
 * Buffers DevicePosition samples in arrival order and answers queries over them. isFast checks
 * recent rotation speed. getDevicePosition, getDevicePositionIndex and getNominateFrames turn a
 * frame number out of frameRate frames into a target azimuth, counting a full turn as 360 degrees,
 * and pick the samples nearest to or around that target. Nothing is removed from the buffer except
 * by clear.
 */
package com.selvefen.glo3d.automotive.pack

import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition
import kotlin.math.abs

class TimeOfAngle {
    private val data = ArrayList<DevicePosition>()

    fun add(devicePosition: DevicePosition) {
        data.add(devicePosition)
    }

    fun clear() {
        data.clear()
    }

    // Fast when the most recent 30 degrees of rotation took no more than 800 ms
    fun isFast(): Boolean {
        var diff = 0f
        var timeElapsed = 0L

        // Walks back from the newest sample, summing signed azimuth and time deltas until 30
        // degrees are covered; with fewer than two samples nothing is summed and the result is
        // false.
        for (i in (data.size - 1) downTo 1) {

            if (diff >= 30) {
                break
            }

            diff += (data[i].azimuth.accurateDegree - data[i - 1].azimuth.accurateDegree)
            timeElapsed += (data[i].elapsedTime - data[i - 1].elapsedTime)
        }

        return diff >= 30 && timeElapsed <= 800
    }

    fun getDevicePosition(frameRate: Int, frameNumber: Int): DevicePosition {
        // With frameRate 36 and frameNumber 5 the step is 360 / 36 = 10 degrees and the target is
        // 50; a target of exactly 0 is replaced by 0.5.
        val nominateDegree = (frameNumber * (totalElapsedAngle().toFloat() / frameRate)).let {
            if (it == 0F) {
                0.5F
            } else {
                it
            }
        }

        var minIndex = 0
        var minValue = Float.MAX_VALUE

        // The linear scan keeps the first sample with the smallest azimuth gap; on an empty buffer
        // minIndex stays 0 and data[0] throws IndexOutOfBoundsException.
        data.withIndex().forEach {
            val diff = abs(it.value.azimuth.accurateDegree - nominateDegree)
            if (minValue > diff) {
                minValue = diff
                minIndex = it.index
            }
        }

        return data[minIndex]
    }

    fun getDevicePositionIndex(
        frameRate: Int,
        frameNumber: Int,
        prevIndex: Int
    ): Int {
        val nominateDegree = (frameNumber * (totalElapsedAngle().toFloat() / frameRate)).let {
            if (it == 0F) {
                0.5F
            } else {
                it
            }
        }

        var minIndex = 0
        var minValue = Float.MAX_VALUE

        data.withIndex().forEach {
            val diff = abs(it.value.azimuth.accurateDegree - nominateDegree)
            // The sample at prevIndex never takes part in the comparison; 0 comes back when no
            // other sample is compared.
            if (minValue > diff && it.index != prevIndex) {
                minValue = diff
                minIndex = it.index
            }
        }

        return minIndex
    }

    fun getNominateFrames(frameRate: Int, frameNumber: Int): ArrayList<Int> {
        val totalAngle = totalElapsedAngle().toFloat()
        val step = totalAngle / frameRate
        // Same target as above, except that any value below 0.5 is raised to 0.5, not only zero.
        val nominateDegree = (frameNumber * step).coerceAtLeast(0.5F)
        // Keeps samples strictly inside a window one step wide centred on the target; for target
        // 50 and step 10 that is (45, 55). The list holds distinct elapsedTime values truncated to
        // Int, not sample indices.
        val upperBound = nominateDegree + step / 2
        val lowerBound = nominateDegree - step / 2
        val list = ArrayList<Int>()
        for (i in data) {
            if (i.azimuth.accurateDegree > lowerBound && i.azimuth.accurateDegree < upperBound && !list.contains(
                    i.elapsedTime.toInt()
                )
            ) {
                list.add(i.elapsedTime.toInt())
            }
        }
        return list
    }

    /**
     * Nearest sample by elapsedTime; ties keep the earlier index, and an empty buffer throws.
     */
    fun getDevicePosition(time: Long): DevicePosition {
        var minIndex = 0
        var minValue = Long.MAX_VALUE

        data.withIndex().forEach {
            val diff = abs(it.value.elapsedTime - time)
            if (diff < minValue) {
                minValue = diff
                minIndex = it.index
            }
        }

        return data[minIndex]
    }

    val size: Int
        get() = data.size

    fun getAt(index: Int): DevicePosition {
        return data[index]
    }

    /**
     * A fixed 360, so the frame step always divides one full turn.
     */
    private fun totalElapsedAngle(): Int {
        return 360
    }
}
