/*
 * Turns raw sensor angles into coarse orientation codes and keeps the last one in
 * deviceOrientation. onOrientationChanged buckets the angle into 60-degree bands around each
 * quarter turn, with 30-degree gaps between them, and reports only when the bucket changes. A
 * report also works out, under a lock, whether the device's natural orientation is portrait or
 * landscape.
 */
package com.selvefen.glo3d.activity.videoscan

import android.content.Context
import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class OrientationDetector(val context: Context) : OrientationEventListener(context) {
	
	val CONFIGURATION_ORIENTATION_UNDEFINED = 0
	var deviceOrientation = 0
	@Volatile
	private var defaultScreenOrientation = CONFIGURATION_ORIENTATION_UNDEFINED
	var prevOrientation = -1
	private val lock = ReentrantLock(true)
	
	override fun onOrientationChanged(orientation: Int) {
		// Angles outside the tolerance bands map to -1 and are not reported
		var newOrientation = -1
		when {
			330 <= orientation || orientation < 30 -> {
				newOrientation = 0
			}
			60 <= orientation && orientation < 120 -> {
				newOrientation = 3
			}
			150 <= orientation && orientation < 210 -> {
				newOrientation = 0
			}
			240 <= orientation && orientation < 300 -> {
				newOrientation = 1
			}
		}
		// Gap angles still overwrite prevOrientation with -1, so 10, then 45, then 10 degrees
		// reports code 0 twice.
		if (prevOrientation != newOrientation) {
			prevOrientation = newOrientation
			if (newOrientation != -1) {
				reportOrientationChanged(newOrientation)
			}
		}
	}
	
	private fun reportOrientationChanged(currentOrientation: Int) {
		getDeviceDefaultOrientation()
		deviceOrientation = currentOrientation
	}
	
	private fun getDeviceDefaultOrientation(): Int {
		// The result is always LANDSCAPE or PORTRAIT, so once it is set the lookup is skipped.
		if (defaultScreenOrientation == CONFIGURATION_ORIENTATION_UNDEFINED) {
			lock.withLock {
				defaultScreenOrientation = initDeviceDefaultOrientation(context)
			}
		}
		return defaultScreenOrientation
	}
	
	private fun initDeviceDefaultOrientation(context: Context): Int {
		val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
		val config = context.resources.configuration
		val rotation = windowManager.defaultDisplay.rotation
		var defaultScreenOrientation = CONFIGURATION_ORIENTATION_UNDEFINED
		val isNaturalRotation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
		val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
		// Landscape at rotation 0 or 180, or portrait at 90 or 270, means the natural orientation
		// is landscape.
		if (isNaturalRotation && isLandscape || !isNaturalRotation && !isLandscape) {
			defaultScreenOrientation = Configuration.ORIENTATION_LANDSCAPE
		} else {
			defaultScreenOrientation = Configuration.ORIENTATION_PORTRAIT
		}
		return defaultScreenOrientation
	}
}
