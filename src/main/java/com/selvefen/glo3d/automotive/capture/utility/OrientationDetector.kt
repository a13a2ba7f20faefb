/*
 * Turns raw orientation-sensor angles into snapped Surface rotation values and passes every known
 * reading to a subclass. onOrientationChanged snaps the angle. Only when the snapped value differs
 * from prevOrientation and is not -1 does reportOrientationChanged fill the cached default screen
 * orientation and store the value in deviceOrientation. The subclass then gets the snapped value
 * along with 360 minus the raw angle. Readings arrive only while the listener is enabled through
 * OrientationEventListener.enable().
 */
package com.selvefen.glo3d.automotive.capture.utility

import android.content.Context
import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import java.util.concurrent.locks.ReentrantLock

/**
 * Subclasses get every known raw reading through onDeviceOrientationChanged; deviceOrientation holds the
 * last snapped rotation.
 */
abstract class OrientationDetector(
    val context: Context
) : OrientationEventListener(context) {

    /**
     * Marks defaultScreenOrientation as not yet computed.
     */
    var CONFIGURATION_ORIENTATION_UNDEFINED = Configuration.ORIENTATION_UNDEFINED
        private set

    var deviceOrientation = Surface.ROTATION_0
    @Volatile private var defaultScreenOrientation =
        CONFIGURATION_ORIENTATION_UNDEFINED
    /**
     * Starts at -1, so the first reading that snaps to a rotation is reported.
     */
    var prevOrientation = -1

    private val lock = ReentrantLock(true)

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
        // Snap the sensor angle to a rotation; angles between the snap ranges give -1
        val newOrientation =
            if (orientation >= 330 || orientation < 30) {
                Surface.ROTATION_0
            } else if (orientation in 60..119) {
                Surface.ROTATION_270
            } else if (orientation in 150..209) {
                Surface.ROTATION_0
            } else if (orientation in 240..299) {
                Surface.ROTATION_90
            } else {
                -1
            }

        // -1 is stored as well, so leaving a range and coming back reports it again: readings 20,
        // 45, 20 report ROTATION_0 twice.
        if (prevOrientation != newOrientation) {
            prevOrientation = newOrientation
            if (newOrientation != -1) {
                reportOrientationChanged(newOrientation)
            }
        }
        // Runs for every known reading; an unknown (flat) reading returns early above.
        onDeviceOrientationChanged(newOrientation, 360 - orientation)
    }

    private fun reportOrientationChanged(currentOrientation: Int) {
        getDeviceDefaultOrientation()
        deviceOrientation = currentOrientation
    }

    private fun getDeviceDefaultOrientation(): Int {
        // initDeviceDefaultOrientation returns only LANDSCAPE or PORTRAIT, so once a value is
        // stored this branch is not taken again.
        if (defaultScreenOrientation == CONFIGURATION_ORIENTATION_UNDEFINED) {
            lock.lock()
            defaultScreenOrientation =
                initDeviceDefaultOrientation(context)
            lock.unlock()
        }

        return defaultScreenOrientation
    }

    private fun initDeviceDefaultOrientation(context: Context): Int {
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val config: Configuration = context.resources.configuration
        val rotation = windowManager.defaultDisplay.rotation
        val currentOrientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
        val isDefaultLandscape =
            Surface.ROTATION_0 == rotation || Surface.ROTATION_180 == rotation
        // Example: rotation 90 with a portrait configuration gives LANDSCAPE, and rotation 0 with
        // a portrait configuration gives PORTRAIT.
        val result =
            if (isDefaultLandscape && currentOrientation || !isDefaultLandscape && !currentOrientation) {
                Configuration.ORIENTATION_LANDSCAPE
            } else {
                Configuration.ORIENTATION_PORTRAIT
            }
        return result
    }

    /**
     * rotation is ROTATION_0, ROTATION_90, ROTATION_270 or -1. deviceOrientation runs from 1 to
     * 360, because raw angles run from 0 to 359.
     */
    abstract fun onDeviceOrientationChanged(
        rotation: Int,
        deviceOrientation: Int
    )
}
