/*
 * Lists the device cameras through CameraManager and labels them by focal length. findCameras
 * keeps cameras that can output JPEG and match the requested facing, takes one as Standard and
 * labels the rest ultra-wide or tele against it. defaultCamera and properCamera call it again for
 * back-facing cameras on every use. findDualCameras separately lists pairs of physical cameras
 * behind each logical multi-camera.
 */
package com.selvefen.glo3d.activity.scan.rc

import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class CameraHelper(
    val manager: CameraManager,
) {
    companion object {
        /**
         * Maps an internal title to its display name, e.g. "wide" gives "Standard"; null also
         * gives "Standard", and any other string, such as "Dual-Camera", is returned unchanged.
         */
        fun getCameraTitle(camTitle: String?) = when (camTitle) {
            CameraType.UWIDE.title -> CameraType.UWIDE.displayTitle
            CameraType.Standard.title -> CameraType.Standard.displayTitle
            CameraType.TELE.title -> CameraType.TELE.displayTitle
            null -> CameraType.Standard.displayTitle
            else -> camTitle
        }

        /**
         * Buckets by focal length with inclusive upper bounds, e.g. 2.2 gives "ultra_wide" and 4.0
         * gives "normal"; a null argument throws through !!.
         */
        fun getCameraTitle(cameraInfo: CameraInfo?): String {
            val focalLength = cameraInfo!!.focalLength
            return when {
                focalLength <= 2.2f -> "ultra_wide"
                focalLength <= 3.5f -> "wide"
                focalLength <= 5.0f -> "normal"
                else -> "tele"
            }
        }
    }

    /**
     * title is the key matched by properCamera and getCameraTitle; findCameras never assigns DUAL.
     */
    enum class CameraType(val title: String, val displayTitle: String) {
        UWIDE("ultra-wide","Ultra-Wide"),
        Standard("wide","Standard"),
        TELE("tele","Zoom"),
        DUAL("Dual-Camera","Dual-Camera")
    }

    data class CameraInfo(val id: String, val cameraType: CameraType, val focalLength: Float)

    data class Cam(
        val id: String,
        val focalLength: Float,
        val cc: CameraCharacteristics,
    )

    fun findCameras(
        facing: Int? = null
    ): ArrayList<CameraInfo> {
        val cameraIds = mutableListOf<Cam>()

        for (id in manager.cameraIdList) {
            val cc = manager.getCameraCharacteristics(id)
            val configMap = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val availableJpegSizes = configMap?.getOutputSizes(ImageFormat.JPEG) ?: emptyArray()
            val disable = availableJpegSizes.isNullOrEmpty()
            val cameraFacing = cc.get(CameraCharacteristics.LENS_FACING)
            // A camera is kept only if it offers at least one JPEG size and, when facing is given,
            // its LENS_FACING equals it.
            val freeMobile = if (!disable && (facing == null || facing == cameraFacing))
                true
            else
                false
            if (freeMobile) {
                val focalLengths = cc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                // Only the first advertised focal length is used; a camera reporting none is
                // recorded as 0, which places it below any positive standard and so labels it
                // ultra-wide.
                val focalLength = focalLengths?.get(0) ?: 0.0f
                cameraIds.add(Cam(id, focalLength, cc))
            }
        }
        val cameras = arrayListOf<CameraInfo>()

        // Camera "0" (or else the first match) is the standard one; the others are classified against its focal length
        val cStandard = cameraIds.firstOrNull { it.id == "0" } ?: cameraIds.first()
        cameras.add(CameraInfo(cStandard.id, CameraType.Standard, cStandard.focalLength))
        /**
         * Longest focal length comes first; shorter than the standard is ultra-wide, equal or
         * longer is tele. E.g. standard 4.2 with others 2.2 and 6.0 yields Standard 4.2, TELE 6.0,
         * UWIDE 2.2.
         */
        cameraIds.filter { it.id != cStandard.id }.sortedByDescending { it.focalLength }.also {
            it.forEach {
                if (it.focalLength < cStandard.focalLength)
                    cameras.add(CameraInfo(it.id, CameraType.UWIDE, it.focalLength))
                else
                    cameras.add(CameraInfo(it.id, CameraType.TELE, it.focalLength))
            }
        }
        return cameras
    }

    data class DualCamera(
        val logicalId: String, val physicalId1: String, val physicalId2: String
    )

    @Throws(CameraAccessException::class)
    fun findDualCameras(facing: Int? = null): ArrayList<DualCamera> {
        val duals = arrayListOf<DualCamera>()
        /**
         * A null facing keeps every camera; the capability array is read with !!, so a camera
         * without it throws.
         */
        val cameras = manager.cameraIdList
            .map { id ->
                manager.getCameraCharacteristics(id) to id
            }
            .filterNot { (cameraInfo, _) ->
                facing?.let { it != cameraInfo[CameraCharacteristics.LENS_FACING] } ?: false
            }
            .filter {
                // Filter by cameras that advertise logical multi-camera support
                it.first[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]!!.contains(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA
                )
            }

        cameras.forEach { (characteristics, logicalId) ->
            val physicalId = characteristics.physicalCameraIds
            // Each unordered pair of physical ids is emitted once per logical camera: three
            // physical cameras give three pairs, two give one, one gives none.
            for (first in 0 until physicalId.size) {
                for (second in first + 1 until physicalId.size) {
                    duals.add(
                        DualCamera(
                            logicalId,
                            physicalId.elementAt(first),
                            physicalId.elementAt(second)
                        )
                    )
                }
            }
        }
        return duals
    }

    private fun getHFOV(info: CameraCharacteristics): Int {
        return 1
    }

    private fun getVFOV(info: CameraCharacteristics): Int {
        return 1
    }

    /**
     * Runs findCameras again on each access; index 0 is always the Standard entry.
     */
    val defaultCamera: CameraInfo
        get() = findCameras(CameraCharacteristics.LENS_FACING_BACK)[0]

    /**
     * The title match ignores case, so "TELE" finds the tele camera; an unknown title falls back
     * to the Standard entry.
     */
    fun properCamera(title: String): CameraInfo {
        val cal = findCameras(CameraCharacteristics.LENS_FACING_BACK)
        return cal.firstOrNull { it.cameraType.title.equals(title,true) } ?: cal[0]
    }
}
