/*
 * Declares the callbacks through which the photography code reports orientation changes, camera
 * opening, lens switches, exposure setting changes, and the saved path and success of each frame's
 * image.
 */
package com.selvefen.glo3d.photography

import android.hardware.camera2.CameraDevice

import com.selvefen.glo3d.activity.scan.rc.CameraHelper

interface PhotographyListener {
    fun onDeviceOrientationChanged(rotation: Int)
    fun onCameraOpened(cameraDevice: CameraDevice, count: Int)
    fun onCameraLensChanged(camera: CameraHelper.CameraInfo)
    fun onCameraConfigChange(
        isSemiAutoControl: Boolean,
        aet: Long,
        iso: Int,
        exposureCompensation: Int
    )

    fun onImageSaved(filepath:String, frameNumber:Int, isSucceed:Boolean)
}
