/*
 * Maps exposure times, in the nanoseconds that camera2 uses, to short caption strings and back,
 * and builds the list of captions a camera can offer. VALUE_AUTO (-1) paired with CAP_AUTO stands
 * for automatic exposure. Lookups in both directions go through shutterSpeedMap, and any time or
 * caption that is absent from it resolves to auto.
 */
package com.selvefen.glo3d.photography.cam

import android.util.Range

import java.util.ArrayList

object ShutterSpeedHlp {

    internal const val CAP_AUTO = "Auto"
    internal const val CAP_1_1000 = "1"
    internal const val CAP_1_750 = "2"
    internal const val CAP_1_500 = "3"
    internal const val CAP_1_250 = "missing"
    internal const val CAP_1_125 = "4"
    internal const val CAP_1_90 = "5"
    internal const val CAP_1_60 = "6"
    internal const val CAP_1_30 = "0"

    internal const val VALUE_AUTO = -1L
    internal const val VALUE_1_1000 = 1000000L      // 1/1000
    internal const val VALUE_1_750 = 1333333L       // 1/750
    internal const val VALUE_1_500 = 2000000L       // 1/500
    internal const val VALUE_1_250 = 4000000L       // 1/250
    internal const val VALUE_1_125 = 8000000L       // 1/125
    internal const val VALUE_1_90 = 11111111L       // 1/90
    internal const val VALUE_1_60 = 16666666L       // 1/60
    internal const val VALUE_1_30 = 33333333L       // 1/30

    /**
     * Shutter Speed Title-Value Mapper
     */
    private val shutterSpeedMap = hashMapOf(
        VALUE_AUTO to CAP_AUTO,
        VALUE_1_30 to CAP_1_30,
        VALUE_1_60 to CAP_1_60,
        VALUE_1_90 to CAP_1_90,
        VALUE_1_125 to CAP_1_125,
        VALUE_1_500 to CAP_1_500,
        VALUE_1_750 to CAP_1_750,
        VALUE_1_1000 to CAP_1_1000
    )

    /**
     * Make ShutterSpeedText
     */
    internal fun getShutterSpeed(valueAETime: Long): String {
        // The key must match exactly as a Long; for example, 16666667 ns is not VALUE_1_60 and
        // returns CAP_AUTO.
        return shutterSpeedMap[valueAETime] ?: CAP_AUTO
    }

    /**
     * Make AETimeValue
     */
    internal fun getValueAETime(shutterSpeed: String): Long {
        // This scans the map values linearly. The captions in the map are distinct, so at most one
        // key matches.
        val matchedValue = shutterSpeedMap.filter {
            it.value == shutterSpeed
        }
        return matchedValue.keys.firstOrNull() ?: VALUE_AUTO
    }

    /**
     * Get Shutter Speed List
     */
    internal fun getShutterSpeedList(aeTimeRange: Range<Long>): ArrayList<String> {
        // Auto always comes first. Each fixed speed is added when the range's lower bound, the
        // shortest supported time, is at most that speed's time, going from 1/60 to 1/1000, so the
        // list stays in that order. For example, a lower bound of 5,000,000 ns gives Auto, 1/60,
        // 1/90 and 1/125.
        val shutterSpeedList = arrayListOf<String>()
        shutterSpeedList.add(CAP_AUTO)

        if (aeTimeRange.lower <= VALUE_1_60) {
            shutterSpeedList.add(CAP_1_60)
        }
        if (aeTimeRange.lower <= VALUE_1_90) {
            shutterSpeedList.add(CAP_1_90)
        }
        if (aeTimeRange.lower <= VALUE_1_125) {
            shutterSpeedList.add(CAP_1_125)
        }
        if (aeTimeRange.lower <= VALUE_1_500) {
            shutterSpeedList.add(CAP_1_500)
        }
        if (aeTimeRange.lower <= VALUE_1_750) {
            shutterSpeedList.add(CAP_1_750)
        }
        if (aeTimeRange.lower <= VALUE_1_1000) {
            shutterSpeedList.add(CAP_1_1000)
        }
        return shutterSpeedList
    }
}
