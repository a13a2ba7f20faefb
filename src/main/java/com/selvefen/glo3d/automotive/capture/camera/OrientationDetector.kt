/*
 * Turns raw sensor angles into coarse orientation buckets: each event is classified, a changed
 * bucket is recorded in deviceOrientation, and every event is forwarded to
 * onDeviceOrientationChanged. The screen's natural orientation is worked out once, on the first
 * reported change, and then cached.
 */
package com.selvefen.glo3d.automotive.capture.camera

import android.content.Context
import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

import java.util.concurrent.locks.ReentrantLock

internal abstract class OrientationDetector(val context: Context): OrientationEventListener(context) {

    abstract fun onDeviceOrientationChanged(rotation: Int, deviceOrientation: Int)

    val CONFIGURATION_ORIENTATION_UNDEFINED = 0

    var deviceOrientation = 0
    /**
     * Starts at -1 so the first reading outside the dead zones counts as a change.
     */
    var prevOrientation = -1
    private val lock = ReentrantLock(true)

    @Volatile private var defaultScreenOrientation = CONFIGURATION_ORIENTATION_UNDEFINED

    override fun onOrientationChanged(orientation: Int) {

        // Angles 330-359 and 0-29 fall through as 0, like 150-209; for example, 90 gives 3, 270
        // gives 1, and 45 lands in a dead zone as -1.
        var curOrientation = 0

        if (orientation < 330 && orientation >= 30) {
            if (60 <= orientation && 119 >= orientation) {
                curOrientation = 3
            } else if (150 <= orientation && 209 >= orientation) {
                curOrientation = 0
            } else if (240 <= orientation && 299 >= orientation) {
                curOrientation = 1
            } else {
                curOrientation = -1
            }
        }

        if (prevOrientation != curOrientation) {
            prevOrientation = curOrientation
            // A dead-zone reading still updates prevOrientation, so returning to the same bucket
            // afterwards is reported again.
            if (curOrientation != -1) {
                reportOrientationChanged(curOrientation)
            }
        }

        // The angle is passed reversed, so 90 becomes 270 and 0 becomes 360.
        onDeviceOrientationChanged(curOrientation, 360 - orientation)
    }

    private fun reportOrientationChanged(currentOrientation: Int) {
        getDeviceDefaultOrientation()
        deviceOrientation = currentOrientation
    }

    private fun getDeviceDefaultOrientation(): Int {
        // Initialization yields only LANDSCAPE or PORTRAIT, neither of which equals the undefined
        // value, so the lookup runs only once.
        if (defaultScreenOrientation == CONFIGURATION_ORIENTATION_UNDEFINED) {
            lock.lock()
            defaultScreenOrientation = initDeviceDefaultOrientation(context)
            lock.unlock()
        }
        return defaultScreenOrientation
    }

    private fun initDeviceDefaultOrientation(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val config = context.resources.configuration
        val rotation = wm.defaultDisplay.rotation

        val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
        val isUpright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180

        // Landscape is the natural orientation when an upright rotation shows landscape, or a sideways one shows portrait
        return if (isUpright && isLandscape || !isUpright && !isLandscape) {
            Configuration.ORIENTATION_LANDSCAPE
        } else {
            Configuration.ORIENTATION_PORTRAIT
        }
    }

}
