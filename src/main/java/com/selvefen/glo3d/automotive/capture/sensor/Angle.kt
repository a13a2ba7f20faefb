/*
 * Wraps an orientation reading in degrees and compares readings by their shortest circular
 * distance, which equality checks against the shared tolerance in ConstSensor.
 */
package com.selvefen.glo3d.automotive.capture.sensor

import com.selvefen.glo3d.utils.extension.getRound2
import kotlin.math.abs

class Angle(val degree: Float) {

    val roundedDegree: Int
        get() = degree.toInt()

    val accurateDegree: Float
        get() = degree

    fun round(): Float {
        return getRound2(degree)
    }

    /**
     * Ignores this instance, and a null angle counts as 0. Example: 350 and 10 differ by 340,
     * which folds to 360 - 340 = 20.
     */
    fun diff(angle1: Angle?, angle2: Angle?): Float {
        val diffVal = abs((angle1?.degree ?: 0.0F) - (angle2?.degree ?: 0.0f))
        return if (diffVal <= 180.0F) {
            diffVal
        } else
            (360.0F - diffVal)
    }

    fun standardize2(): Float {
        return if (degree > 180.0F) {
            degree - 360.0F
        } else {
            degree
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        return diff(this, other as Angle) < ConstSensor.angleSensitive
    }
}
