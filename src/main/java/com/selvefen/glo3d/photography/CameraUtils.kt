/*
 * Reads one camera's characteristics through CameraManager and copies them into a caller-supplied
 * PhotoCamParams. Keys the device does not report become zero ranges, empty arrays or false flags
 * rather than null. Fields are written in order, so a failure part way leaves the earlier fields
 * set.
 */
package com.selvefen.glo3d.photography

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import com.selvefen.glo3d.activity.scan.rc.CameraHelper

/**
 * Reads the camera characteristics into [photoCamParams]
 */
fun initializeCameras(activity: Activity, cameraInfo: CameraHelper.CameraInfo, photoCamParams: PhotoCamParams) {
    val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // A CameraAccessException is only printed; the caller gets no signal and must not assume every
    // field was filled.
    try {
        val characteristics = manager.getCameraCharacteristics(cameraInfo.id)
        photoCamParams.characteristics = characteristics
        photoCamParams.camera          = cameraInfo
        // A missing orientation is stored as 0 degrees.
        photoCamParams.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

        val fpsList = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        // When no ranges are reported, fps is left untouched and keeps whatever value it had
        // before.
        fpsList?.let {
            photoCamParams.fps = it.asList()
        }

        val afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        // Comparing with true turns a missing mode list into false.
        photoCamParams.supportAFContinuousPicture = afModes?.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) == true
        photoCamParams.supportAFAuto              = afModes?.contains(CameraMetadata.CONTROL_AF_MODE_AUTO) == true

        photoCamParams.exposureCompensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) ?:Range(0, 0)

        photoCamParams.aeTimeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE) ?: Range(0L, 0L)

        photoCamParams.isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE) ?: Range(0, 0)

        photoCamParams.awbList = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES) ?: intArrayOf()

        photoCamParams.senseList = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES) ?: intArrayOf()
        // HDR counts as supported only when the scene mode list contains the HDR constant.
        photoCamParams.isHDRSupport = photoCamParams.senseList.firstOrNull { it == CameraMetadata.CONTROL_SCENE_MODE_HDR } != null

        photoCamParams.effectList = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS) ?: intArrayOf()

        // A missing active array size becomes an empty Rect with zero width and height.
        photoCamParams.sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: Rect()

        val maxShutterSpeed = photoCamParams.aeTimeRange.upper / 100.toLong()
        val minShutterSpeed = photoCamParams.aeTimeRange.lower / 100.toLong()
        val midShutterSpeed = (maxShutterSpeed - minShutterSpeed) / 2
        val maxISO = photoCamParams.isoRange.upper / 100
        val minISO = photoCamParams.isoRange.lower / 100
        val midISO = (maxISO - minISO) / 2

        // Metering is supported when the device allows at least one region; a missing value counts
        // as unsupported.
        photoCamParams.isMeteringAreaAESupported = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)?.let { value-> value >= 1 } == true
        photoCamParams.isMeteringAreaAFSupported = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)?.let { value-> value >= 1 } == true

    } catch (e: CameraAccessException) {
        e.printStackTrace()
    }
}
