/*
 * Records video from a Camera2 device into a MediaRecorder while showing a live preview on a
 * texture view. When the view's surface is ready, openCamera reads the chosen camera's
 * characteristics, picks a CamcorderProfile and preview size, and opens the device; stateCallback
 * then starts a preview session. Starting a recording closes that session, prepares a recorder and
 * opens a new session that feeds both the preview and the recorder surfaces; stopping it restarts
 * the plain preview and hands the file path to the subclass. State shared by every step lives in
 * cp, and cp.cameraOpenCloseLock orders opening against closing. The background handler thread
 * must exist before a camera opens, so onResume starts it first and onPause stops it only after
 * closeCamera.
 */
package com.selvefen.glo3d.photography

import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.CamcorderProfile
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.OnSeekBarChange
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.activity.videoscan.AutoFitTextureView
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.automotive.capture.utility.OrientationDetector
import com.selvefen.glo3d.automotive.capture.utility.RecordingTimer
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.photography.cam.chooseOptimalSizeVideo
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.CircularProgressBar
import com.selvefen.glo3d.view.MorphingButton
import com.selvefen.glo3d.view.VerticalSeekBar
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Subclasses supply the output path, the maximum length in seconds and the completion callback,
 * and may hook each timer tick and the start and stop of recording; a volume button press acts as
 * a tap on the record button.
 */
abstract class BaseVideoRecordingFrag : Fragment(), IVolumeButtonListener {

    protected val TAG = "camera2_video_frag"

    /**
     * Its surface texture gates every camera step: openCamera, startPreview and
     * startRecordingVideo all wait for it or return early until it is available.
     */
    protected lateinit var aspectRatioTextureView: AutoFitTextureView

    private lateinit var tvSelectedCameraType: TextView
    private lateinit var tvTorch: TextView
    private lateinit var tvTimer: TextView

    protected lateinit var videoButton: MorphingButton
    protected lateinit var videoButtonFrame: FrameLayout
    private lateinit var videoProgressBar: CircularProgressBar
    private lateinit var tvBrightnessValue: TextView
    private lateinit var vsbBrightness: VerticalSeekBar

    protected lateinit var cameraHelper: CameraHelper

    /**
     * Plays the start beep; each recording releases the previous player and creates a new one, and
     * onDestroyView releases the last.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Created anew by setUpMediaRecorder for each recording and released by stopRecordingVideo and
     * closeCamera.
     */
    protected var mediaRecorder: MediaRecorder? = null

    /**
     * Compared against cp.sensorOrientation to choose an orientation table; any other sensor
     * orientation leaves the recorder's orientation hint unset.
     */
    private val SENSOR_ORIENTATION_DEFAULT_DEGREE = 90
    private val SENSOR_ORENTION_INVERSE_DEGREE = 270

