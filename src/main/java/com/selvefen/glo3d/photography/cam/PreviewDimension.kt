/*
 * Computes preview dimensions in the camera sensor's frame by comparing the current display
 * rotation with the sensor orientation given at construction. When the two are a quarter turn
 * apart, width and height are swapped. maxPreviewSize then caps the swapped display size at the
 * MAX_PREVIEW limits in Const. Both members read the display rotation on every call, so their
 * results follow the device as it turns.
 */
package com.selvefen.glo3d.photography.cam

import android.app.Activity
import android.graphics.Point
import android.util.Log
import android.util.Size
import android.view.Surface

import com.selvefen.glo3d.photography.cam.Const.MAX_PREVIEW_HEIGHT
import com.selvefen.glo3d.photography.cam.Const.MAX_PREVIEW_WIDTH

/**
 * Dimension Helper for Camera Preview
 */
class PreviewDimension(private val activity: Activity, private val sensorOrientation: Int) {

    /**
     * Get Max Preview Size
     */
    val maxPreviewSize: Size get() {
        val displaySize = Point()
        activity.windowManager.defaultDisplay.getSize(displaySize)
        val rotatedPreviewWidth: Int
        val rotatedPreviewHeight: Int
        val maxPreviewWidth: Int
        val maxPreviewHeight: Int

        // For example, a portrait 1080 x 2340 display with the sensor at 90 becomes 2340 x 1080,
        // then is capped to 1920 x 1080. Each axis is capped on its own, so the aspect ratio is
        // not kept.
        val swappedDimensions = areDimensionsSwapped(activity.windowManager.defaultDisplay.rotation)
        rotatedPreviewWidth = if (swappedDimensions) displaySize.y else displaySize.x
        rotatedPreviewHeight = if (swappedDimensions) displaySize.x else displaySize.y
        maxPreviewWidth = if (rotatedPreviewWidth > MAX_PREVIEW_WIDTH) MAX_PREVIEW_WIDTH else rotatedPreviewWidth
        maxPreviewHeight = if (rotatedPreviewHeight > MAX_PREVIEW_HEIGHT) MAX_PREVIEW_HEIGHT else rotatedPreviewHeight
        return Size(maxPreviewWidth, maxPreviewHeight)
    }

    /**
     * Get Rotated Size
     */
    fun getRotatedSize(width: Int, height: Int): Size {
        val swappedDimensions = areDimensionsSwapped(activity.windowManager.defaultDisplay.rotation)
        val rotatedWidth = if (swappedDimensions) height else width
        val rotatedHeight = if (swappedDimensions) width else height
        return Size(rotatedWidth, rotatedHeight)
    }

    /**
     * Check if the width and height swapped or not
     */
    private fun areDimensionsSwapped(displayRotation: Int): Boolean {
        // A rotation outside the four Surface constants is logged and treated as unswapped, and a
        // sensor orientation other than 0, 90, 180 or 270 never causes a swap.
        var swappedDimensions = false
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true
                }
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true
                }
            }
            else -> {
                Log.e("dimension", "Display rotation is invalid: $displayRotation")
            }
        }
        return swappedDimensions
    }
}
