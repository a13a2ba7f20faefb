package com.selvefen.glo3d.socialvid.video.utils

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder

import com.selvefen.glo3d.socialvid.video.fragments.CameraFragmentGlSurface

class CameraHelper2(private val cameraManager: CameraManager) {
    /**
     * Enumeration runs in the constructor. Any camera missing facing, capabilities or stream map
     * makes the !! throw NullPointerException here.
     */
    private val cameraList = enumerateVideoCameras()

    /**
     * Throws NoSuchElementException when no front camera offers 1920x1080. With several matches,
     * the first in cameraIdList order wins.
     */
    fun getProperFront(): CameraFragmentGlSurface.CameraInfo = cameraList.first{it.width == 1920 && it.height == 1080 && it.name == "Front"}

    fun getProperBack(): CameraFragmentGlSurface.CameraInfo = cameraList.first{it.width == 1920 && it.height == 1080 && it.name == "Back"}

    // Lens orientations as a human-readable string
    private fun lensOrientationString(value: Int) =
            when (value) {
                // getProperFront and getProperBack match these exact labels, so renaming them
                // breaks camera lookup.
                CameraCharacteristics.LENS_FACING_BACK -> "Back"
                CameraCharacteristics.LENS_FACING_FRONT -> "Front"
                CameraCharacteristics.LENS_FACING_EXTERNAL -> "External"
                else -> "Unknown"
            }

    private fun enumerateVideoCameras(): List<CameraFragmentGlSurface.CameraInfo> {
        val availableCameras = mutableListOf<CameraFragmentGlSurface.CameraInfo>()

        // Iterate over the list of cameras and add every MediaRecorder output size of the
        //  backward compatible ones to our output.
        cameraManager.cameraIdList.forEach { id ->
            val characteristics = cameraManager.getCameraCharacteristics(id)
            val orientation = lensOrientationString(
                    characteristics.get(CameraCharacteristics.LENS_FACING)!!)

            // Query the available capabilities and output formats
            val capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!!
            // This map must be fetched for every camera, even those later skipped as not backward
            // compatible.
            val cameraConfig = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!

            // Return cameras that declare to be backward compatible
            if (capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) {

                // Output sizes are queried for MediaRecorder
                val targetClass = MediaRecorder::class.java

                // For each size, list the expected FPS
                cameraConfig.getOutputSizes(targetClass).forEach { size ->
                    // Get the number of seconds that each frame will take to process
                    val secondsPerFrame =
                            cameraConfig.getOutputMinFrameDuration(targetClass, size) /
                                    1_000_000_000.0
                    // Compute the frames per second
                    val fps = if (secondsPerFrame > 0) (1.0 / secondsPerFrame).toInt() else 0
                    val fpsLabel = if (fps > 0) "$fps" else "N/A"
                    // One entry is added per camera and output size, so the same camera id appears
                    // many times.
                    availableCameras.add( CameraFragmentGlSurface.CameraInfo(orientation, id, size.width, size.height, fps))
                }
            }
        }

        return availableCameras
    }
}
