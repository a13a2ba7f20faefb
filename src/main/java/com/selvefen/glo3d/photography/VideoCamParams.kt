package com.selvefen.glo3d.photography

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.CamcorderProfile
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size

import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.capture.utility.OrientationDetector

import java.util.concurrent.Semaphore

/**
 * Mutable state shared by the video camera code. Nullable fields hold null until assigned, so
 * every reader must handle the unset case.
 */
class VideoCamParams {

    /**
     * Video Camera Device
     */
    internal var cameraDevice: CameraDevice? = null

    /**
     * Video Camera Semaphore
     */
    internal val cameraOpenCloseLock = Semaphore(1)

    /**
     * Torch is on or not
     */
    internal var isTorchOn = false

    /**
     * Video Record Size
     */
    internal var videoSize: Size? = null

    /**
     * Preview Record Size
     */
    internal var previewSize: Size? = null

    /**
     * Current camera info
     */
    internal var currentCameraInfo: CameraHelper.CameraInfo? = null

    /**
     * Is Still Recording or not
     */
    internal var isRecordingVideo = false

    /**
     * Camera Preview Session
     */
    internal var captureSession: CameraCaptureSession? = null

    /**
     * Background thread and its handler
     */
    internal var backgroundThread: HandlerThread? = null
    /**
     * Posts work to backgroundThread's looper. Once that thread quits, work posted here is not
     * run.
     */
    internal var backgroundHandler: Handler? = null

    /**
     * Video stabilization mode
     */
    internal var stabilizationMode: Int? = null

    /**
     * Camera sensor orientation
     */
    internal var sensorOrientation = 0

    /**
     * Preview Request Builder
     */
    internal var previewRequestBuilder: CaptureRequest.Builder? = null

    /**
     * Device orientation detector
     */
    internal var orientationDetector: OrientationDetector? = null

    /**
     * Camera Brightness
     */
    internal var cameraBrightness = 0

    /**
     * Camera CompensationRange
     */
    internal var compensationRange: Range<Int>? = null

    /**
     * Camera Characteristics
     */
    internal var characteristics: CameraCharacteristics? = null

    /**
     * Record Audio or not
     */
    internal var recordAudio = false

    /**
     * Camera Video Profile
     */
    internal var camcorderProfile: CamcorderProfile? = null

    /**
     * Timer in milliseconds
     */
    internal var mTimerInMillis = 0

    /**
     * Video enum size
     */
    enum class VideoSize {
        /**
         * Kotlin names cannot start with a digit, hence the leading underscore. Constants are
         * listed from the largest resolution to the smallest.
         */
        _4K,
        _2K,
        FHD,
        HD
    }

    /**
     * Requested Video enum Size
     */
    internal var requestedVideoSize = VideoSize._4K
}
