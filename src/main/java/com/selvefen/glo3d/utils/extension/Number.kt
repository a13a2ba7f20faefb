/*
 * Converts between dp and px using the display density, and rounds floats and doubles to two or
 * four decimal places, with function forms for callers that cannot use the properties.
 */
package com.selvefen.glo3d.utils.extension

import android.content.Context
import kotlin.math.roundToInt

fun Float.ToPx(context: Context): Float {
    val r = context.resources
    return this * r.displayMetrics.density
}

/**
 * Plain-call form of Float.ToPx: ToPx(16f, ctx).
 */
@JvmName("toPxOf")
fun ToPx(value: Float, context: Context): Float = value.ToPx(context)

fun Float.ToDp(context: Context): Int {
    val r = context.resources
    // Truncates toward zero, so 25px at density 2.0 gives 12, not 13.
    return (this / r.displayMetrics.density).toInt()
}

inline val Float.round4: Float
    get() {
        var rounded = 0f
        try {
            // For example, 1.23456 becomes 12345.6, rounds to 12346 and gives 1.2346; NaN makes
            // roundToInt throw, so the result stays 0.
            rounded = (this * 10000).roundToInt() / 10000f
        } catch (e: Exception) {
        }
        return rounded
    }

inline val Float.round2: Float
    get() {
        var rounded = 0f
        try {
            rounded = (this * 100).roundToInt() / 100f

        } catch (e: Exception) {
        }
        return rounded
    }

inline val Double.round4: Double
    get() {
        var rounded = 0.0
        try {
            rounded = (this * 10000).roundToInt() / 10000.0

        } catch (e: Exception) {
        }
        return rounded
    }

/**
 * Function forms of the round2/round4 properties: getRound2(x) and x.getRound4().
 */
@JvmName("round2Of")
fun getRound2(value: Float): Float = value.round2

@JvmName("round4Of")
fun Double.getRound4(): Double = this.round4
