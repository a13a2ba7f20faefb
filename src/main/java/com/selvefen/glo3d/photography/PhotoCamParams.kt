/*
 * Holds the mutable state shared by the camera2 photo capture code: the open device, its capture
 * session, the request builders and image reader, the background thread and handler, focus and
 * exposure settings, the supported ranges and lists, and device angles recorded per frame. It has
 * no methods, so other code reads and writes these internal fields directly, and each default
 * below stays in place until that code assigns a new value.
 */
package com.selvefen.glo3d.photography

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size

import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition

import java.util.concurrent.Semaphore

class PhotoCamParams {
    //Camera
    internal val FOCUS_TAG = "FOCUSTAG"

    //캡처 CaptureSession 의 상태
    internal var state = CameraState.STATE_PREVIEW

    internal var isRestartable = false

    //카메라 오픈/닫기 관한 열쇠
    internal val cameraOpenCloseLock = Semaphore(1)

    internal var camera: CameraHelper.CameraInfo? = null

    //카메라 장치
    internal var cameraDevice: CameraDevice? = null
    /**
     * Starts null, and nothing here fills the range, list and size fields below from it, so they
     * keep their empty defaults until assigned.
     */
    internal var characteristics: CameraCharacteristics? = null

    //카메라 캡쳐 세션
    internal var cameraCaptureSession: CameraCaptureSession? = null

    ///카메라 프리뷰, 캡쳐, ImageReader
    internal var previewBuilder: CaptureRequest.Builder? = null
    internal var captureBuilder: CaptureRequest.Builder? = null
    internal var imageReader: ImageReader? = null

    //쓰레드
    internal var handlerThread: HandlerThread? = null
    internal var handler: Handler? = null

    //포커스 관련
    internal var isAutoFocus = true
    /**
     * Focus flags and the attempt counter start false or zero.
     */
    internal var isRegionFocusRequested = false
    internal var isFocused = false
    internal var isMeteringAreaAFSupported = false
    internal var isMeteringAreaAESupported = false
    internal var focusArea: MeteringRectangle? = null
    internal var focusAttempts = 0
    internal var supportAFContinuousPicture = false
    internal var supportAFAuto = false
    internal var isRotationAdjustmentOff = false

    //세미 오토 컨트롤 여부
    internal var isSemiAutoControl = false

    //연속 캡처 모드 여부
    internal var isContinuousCaptureMode = false

    /**
     * Starts as 0x0 and keeps that value until another size is assigned; captureSize below starts
     * the same way.
     */
    internal var previewSize = Size(0, 0)

    internal var captureSize = Size(0, 0)
    internal var imageFormat = ImageFormat.JPEG
    internal var isTorchOn = false //카메라 손전등 온오프
    internal var isHDRSupport = false
    internal var isHDROn = false
    //1/60 초 (나노초)
    internal var valueAETime: Long = 16666666L
    /**
     * Starting sensitivity, which pairs with the 16,666,666 ns exposure time above.
     */
    internal var valueISO = 100
    internal var valueExposureCompensation = 0

    //각 종 측광 값 범위
    internal var exposureCompensationRange = Range(0, 0)
    /**
     * Range<Long> matches the nanosecond unit of valueAETime; like the other two ranges, it starts
     * as the single value 0.
     */
    internal var aeTimeRange = Range(0L, 0L)
    internal var isoRange = Range(0, 0)

    //화이트밸런스 목록
    internal var awbList = intArrayOf()
    //감도 목록
    internal var senseList = intArrayOf()
    //효과 목록
    internal var effectList = intArrayOf()

    //센서 사각 크기
    internal var sensorSize = Rect()
    //FPS 지원 범위
    internal var fps: List<Range<Int>> = ArrayList()
    //출력 화면 비율
    internal var outputAspectRatio = 1.5
    internal var sensorOrientation = 0
    //ImageSaver listener
    internal var imageSaverListener: ImageSaverListener? = null

    /**
     * Each angle field holds its own DevicePosition instance, created when the object is created.
     */
    internal var imageRequestAngle = DevicePosition()
    internal var imageReadyAngle = DevicePosition()
    internal var currentFrameNumber:Int = 0
    internal var currentAngle = DevicePosition()

    /**
     * Keyed by an Int, the same type as currentFrameNumber; a HashMap keeps one value per key, so
     * storing a repeated frame number replaces the earlier angle.
     */
    internal var frameAngleList = HashMap<Int, DevicePosition>()
}