    /**
     * Maps a rotation key to the recorder orientation hint for a sensor mounted at 90 degrees,
     * e.g. key ROTATION_0 gives 90; a key not in the table reads as 0 through SparseIntArray.get.
     */
    private val DEFAULT_ORIENTIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 90)
        append(Surface.ROTATION_90, 0)
        append(Surface.ROTATION_180, 270)
        append(Surface.ROTATION_270, 180)
    }

    /**
     * Used for a sensor mounted at 270 degrees; each entry is the default table's value plus 180,
     * modulo 360, e.g. ROTATION_90 gives 0 + 180 = 180 and ROTATION_180 gives (270 + 180) mod 360
     * = 90.
     */
    private val INVERS_ORIENTIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 270)
        append(Surface.ROTATION_90, 180)
        append(Surface.ROTATION_180, 90)
        append(Surface.ROTATION_270, 0)
    }

    private val OUTPUT_ORIENTIONS = SparseIntArray().apply {
        append(Surface.ROTATION_0, 90)
        append(Surface.ROTATION_90, 180)
        append(Surface.ROTATION_180, 270)
        append(Surface.ROTATION_270, 0)
    }

    /**
     * Installed only when the texture was not yet available in onResume or reopenCamera. The first
     * availability opens the camera at the surface's size and later size changes only recompute
     * the transform; returning true from onSurfaceTextureDestroyed lets the TextureView release
     * the SurfaceTexture itself.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    }

    /**
     * Every callback first releases the lock that openCamera took with tryAcquire, so a later
     * closeCamera or openCamera can proceed. onOpened stores the device and starts the preview,
     * onDisconnected and onError close and clear it, and onError also finishes the activity.
     */
    private val stateCallback: CameraDevice.StateCallback =
        object : CameraDevice.StateCallback() {

            override fun onOpened(cameraDevice: CameraDevice) {
                cp.cameraOpenCloseLock.release()
                cp.cameraDevice = cameraDevice
                startPreview()
                configureTransform(aspectRatioTextureView.width, aspectRatioTextureView.height)
            }

            override fun onDisconnected(cameraDevice: CameraDevice) {
                cp.cameraOpenCloseLock.release()
                cameraDevice.close()
                cp.cameraDevice = null
            }

            override fun onError(cameraDevice: CameraDevice, error: Int) {
                cp.cameraOpenCloseLock.release()
                cameraDevice.close()
                cp.cameraDevice = null
                activity?.finish()
            }

        }

    /** Listeners **/

    private val selectCamera = View.OnClickListener {
        if (activity != null) {
            val cameras = cameraHelper.findCameras(CameraCharacteristics.LENS_FACING_BACK)
            val chooseCameraDialog = ListDialog(activity,
                *arrayOfNulls<String>(cameras.size).mapIndexed { i, _ ->
                    cameras[i].cameraType.displayTitle
                }.toTypedArray()
            )
            chooseCameraDialog.setListener { _, _, which, _ ->
                cp.currentCameraInfo = cameras[which]
                reopenCamera()
            }
            chooseCameraDialog.show("Choose a camera")
        }
    }

    /**
     * Flips the torch flag and resends the repeating request so FLASH_MODE changes at once; with
     * no open device updatePreview returns early and the flag only applies when the next request
     * is built.
     */
    private val torchListener = View.OnClickListener {
        cp.isTorchOn = !cp.isTorchOn
        updatePreview()
        tvTorch.text = "Flash: ${if (cp.isTorchOn) "ON" else "OFF"}"
    }

    protected val ui = UIParams()

    protected val cp = VideoCamParams()

    /**
     * Each tick adds a fixed 100 ms to cp.mTimerInMillis instead of reading elapsedTime. With a 60
     * second maximum in countdown mode, after 15000 ms sec is 15 and the label shows 60 - 15 = 45
     * as 00:45; recording stops on the tick that reaches 60000 ms, the 600th.
     */
    protected val mRecordingTimer: RecordingTimer = object : RecordingTimer(100L) {

        override fun onTick(elapsedTime: Long) {
            if (activity != null) {
                cp.mTimerInMillis += 100
                val sec = cp.mTimerInMillis / 1000
                val toDisplay = if (ui.isVideoTimerCounterDown) {
                    getMaxVideoLength() - sec
                } else {
                    sec
                }

                tvTimer.text = String.format(
                    Locale.getDefault(),
                    "%02d:%02d",
                    toDisplay / 60,
                    toDisplay % 60
                )

                // The subclass hook runs before the length check, so it also sees the final tick
                // that triggers the stop.
                if (activity != null) {
                    onRecordingTick(cp.mTimerInMillis)
                    if (cp.mTimerInMillis >= getMaxVideoLength() * 1000) {
                        stopRecordingVideo()
                    }
                }
            }
        }

    }

    /**
     * Any key code goes through the record button's click handler, so the same five-second minimum
     * before stopping applies.
     */
    override fun onVolumeButtonPressed(keyCode: Int) {
        videoButton.performClick()
    }

    /**
     * Called on each timer tick with the accumulated milliseconds; empty here.
     */
    protected open fun onRecordingTick(timerInMillis: Int) {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_base_recording, container, false)
    }

    /**
     * cameraHelper is created here, before onResume opens a camera through it. The orientation
     * detector's override is empty: only its deviceOrientation, polled in setUpMediaRecorder, is
     * used, and it stays enabled until onDestroyView disables it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cameraHelper =
            CameraHelper(requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        cp.orientationDetector =
            object : OrientationDetector(requireContext()) {
                override fun onDeviceOrientationChanged(
                    rotation: Int,
                    deviceOrientation: Int
                ) {

                }
            }
        cp.orientationDetector?.enable()

        initUI(view)
    }

    override fun onDestroyView() {
        cp.orientationDetector?.disable()
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroyView()
    }

    protected abstract fun initUiAndCameraParams()

    /**
     * Binds and wires the views; ending with updateUI(false) puts the button and timer label in
     * the idle state and stops the recording timer.
     */
    protected open fun initUI(view: View) {
        aspectRatioTextureView = view.findViewById(R.id.texture)

        tvTimer = view.findViewById(R.id.tv_timer)
        tvSelectedCameraType = view.findViewById(R.id.tv_selected_camera_type)
        tvTorch = view.findViewById(R.id.tv_torch)

        videoButtonFrame = view.findViewById(R.id.fl_capture_button)
        videoButton = view.findViewById(R.id.mbtn_capture)
        // While recording, a tap stops only once at least 5000 ms are counted; an earlier tap
        // shows a toast and recording continues. While idle, a tap starts recording.
        videoButton.setOnClickListener {
            if (cp.isRecordingVideo) {
                if (cp.mTimerInMillis >= 5000) {
                    stopRecordingVideo()
                } else {
                    Toast.makeText(
                        requireContext(),
                        "Try to stop recording within the next 3 seconds...!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                startRecordingVideo()
            }
        }
        videoButton.reform(activity, false)

        videoProgressBar = view.findViewById(R.id.cprg_capture)
        videoProgressBar.setStrokeWidth(8)
        videoProgressBar.setRoundedCorner(false)

        tvBrightnessValue = view.findViewById(R.id.tv_value_brightness)
        vsbBrightness = view.findViewById(R.id.vsb_brightness)
        // Starting at 50 maps to the middle of the exposure compensation range once openCamera has
        // read it.
        vsbBrightness.setProgress(50)
        tvBrightnessValue.text = "50"
        // Each change recomputes cp.cameraBrightness from the progress and resends the repeating
        // request with it.
        vsbBrightness.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tvBrightnessValue.text = progress.toString()
                updateBrightnessValue(vsbBrightness.progress)
                updatePreview()
            }
        })

        tvSelectedCameraType.setOnClickListener(selectCamera)
        tvTorch.setOnClickListener(torchListener)
        tvTorch.text = "Flash: OFF"
        updateUI(false)

        setupCameraControlModeUi()
    }

    /**
     * Runs on the UI thread; the camera chooser is removed from layout (GONE) when switching is
     * unsupported, while the torch label turns INVISIBLE and keeps its space.
     */
    private fun setupCameraControlModeUi() {
        requireActivity().runOnUiThread {
            if (ui.supportChangeCamera)
                tvSelectedCameraType.visibility = View.VISIBLE
            else
                tvSelectedCameraType.visibility = View.GONE

            if (!ui.supportTorch)
                tvTorch.visibility = View.INVISIBLE
            else
                tvTorch.visibility = View.VISIBLE
        }
    }

    /**
     * The background thread is started first so cp.backgroundHandler exists before any session
     * callbacks are registered with it.
     */
    override fun onResume() {
        super.onResume()
        startBackgroundThread()
        if (aspectRatioTextureView.isAvailable) {
            openCamera(aspectRatioTextureView.width, aspectRatioTextureView.height)
        } else {
            aspectRatioTextureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    /**
     * The camera is closed while the handler thread still runs, and the thread is stopped
     * afterwards.
     */
    override fun onPause() {
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    /**
     * Session callbacks and repeating capture requests are delivered on this thread's looper
     * through cp.backgroundHandler.
     */
    private fun startBackgroundThread() {
        cp.backgroundThread = HandlerThread("CameraBackground").also { it.start() }
        cp.backgroundHandler = Handler(cp.backgroundThread!!.looper)
    }

    /**
     * quitSafely lets already queued messages run before the looper ends and join waits for that;
     * if the wait is interrupted, the thread and handler fields stay set.
     */
    private fun stopBackgroundThread() {
        cp.backgroundThread?.quitSafely()
        try {
            cp.backgroundThread?.join()
            cp.backgroundThread = null
            cp.backgroundHandler = null
        } catch (e: InterruptedException) {
            Log.e(TAG, e.message ?: "")
        }
    }

    /**
     * Takes the open lock with a 2500 ms timeout and keeps it until stateCallback or a catch block
     * releases it. It reads the camera's characteristics, derives the recorder profile, video
     * size, stabilization mode and preview size, sizes the view and its transform, and only then
     * asks CameraManager to open the device.
     */
    private fun openCamera(width: Int, height: Int) {
        val activity = activity
        if (activity == null || activity.isFinishing) {
            return
        }
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            if (!cp.cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            // With no camera chosen through the dialog, cameraHelper.defaultCamera is used.
            if (cp.currentCameraInfo == null) {
                cp.currentCameraInfo = cameraHelper.defaultCamera
            }
            tvSelectedCameraType.text = "Camera type: ${cp.currentCameraInfo!!.cameraType.displayTitle}"
            cp.characteristics = manager.getCameraCharacteristics(cp.currentCameraInfo!!.id)
            val map = cp.characteristics
                ?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            if (map == null) {
                throw RuntimeException("Cannot get available preview/video sizes")
            }
            // A missing SENSOR_ORIENTATION or AE compensation range makes !! throw
            // NullPointerException, which the catch below handles by releasing the lock and
            // logging.
            cp.sensorOrientation =
                cp.characteristics?.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
            cp.compensationRange =
                cp.characteristics?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)!!
            // Recomputed here because the compensation range is known only now, for this camera.
            updateBrightnessValue(vsbBrightness.progress)

            // The numeric camera id selects the CamcorderProfile, and the recorded frame size is
            // taken from that profile.
            cp.camcorderProfile = chooseVideoSize2(cp.currentCameraInfo?.id?.toInt() ?: 0)
            cp.videoSize = Size(
                cp.camcorderProfile?.videoFrameWidth ?: 0,
                cp.camcorderProfile?.videoFrameHeight ?: 0
            )
            cp.stabilizationMode = findAvailableStabilizationMod(cp.characteristics)

            val displayMetrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)

            val windowMetrixWidth = displayMetrics.widthPixels

            // chooseOptimalSizeVideo picks among the sizes the camera can output to a
            // SurfaceTexture, with the video size as reference.
            cp.previewSize = chooseOptimalSizeVideo(
                map.getOutputSizes(SurfaceTexture::class.java),
                cp.videoSize!!
            )

            // Portrait swaps the preview's width and height, e.g. a 1920x1080 preview is passed as
            // 1080 and 1920.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                aspectRatioTextureView.setAspectRatio(
                    windowMetrixWidth,
                    cp.previewSize?.width ?: 0,
                    cp.previewSize?.height ?: 0
                )
            } else {
                aspectRatioTextureView.setAspectRatio(
                    windowMetrixWidth,
                    cp.previewSize?.height ?: 0,
                    cp.previewSize?.width ?: 0
                )
            }
            configureTransform(width, height)
            // A null handler makes CameraManager deliver stateCallback on the calling thread's
            // looper rather than the background thread.
            manager.openCamera(cp.currentCameraInfo?.id ?: "0", stateCallback, null)
        } catch (e: CameraAccessException) {
            cp.cameraOpenCloseLock.release()
            showToast("Cannot access the camera")
            activity.finish()
        } catch (e: NullPointerException) {
            cp.cameraOpenCloseLock.release()
            Log.e(TAG, e.message ?: "")
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.")
        }
    }

    /**
     * Does nothing until a camera has been chosen; otherwise it closes the current device and
     * opens again, now or once the surface becomes available.
     */
    private fun reopenCamera() {
        if (cp.currentCameraInfo == null) {
            return
        }
        closeCamera()
        if (aspectRatioTextureView.isAvailable) {
            openCamera(aspectRatioTextureView.width, aspectRatioTextureView.height)
        } else {
            aspectRatioTextureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    /**
     * The blocking acquire waits until any open in progress has reached a stateCallback or failed,
     * so a device is never closed halfway through opening; finally releases the lock for the next
     * open.
     */
    private fun closeCamera() {
        try {
            cp.cameraOpenCloseLock.acquire()
            closePreviewSession()
            cp.cameraDevice?.close()
            cp.cameraDevice = null
            mediaRecorder?.release()
            mediaRecorder = null
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cp.cameraOpenCloseLock.release()
        }
    }

    /**
     * Returns early without a device or a surface. The previous session is closed first, the
     * texture buffer is sized to the preview size, and the request builder is kept in cp so
     * updatePreview can rebuild it; the session is stored only when onConfigured runs on the
     * background handler.
     */
    protected fun startPreview() {
        if (cp.cameraDevice == null || !aspectRatioTextureView.isAvailable)
            return
        try {
            closePreviewSession()
            val texture = aspectRatioTextureView.surfaceTexture
            texture?.setDefaultBufferSize(cp.previewSize?.width ?: 0, cp.previewSize?.height ?: 0)

            cp.previewRequestBuilder = cp.cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            val previewSurface = Surface(texture)
            cp.previewRequestBuilder?.addTarget(previewSurface)

            cp.cameraDevice?.createCaptureSession(
                listOf(previewSurface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        cp.captureSession = cameraCaptureSession
                        updatePreview()
                    }

                    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                        if (activity != null) {
                            showToast("Failed!")
                        }
                    }

                }, cp.backgroundHandler
            )
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.message ?: "")
        }

    }

    /**
     * Reapplies torch, brightness and stabilization to the stored builder and sends it as the
     * repeating request. Before a session is configured the builder is updated but nothing is
     * sent. startRecordingVideo keeps its record request in the same builder field, so this serves
     * both sessions.
     */
    private fun updatePreview() {
        if (cp.cameraDevice == null) return
        try {
            setUpCaptureRequestBuilder(cp.previewRequestBuilder)
            cp.captureSession?.setRepeatingRequest(
                cp.previewRequestBuilder!!.build(),
                null,
                cp.backgroundHandler
            )
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.message ?: "")
        }

    }

    /**
     * Applies the current settings: torch or flash off, automatic control mode, and
     * cp.cameraBrightness as the exposure compensation index.
     */
    private fun setUpCaptureRequestBuilder(builder: CaptureRequest.Builder?) {
        if (cp.isTorchOn) {
            builder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
        } else {
            builder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
        }
        builder?.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        builder?.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, cp.cameraBrightness)
        // The OIS and EIS "on" constants are both 1, so the stored mode cannot tell them apart;
        // chooseStabilizationMode checks the camera again.
        if (cp.stabilizationMode != null) chooseStabilizationMode(builder)
    }

    /**
     * Maps progress 0 to 100 linearly onto the compensation range: with -12..12, progress 50 gives
     * -12 + 24 * 0.5 = 0 and progress 33 gives -12 + 7.92 = -4.08, truncated by toInt to -4.
     * Before a range is read both ends are 0, so the value is 0.
     */
    private fun updateBrightnessValue(progress: Int) {
        val brightnessMin = cp.compensationRange?.lower ?: 0
        val brightnessMax = cp.compensationRange?.upper ?: 0
        val brightnessRange = (brightnessMax - brightnessMin)
        cp.cameraBrightness =
            (brightnessMin + brightnessRange * (progress.toFloat() / 100)).toInt()
    }

    /**
     * Prefers optical stabilization: if the lens lists its on mode, that is enabled with digital
     * stabilization off. Otherwise, if the digital on mode is listed, it is enabled with the
     * optical mode set off. If neither is listed the builder keeps its template defaults; a
     * missing video stabilization key makes !! throw.
     */
    private fun chooseStabilizationMode(builder: CaptureRequest.Builder?) {
        val availableOptical =
            cp.characteristics?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
        if (availableOptical != null) {
            availableOptical.indices.forEach { index ->
                if (availableOptical[index] == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                    builder?.set(
                        CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                        CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
                    )
                    builder?.set(
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
                    )
                    return
                }
            }
        }

        val availableVideo =
            cp.characteristics?.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)!!
        availableVideo.indices.forEach { index ->
            if (availableVideo[index] == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                builder?.set(
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
                )
                builder?.set(
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
                )
                return
            }
        }
    }

    /**
     * Checks in the same order as chooseStabilizationMode and returns the on constant it finds, or
     * null when neither mode is listed or no characteristics are given.
     */
    private fun findAvailableStabilizationMod(characteristics: CameraCharacteristics?): Int? {
        if (characteristics == null) return null
        val availableOptical =
            characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
        if (availableOptical != null) {
            availableOptical.indices.forEach { index ->
                if (availableOptical[index] == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON)
                    return CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
            }
        }

        val availableVideo =
            characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)!!
        availableVideo.indices.forEach { index ->
            if (availableVideo[index] == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                return CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
            }
        }
        return null
    }

    /**
     * For display rotations 90 and 270 it maps the view onto the buffer with width and height
     * swapped and centered, scales it to cover the view, then rotates by 90 * (rotation - 2): -90
     * degrees for ROTATION_90 (1) and 90 for ROTATION_270 (3). For a 2400x1080 view and a
     * 1920x1080 preview the scale is max(1080 / 1080, 2400 / 1920) = 1.25. ROTATION_180 only
     * rotates by 180 degrees.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect =
            RectF(0f, 0f, cp.previewSize!!.height.toFloat(), cp.previewSize!!.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = Math.max(
                viewHeight.toFloat() / cp.previewSize!!.height,
                viewWidth.toFloat() / cp.previewSize!!.width
            )
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, centerX, centerY)
        }
        aspectRatioTextureView.setTransform(matrix)
    }

    /**
     * Builds a new recorder for each recording; the orientation hint is looked up from the
     * detector's deviceOrientation. The calls follow MediaRecorder's required order: sources, then
     * output format, then file, encoding settings and encoders, with prepare last. Without a
     * profile nothing is configured and prepare is never called.
     */
    @Throws(IOException::class)
    private fun setUpMediaRecorder() {
        mediaRecorder = MediaRecorder()
        val currentOrientation = cp.orientationDetector?.deviceOrientation ?: 0
        if (cp.sensorOrientation == SENSOR_ORIENTATION_DEFAULT_DEGREE) {
            mediaRecorder?.setOrientationHint(DEFAULT_ORIENTIONS.get(currentOrientation))
        } else if (cp.sensorOrientation == SENSOR_ORENTION_INVERSE_DEGREE) {
            mediaRecorder?.setOrientationHint(INVERS_ORIENTIONS.get(currentOrientation))
        }

        mediaRecorder?.apply {
            cp.camcorderProfile?.let { profile ->
                if (cp.recordAudio) {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                }
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(profile.fileFormat)
                setOutputFile(getFullPathRecFile())
                setVideoEncodingBitRate(profile.videoBitRate)
                setVideoFrameRate(profile.videoFrameRate)
                setVideoSize(
                    profile.videoFrameWidth,
                    profile.videoFrameHeight
                )
                setVideoEncoder(profile.videoCodec)
                if (cp.recordAudio) {
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                }
                prepare()
            }
        }
    }

    /**
     * The preview session is closed, then the recorder is prepared; a prepare failure is logged as
     * an IOException and recording does not start. The record request targets both surfaces and is
     * stored as cp.previewRequestBuilder, so torch and brightness changes reach it through
     * updatePreview. Once the session is configured, the repeating request starts, and on the UI
     * thread the button morphs, the timer starts, the flag is set and the recorder starts.
     */
    protected open fun startRecordingVideo() {
        if (cp.cameraDevice == null || !aspectRatioTextureView.isAvailable) return
        try {
            closePreviewSession()
            setUpMediaRecorder()

            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(requireActivity().applicationContext, R.raw.video_beep)
            mediaPlayer?.setVolume(0.5f, 0.5f)
            mediaPlayer?.start()

            val texture = aspectRatioTextureView.surfaceTexture
            texture?.setDefaultBufferSize(cp.previewSize!!.width, cp.previewSize!!.height)
            val previewSurface = Surface(texture)
            // The recorder's input surface exists only after prepare, which setUpMediaRecorder has
            // already called.
            val recorderSurface = mediaRecorder!!.surface
            val surfaces: MutableList<Surface> = ArrayList()

            surfaces.add(previewSurface)
            surfaces.add(recorderSurface)

            // The recording request feeds both the preview and the recorder
            cp.previewRequestBuilder = cp.cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(previewSurface)
                addTarget(recorderSurface)
            }

            cp.cameraDevice?.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {

                override fun onConfigured(session: CameraCaptureSession) {
                    cp.captureSession = session
                    updatePreview()
                    activity?.runOnUiThread {
                        updateUI(true)
                        cp.isRecordingVideo = true
                        mediaRecorder?.start()
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    if (activity != null) {
                        showToast("Failed!")
                    }
                }

            }, cp.backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.message ?: "")
        } catch (e: IOException) {
            Log.e(TAG, e.message ?: "")
        }

    }

    /**
     * The counter is zeroed before the timer restarts, so the first tick counts from 0 ms.
     */
    protected open fun recordingVideoStarted() {
        cp.mTimerInMillis = 0
        mRecordingTimer.reset()
        mRecordingTimer.start()
    }

    protected open fun recordingVideoStopped() {
        mRecordingTimer.stop()
    }

    /**
     * true shows the recording state, a 34 dp square button with 4 dp corners, and starts the
     * timer. false shows the idle 56 dp round button, resets the label and stops the timer; in
     * countdown mode with a 90 second maximum the label becomes 01:30, otherwise 00:00.
     */
    protected fun updateUI(toStop: Boolean) {
        var params: MorphingButton.Params
        if (toStop) {
            params = MorphingButton.Params.create()
                .duration(500)
                .cornerRadius(Utility.dpToPx(activity, 4f))
                .width(Utility.dpToPx(activity, 34f))
                .height(Utility.dpToPx(activity, 34f))
                .color(-638932)
                .colorPressed(-1428701)
            videoProgressBar.setBackProgressColor(-638932)
            recordingVideoStarted()
        } else {
            params = MorphingButton.Params.create()
                .duration(500)
                .cornerRadius(Utility.dpToPx(activity, 100f))
                .width(Utility.dpToPx(activity, 56f))
                .height(Utility.dpToPx(activity, 56f))
                .color(-638932)
                .colorPressed(-1428701)
            videoProgressBar.setBackProgressColor(-1)
            val time = if (ui.isVideoTimerCounterDown) {
                String.format(Locale.getDefault(), "%02d:%02d",
                    getMaxVideoLength() / 60,
                    getMaxVideoLength() % 60
                )
            } else {
                "00:00"
            }
            tvTimer.text = time
            recordingVideoStopped()
        }

        videoProgressBar.requestLayout()
        videoButton.morph(params)
    }

    /**
     * Closes whichever session is current, preview or recording, and clears it so updatePreview
     * has nothing to send until a new session is configured.
     */
    private fun closePreviewSession() {
        cp.captureSession?.close()
        cp.captureSession = null
    }

    /**
     * Reached from a tap after at least 5000 ms or from the timer at the maximum length. The flag
     * and idle UI change before the recorder stops; a stop failure shows a toast and is logged,
     * and errors from reset and release are ignored. The preview then restarts and done receives
     * the path even when stopping failed.
     */
    protected open fun stopRecordingVideo() {

        videoButton.reform(activity, false)

        cp.isRecordingVideo = false
        updateUI(false)
        try {
            mediaRecorder?.stop()
        } catch (e: Exception) {
            if (activity != null) {
                showToast("Recording high resolution video failed.")
            }
            Log.e(TAG, e.message ?: "")
        }

        try {
            mediaRecorder?.reset()
            mediaRecorder?.release()
        } catch (e: Exception) {
        }

        startPreview()

        if (activity != null) {
           done(getFullPathRecFile())
        }

    }

    /**
     * Receives the recording's path after the preview restarts, and only while the fragment is
     * attached.
     */
    protected abstract fun done(filename: String)

    /**
     * Called when the recorder is set up and again when recording stops, so it has to return the
     * same path both times for done to get the recorded file.
     */
    protected abstract fun getFullPathRecFile(): String

    /**
     * In seconds; drives the countdown label and the automatic stop at this value times 1000 ms.
     */
    protected abstract fun getMaxVideoLength(): Int

    protected fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Falls through quality levels from the requested size downward: _4K tries 4KDCI, then 2160P,
     * then 1080P; _2K starts at 2160P; FHD tries only 1080P. Any other request, or no match,
     * returns QUALITY_HIGH; a camera with 1080P but no 2160P given _2K returns 1080P. Exceptions
     * from a lookup are logged and the next level is tried.
     */
    private fun chooseVideoSize2(cameraId: Int): CamcorderProfile {

        if (cp.requestedVideoSize == VideoCamParams.VideoSize._4K) {
            try {
                if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_4KDCI)) {
                    return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_4KDCI)
                }
            } catch (ex: Exception) {
                Log.e("chooseVideoSize2", ex.message + "::")
            }
        }

        if (cp.requestedVideoSize == VideoCamParams.VideoSize._4K || cp.requestedVideoSize == VideoCamParams.VideoSize._2K) {
            try {
                if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P)) {
                    return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P)
                }
            } catch (ex: Exception) {
                Log.e("chooseVideoSize2", ex.message + "::")
            }
        }

        if (cp.requestedVideoSize == VideoCamParams.VideoSize._4K || cp.requestedVideoSize == VideoCamParams.VideoSize._2K || cp.requestedVideoSize == VideoCamParams.VideoSize.FHD) {
            try {
                if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
                    return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P)
                }
            } catch (ex: Exception) {
                Log.e("chooseVideoSize2", ex.message + "::")
            }
        }

        // Unlike the levels above, this final lookup has no catch, so its exception reaches
        // openCamera.
        return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH)
    }
}
