package com.selvefen.glo3d.photography

import android.util.SparseIntArray
import android.view.Surface

/**
 * Base JPEG angle for each display rotation, before the sensor orientation is added.
 */
object Orientation {
    @JvmField
    val ORIENTATIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 90)
        append(Surface.ROTATION_90, 0)
        append(Surface.ROTATION_180, 270)
        append(Surface.ROTATION_270, 180)
    }
}
