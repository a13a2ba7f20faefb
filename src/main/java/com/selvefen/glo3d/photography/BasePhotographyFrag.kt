/*
 * Runs a camera2 preview on a texture view and lets the user change lens, shutter speed, ISO,
 * exposure compensation and torch, tap to focus, and take stills through a focus and exposure
 * state machine. Control goes from onResume to openCamera, then to the device callback, which
 * builds the preview session; the session callback starts the repeating preview. For a still,
 * lockFocus and runPrecaptureSequence set cp.state, and previewSessionCallback reads each result
 * until captureStillPicture fires; its completion calls unlockFocus, which resumes the preview.
 * The main thread and the camera handler thread share the camera state in `cp` and the feature
 * flags in `ui`, so code running on the handler posts its UI work to mMainHandler. Subclasses
 * supply the default lens and must assign mCaptureTask before capturing starts.
 */
package com.selvefen.glo3d.photography

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.AutoFocusCrossHair
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.capture.utility.OrientationDetector
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.photography.cam.ShutterSpeedHlp
import com.selvefen.glo3d.photography.view.AspectRatioTextureView
import com.selvefen.glo3d.photography.view.GuidLineViewLayout
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.CircularProgressBar
import com.selvefen.glo3d.view.MorphingButton
import com.selvefen.glo3d.view.VerticalSeekBar

import java.util.concurrent.TimeUnit

import kotlin.math.max

/**
 * Implements ImageSaverListener for itself: onViewCreated registers this fragment as
 * cp.imageSaverListener, and every saved image is forwarded to mPhotographyListener.
 */
abstract class BasePhotographyFrag : Fragment(), ImageSaverListener {

    /**
     * Inflated in onCreateView. Every lateinit view below is resolved from it in initUI, so none
     * of them can be touched before onViewCreated has run.
     */
    protected lateinit var root: View

    protected lateinit var aspectRatioTextureView: AspectRatioTextureView
    protected lateinit var guidLineViewLayout: GuidLineViewLayout
    protected lateinit var ivSilhouette: ImageView
    protected lateinit var autoFocusCrossHair: AutoFocusCrossHair

    /**
     * Counts successful opens. It is incremented on the camera thread before the notification is
     * posted, which carries the new count (1 on the first open).
     */
    private var cameraOpenedCounter = 0

    protected lateinit var tvSelectedCamera: TextView
    protected lateinit var tvSelectedShutterSpeed: TextView
    protected lateinit var tvSelectedCarType: TextView

    protected lateinit var containerISO: View
    protected lateinit var sbISO: SeekBar
    protected lateinit var tvSelectedISO: TextView

    protected lateinit var containerTorch: View
    protected lateinit var tvTorch: TextView

    protected lateinit var containerBrightness: View
    protected lateinit var vsbBrightness: VerticalSeekBar
    protected lateinit var tvBrightnessValue: TextView

    protected lateinit var vCaptureButton: FrameLayout
    protected lateinit var cprgCapture: CircularProgressBar
    protected lateinit var mbtnCapture: MorphingButton

    protected lateinit var containerCamerasExposure: View // Contain camera button + exposure button at the top right corner
    protected lateinit var containerCarType: View // Contain car type button at the top left corner

    /**
     * Created in onViewCreated. Other classes can read it, but only this class and subclasses can
     * replace it.
     */
    lateinit var mPref: PrefManager
        protected set
    /**
     * Created in onViewCreated and then enabled and disabled by onStart and onStop, which works
     * because onViewCreated always runs before onStart.
     */
    protected lateinit var orientationDetector: OrientationDetector

    /**
     * Every callback to it is made with a safe call, so events are simply dropped while no
     * listener is set.
     */
    protected var mPhotographyListener: PhotographyListener? = null
    /**
     * startCapturing posts this to the main handler with zero delay, and stopCapture removes any
     * pending post. Because it is lateinit, a subclass must assign it before the first capture.
     */
    protected lateinit var mCaptureTask: Runnable

    /**
     * Toggled by capture(). It chooses whether the next button press starts or stops capturing,
     * and it picks the capture button's look.
     */
    protected var mIsCapturing = false

    // 1: camera opened, 2: capturing started, 3: capturing stopped
    var mCaptureStatus = 0

    /**
     * Shared mutable camera state: device, session, request builders, handler, open lock,
     * state-machine step and the chosen exposure values. Both the main thread and the camera
     * handler thread read and write it.
     */
    protected var cp = PhotoCamParams()
    protected var ui = UIParams()

    /**
     * Camera callbacks run on cp.handler, so any view change they cause is posted through this
     * handler. It also runs mCaptureTask.
     */
    val mMainHandler = Handler(Looper.getMainLooper())

    protected abstract fun initUiAndCameraParams(prefMgr: PrefManager)

    /**
     * openCamera passes this to CameraHelper.properCamera, but only when no camera has been
     * selected yet.
     */
    protected abstract fun getInitialCameraLens(): String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        root = inflater.inflate(R.layout.frag_base_photography, container, false)
        return root
    }

    /**
     * The order matters. mPref and the image-saver registration must exist before initUI, and the
     * orientation detector must exist before onStart enables it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mPref = PrefManager(requireContext())
        cp.imageSaverListener = this
        // Only the rotation value is forwarded to the listener; deviceOrientation is not used.
        orientationDetector = object : OrientationDetector(requireContext()) {
            override fun onDeviceOrientationChanged(rotation: Int, deviceOrientation: Int) {
                mPhotographyListener?.onDeviceOrientationChanged(rotation)
            }
        }
        initUI()
    }

    protected open fun initUI() {
        aspectRatioTextureView = root.findViewById(R.id.aspect_ratio_texture)
        guidLineViewLayout = root.findViewById(R.id.guid_line_view)
        ivSilhouette = root.findViewById(R.id.iv_silhouette)
        autoFocusCrossHair = root.findViewById(R.id.auto_focus_cross_hair)

        tvSelectedCamera = root.findViewById(R.id.tv_selected_camera_type)
        tvSelectedShutterSpeed = root.findViewById(R.id.tv_selected_shutter_speed)
        tvSelectedCarType = root.findViewById(R.id.tv_selected_car_type)

        containerISO = root.findViewById(R.id.container_iso)
        sbISO = root.findViewById(R.id.sb_iso)
        tvSelectedISO = root.findViewById(R.id.tv_value_iso)

        tvTorch = root.findViewById(R.id.tv_torch)
        containerTorch = root.findViewById(R.id.container_torch)

        containerBrightness = root.findViewById(R.id.container_brightness)
        vsbBrightness = root.findViewById(R.id.vsb_brightness)
        tvBrightnessValue = root.findViewById(R.id.tv_value_brightness)

        vCaptureButton = root.findViewById(R.id.container_capture_button)
        cprgCapture = root.findViewById(R.id.cprg_capture)
        mbtnCapture = root.findViewById(R.id.mbtn_capture)

        containerCamerasExposure = root.findViewById(R.id.container_right_top_buttons)
        containerCarType = root.findViewById(R.id.container_left_top_buttons)

        // The silhouette starts hidden whatever the layout declares.
        ivSilhouette.visibility = View.GONE

        // These click and seek-bar listeners are fields declared further down. They are already
        // initialised here because property initialisers run during construction, before
        // onViewCreated.
        tvSelectedCamera.setOnClickListener(selectCamera)
        tvSelectedShutterSpeed.setOnClickListener(shutterSpeedListener)

        sbISO.setOnSeekBarChangeListener(seekBarISOListener)
        vsbBrightness.setOnSeekBarChangeListener(seekBarBrightnessListener)
        tvTorch.setOnClickListener(torchListener)

        // Update UI of parameters of Camera and Shutter speed
        updateUi()

        // Styles the progress ring around the capture button: a 16-unit stroke with square ends
        // and a white track.
        cprgCapture.setStrokeWidth(16)
        cprgCapture.setRoundedCorner(false)
        cprgCapture.setBackProgressColor(Color.WHITE)

        mbtnCapture.setOnClickListener {
            capture()
        }

        // Passing false shows the idle (not capturing) look of the button.
        mbtnCapture.reform(activity, false)

        // A single tap places the focus area only while autofocus is off. A double tap restarts
        // the camera only when cp.isRestartable is set.
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (!cp.isAutoFocus) {
                    setFocusArea(e)
                }
                return super.onSingleTapConfirmed(e)
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (cp.isRestartable) {
                    // Reboot camera
                    reOpenCamera()
                }
                return super.onDoubleTap(e)
            }
        })

        // Returning true consumes every touch on the guide layout, so the detector receives whole
        // gestures, including the second down event it needs to recognise a double tap.
        guidLineViewLayout.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
    }

    /**
     * The background thread must start before openCamera, because the open and all session
     * callbacks are delivered on cp.handler. If the texture is not ready yet, the surface listener
     * opens the camera once it becomes available.
     */
    override fun onResume() {
        super.onResume()
        startBackgroundThread(cp)

        if (aspectRatioTextureView.isAvailable) {
            openCamera(aspectRatioTextureView.width, aspectRatioTextureView.height)
        } else {
            aspectRatioTextureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    /**
     * The camera is closed while its handler thread is still alive, and only then is the thread
     * stopped. super is called last.
     */
    override fun onPause() {
        closeCamera(cp)
        stopBackgroundThread(cp)
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        orientationDetector.enable()
    }

    override fun onStop() {
        orientationDetector.disable()
        super.onStop()
    }

    /**
     * [TextureView.SurfaceTextureListener] handles several lifecycle events on a [TextureView].
     */
    private val surfaceTextureListener: TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        // Opens the camera with the size of the new surface.
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            try {
                openCamera(width, height)
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            // Recomputes the preview transform for the new view size, using the preview size
            // already stored in cp.
            configureTransform(requireActivity(), aspectRatioTextureView, cp, width, height)
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    /**
     * [CameraDevice.StateCallback] is called when [CameraDevice] changes its status.
     */
    private val cameraDeviceStateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            // The open lock is released only after the device is stored and the session
            // requested, so a closeCamera waiting on the lock closes this device.
            cp.cameraDevice = cameraDevice
            createCameraPreviewSession()
            cp.cameraOpenCloseLock.release()

            // Each successful open notifies the listener with a count that grows by one, so a
            // reopen (lens change or double tap) gives 2, 3 and so on.
            cameraOpenedCounter++
            val openedCounter = cameraOpenedCounter
            mMainHandler.post { mPhotographyListener?.onCameraOpened(cameraDevice, openedCounter) }

            // Marks the status as "camera opened", matching the value list on mCaptureStatus.
            mCaptureStatus = 1
        }

        // The open lock is released first, so a later openCamera does not wait for its 2500 ms
        // timeout. The handler thread is then stopped, so a reopen has to start a new one.
        override fun onDisconnected(cameraDevice: CameraDevice) {
            cp.cameraOpenCloseLock.release()
            cp.cameraDevice?.close()
            cp.cameraDevice = null
            stopBackgroundThread(cp)
        }

        // Any device error is handled like a disconnect, and then the host activity is finished.
        override fun onError(cameraDevice: CameraDevice, error: Int) {
            onDisconnected(cameraDevice)
            requireActivity().finish()
        }
    }

    /**
     * A [CameraCaptureSession.CaptureCallback] that handles events related to JPEG capture.
     */
    private val previewSessionCallback: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        // Only the three waiting states do anything here. In STATE_PREVIEW and STATE_PICTURE_TAKEN
        // the results of the repeating preview pass through unchanged.
        private fun process(result: CaptureResult) {
            when (cp.state) {
                // Waiting for the focus lock
                CameraState.STATE_WAITING_LOCK -> {
                    capturePicture(result)
                }
                // Waiting for the precapture sequence to start
                CameraState.STATE_WAITING_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // A null AE state counts as "precapture started", so devices that do not
                    // report AE state still move on to the next step.
                    if (aeState == null ||
                        aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                        aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        cp.state = CameraState.STATE_WAITING_NON_PRECAPTURE
                    }
                }
                // Waiting for the precapture sequence to finish
                CameraState.STATE_WAITING_NON_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // Once AE has left PRECAPTURE (or does not report its state), the still is
                    // taken.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureStillPicture()
                    }
                }
            }
        }

        // Decides from the AF state. INACTIVE, PASSIVE_FOCUSED or a missing state gives an
        // immediate still. FOCUSED_LOCKED or NOT_FOCUSED_LOCKED gives a still if AE has converged,
        // and otherwise runs the precapture sequence. Any other state (for example ACTIVE_SCAN)
        // sends the trigger again through lockFocus. Each lockFocus call increments focusAttempts,
        // so once it reaches 101 the still is taken anyway; captureStillPicture then resets the
        // count to 0.
        private fun capturePicture(result: CaptureResult) {

            val afState = result.get(CaptureResult.CONTROL_AF_STATE)
            if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE ||
                afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                captureStillPicture()
            } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                // CONTROL_AE_STATE can be null on some devices
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    captureStillPicture()
                } else {
                    runPrecaptureSequence()
                }
            } else {
                if (cp.focusAttempts > 100) {
                    captureStillPicture()
                } else {
                    lockFocus()
                }
            }
        }

        // Partial results go through the same state machine, so one frame can move the state
        // forward before its full result arrives.
        override fun onCaptureProgressed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            partialResult: CaptureResult
        ) {
            process(partialResult)
        }

        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            process(result)
        }
    }

    /**
     * Callback for a [CameraCaptureSession]
     */
    private val cameraPreviewSession = object : CameraCaptureSession.StateCallback() {

        // A session configured after the device was closed is not used, and no preview starts.
        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
            // the camera is already closed
            if (cp.cameraDevice == null) {
                return
            }

            // When the session is ready, we start displaying the preview.
            cp.cameraCaptureSession = cameraCaptureSession
            try {
                // previewBuilder is always assigned in createCameraPreviewSession before the
                // session is requested, so it is set by the time this callback runs.
                cp.cameraCaptureSession?.setRepeatingRequest(cp.previewBuilder!!.build(), previewSessionCallback, cp.handler)
            } catch (e: CameraAccessException) {
                Log.e("base-photography-module", e.message.toString())
            }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {}

        // Closing the session also stops the background thread, just like a device disconnect
        // does.
        override fun onClosed(session: CameraCaptureSession) {
            super.onClosed(session)
            stopBackgroundThread(cp)
        }
    }

    /**
     * Restarts the whole pipeline: close the device, replace the handler thread and open again.
     * When opened, cp.camera keeps the current selection.
     */
    protected fun reOpenCamera() {
        closeCamera(cp)
        stopBackgroundThread(cp)
        startBackgroundThread(cp)
        if (aspectRatioTextureView.isAvailable) {
            openCamera(aspectRatioTextureView.width, aspectRatioTextureView.height)
        } else {
            aspectRatioTextureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    /**
     * The dialog titles and the `cameras` list come from the same findCameras result, so the
     * clicked position indexes the matching camera. The selection takes effect through
     * reOpenCamera.
     */
    private val selectCamera = View.OnClickListener { _ ->
        activity?.let { act ->
            val camManager = act.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameras = CameraHelper(camManager).findCameras(1)
            val titles = cameras.map { it.cameraType.displayTitle }.toTypedArray()
            val dialog = ListDialog(act, *titles)
            dialog.setListener { _, _, position, _ ->
                cameraUpdate(cameras[position])
                reOpenCamera()
            }
            dialog.show("Choose a camera")
        }
    }

    /**
     * Also called on every openCamera, so the label and onCameraLensChanged are refreshed on each
     * open, not only when the user changes lens.
     */
    private fun cameraUpdate(camera: CameraHelper.CameraInfo) {
        cp.camera = camera
        tvSelectedCamera.text = "Camera type: ${camera.cameraType.displayTitle}"
        mPhotographyListener?.onCameraLensChanged(camera)
    }

    /**
     * The options come from cp.aeTimeRange. The chosen label is converted back to an exposure
     * time, and any time greater than 0 turns on semi-auto control. The preview request is then
     * rebuilt and resubmitted, and the ISO and brightness panels are shown or hidden to match the
     * mode.
     */
    private val shutterSpeedListener = View.OnClickListener { _ ->
        val shutterSpeedList = ShutterSpeedHlp.getShutterSpeedList(cp.aeTimeRange)

        val dialog = ListDialog(requireContext(), shutterSpeedList)

        // `value` is the chosen label and is assumed to be non-null.
        dialog.setListener { _, _, _, value ->
            cp.valueAETime = ShutterSpeedHlp.getValueAETime(value!!)
            tvSelectedShutterSpeed.text = "Exposure: $value"

            cp.isSemiAutoControl = cp.valueAETime > 0

            mPhotographyListener?.onCameraConfigChange(
                cp.isSemiAutoControl,
                cp.valueAETime,
                cp.valueISO,
                cp.valueExposureCompensation
            )

            initPreviewBuilder(cp, ui)
            updatePreview()

            setupCameraControlModeUi()
        }

        dialog.show("Exposure")
    }

    private val seekBarISOListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (seekBar?.id == R.id.sb_iso) {
                // Maps progress linearly onto the range from lower to upper/2, using integer
                // arithmetic with the multiply done first. Example: isoRange 100..3200 and
                // progress 50 gives 50*(1600-100)/100+100 = 850; progress 100 gives 1600. The
                // label shows the raw progress, not the ISO value.
                cp.valueISO = progress * ((cp.isoRange.upper / 2) - cp.isoRange.lower) / 100 + cp.isoRange.lower
                tvSelectedISO.text = progress.toString()

                mPhotographyListener?.onCameraConfigChange(
                    cp.isSemiAutoControl,
                    cp.valueAETime,
                    cp.valueISO,
                    cp.valueExposureCompensation
                )

                // Update values
                initPreviewBuilder(cp, ui)
                updatePreview()
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

    private val seekBarBrightnessListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (seekBar?.id == R.id.vsb_brightness) {
                // Maps progress 0..100 linearly onto the compensation range, truncating toward
                // zero. Example: range -12..12 and progress 25 gives -12+24*0.25 = -6. Progress 33
                // gives -4.08, which becomes -4.
                cp.valueExposureCompensation = (cp.exposureCompensationRange.lower + (cp.exposureCompensationRange.upper - cp.exposureCompensationRange.lower) * ((progress.toFloat() / 100))).toInt()

                mPhotographyListener?.onCameraConfigChange(
                    cp.isSemiAutoControl,
                    cp.valueAETime,
                    cp.valueISO,
                    cp.valueExposureCompensation
                )

                // Like the ISO bar, the label shows the raw progress rather than the compensation
                // step.
                tvBrightnessValue.text = progress.toString()

                // Update values
                initPreviewBuilder(cp, ui)
                updatePreview()
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

    /**
     * Flips the torch flag, then rebuilds the preview request so the flash mode is applied to the
     * repeating request right away.
     */
    private val torchListener = View.OnClickListener {
        cp.isTorchOn = !cp.isTorchOn

        initPreviewBuilder(cp, ui)

        updatePreview()

        tvTorch.text = "Flash: ${if (cp.isTorchOn) "ON" else "OFF"}"
    }

    /**
     * Toggles between starting and stopping. The button look is refreshed afterwards, once
     * mIsCapturing already holds its new value.
     */
    protected open fun capture() {
        if (!mIsCapturing) {
            mIsCapturing = true
            mCaptureStatus = 2
            startCapturing()
        }
        else {
            stopCapture()
        }
        mbtnCapture.reform(activity, mIsCapturing)
    }

    /**
     * The frame counter and angle list are reset before the task is posted, so each run starts at
     * frame 0 with no angles from the previous run.
     */
    protected open fun startCapturing() {
        onCaptureStarted()
        cp.currentFrameNumber = 0
        cp.frameAngleList.clear()
        mMainHandler.postDelayed(mCaptureTask, 0)
    }

    /**
     * Also removes a pending mCaptureTask post, so no further step runs after stopping. Status 3
     * means "capturing stopped".
     */
    open fun stopCapture() {
        mIsCapturing = false
        mCaptureStatus = 3
        mbtnCapture.reform(requireContext(), mIsCapturing)
        mMainHandler.removeCallbacks(mCaptureTask)
        onCaptureStopped()
    }

    /**
     * Slides the setting controls off screen while capturing so they cannot be changed mid-run.
     * onCaptureStopped brings back the same five containers.
     */
    protected open fun onCaptureStarted() {
        AnimationUtils.slideOutTop(containerCamerasExposure)
        AnimationUtils.slideOutTop(containerCarType)
        AnimationUtils.slideOutBottom(containerISO)
        AnimationUtils.slideOutRight(containerBrightness)
        AnimationUtils.slideOutRight(containerTorch)
    }

    protected open fun onCaptureStopped() {
        AnimationUtils.slideInAll(containerISO)
        AnimationUtils.slideInAll(containerBrightness)
        AnimationUtils.slideInAll(containerTorch)
        AnimationUtils.slideInAll(containerCamerasExposure)
        AnimationUtils.slideInAll(containerCarType)
    }

    /**
     * Starts one still capture. Its result is driven by previewSessionCallback in
     * STATE_WAITING_LOCK.
     */
    protected fun takePicture() {
        lockFocus()
    }

    /**
     * Open camera.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(width: Int, height: Int) {
        // A camera chosen earlier (through the dialog or a previous open) is kept. Only the first
        // open falls back to the subclass's default lens.
        var camera = cp.camera
        if (camera == null) {
            val camManager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
            camera = CameraHelper(camManager).properCamera(getInitialCameraLens())
        }
        cameraUpdate(camera)

        setUpCameraOutputs(requireActivity(), aspectRatioTextureView, cp, width, height)
        configureTransform(requireActivity(), aspectRatioTextureView, cp, width, height)
        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // The lock stays held while the camera opens. onOpened or onDisconnected releases it,
            // so a second open waits up to 2500 ms for the first one to finish.
            if (!cp.cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            manager.openCamera(cp.camera!!.id, cameraDeviceStateCallback, cp.handler)
        } catch (e: CameraAccessException) {
            // The open never started, so the lock is released here; otherwise the next attempt
            // would time out.
            cp.cameraOpenCloseLock.release()
            Log.e("base-photography-module", e.message.toString())
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }
    }

    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    private fun createCameraPreviewSession() {
        try {
            // openCamera only runs once the texture is available, so the surface texture is set at
            // this point.
            val texture = aspectRatioTextureView.surfaceTexture!!

            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(cp.previewSize.width, cp.previewSize.height)

            // This is the output Surface we need to start preview.
            val surface = Surface(texture)

            // We set up a CaptureRequest.Builder with the output Surface.
            cp.previewBuilder = cp.cameraDevice?.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW
            )
            // The preview request targets only the preview surface. The image reader surface is
            // added to the session but not to this request, so the repeating preview does not fill
            // the reader.
            cp.previewBuilder?.addTarget(surface)
            // Applies the current cp and ui settings to the new builder. This method runs on the
            // camera handler thread (from onOpened), so the two UI updates below post themselves
            // to the main thread.
            initPreviewBuilder(cp, ui)
            updateUi()
            setupCameraControlModeUi()

            // Here, we create a CameraCaptureSession for camera preview.
            cp.cameraDevice?.createCaptureSession(
                listOf(surface, cp.imageReader?.surface), cameraPreviewSession,
                cp.handler
            )
        } catch (e: CameraAccessException) {
            // A failed session request is only logged, and no preview starts.
            Log.e("base-photography-module", e.message.toString())
        }
    }

    /**
     * Each view change is posted to the main thread, because this is also called from the camera
     * thread.
     */
    private fun updateUi() {
        mMainHandler.post {
            tvSelectedShutterSpeed.text = "Exposure: ${ShutterSpeedHlp.getShutterSpeed(cp.valueAETime)}"

            // The listener is detached while progress is set from code, so the change does not
            // fire onProgressChanged, which would rebuild the request and notify the listener. The
            // brightness bar below follows the same pattern.
            sbISO.setOnSeekBarChangeListener(null)
            sbISO.progress = getISOPresent(cp)
            sbISO.setOnSeekBarChangeListener(seekBarISOListener)
            tvSelectedISO.text = sbISO.progress.toString()

            vsbBrightness.setOnSeekBarChangeListener(null)
            vsbBrightness.progress = getBrightnessPresent(cp)
            vsbBrightness.setOnSeekBarChangeListener(seekBarBrightnessListener)
            tvBrightnessValue.text = vsbBrightness.progress.toString()

            if (ui.supportSemiAutoControl) {
                tvSelectedShutterSpeed.visibility = View.VISIBLE
            } else {
                tvSelectedShutterSpeed.visibility = View.GONE
            }

            if (ui.supportChangeCamera) {
                tvSelectedCamera.visibility = View.VISIBLE
            } else {
                tvSelectedCamera.visibility = View.GONE
            }
        }
    }

    /**
     * The ISO panel shows only in semi-auto mode, and the brightness panel only in auto mode when
     * supported. INVISIBLE is used instead of GONE so the layout keeps its space.
     */
    private fun setupCameraControlModeUi() {
        mMainHandler.post {
            containerISO.visibility = if (cp.isSemiAutoControl) View.VISIBLE else View.INVISIBLE
            containerBrightness.visibility = if (ui.supportBrightness && !cp.isSemiAutoControl) View.VISIBLE else View.INVISIBLE
            containerTorch.visibility = if (!ui.supportTorch) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    private fun lockFocus() {
        // Every call adds one attempt. The >100 check in capturePicture uses this count to stop
        // retrying.
        try {
            cp.focusAttempts++
            // This is how to tell the camera to lock focus.
            cp.previewBuilder?.set(
                CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
            // Tell previewSessionCallback to wait for the lock.
            cp.state = CameraState.STATE_WAITING_LOCK
            // A single request carrying the AF start trigger. The trigger stays set in
            // previewBuilder until unlockFocus replaces it with CANCEL.
            cp.cameraCaptureSession?.capture(
                cp.previewBuilder!!.build(), previewSessionCallback,
                cp.handler
            )
        } catch (e: CameraAccessException) {
            Log.e("base-photography-module", e.message.toString())
        }
    }

    /**
     * Run the precapture sequence for capturing a still image. This method should be called when
     * we get a response in [previewSessionCallback] from [lockFocus].
     */
    private fun runPrecaptureSequence() {
        // Like lockFocus, the AE trigger is written into previewBuilder and sent once. Later
        // results then move the state from WAITING_PRECAPTURE to WAITING_NON_PRECAPTURE.
        try {
            // This is how to tell the camera to trigger.
            cp.previewBuilder?.set(
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            // Tell previewSessionCallback to wait for the precapture sequence to be set.
            cp.state = CameraState.STATE_WAITING_PRECAPTURE
            cp.cameraCaptureSession?.capture(cp.previewBuilder!!.build(), previewSessionCallback, cp.handler)
        } catch (e: CameraAccessException) {
            Log.e("base-photography-module", e.message.toString())
        }
    }

    /**
     * Request a normal preview.
     */
    private fun continuePreview() {
        // Back to the preview state
        cp.state = CameraState.STATE_PREVIEW
        // With the state back at PREVIEW, process() ignores the results of this repeating request.
        cp.cameraCaptureSession?.setRepeatingRequest(cp.previewBuilder!!.build(), previewSessionCallback, cp.handler)
    }

    /**
     * Capture a still picture.
     */
    private fun captureStillPicture() {
        // The state and attempt count are reset before the early return, so even an aborted
        // capture stops the state machine from firing again.
        cp.focusAttempts = 0
        // Picture taken
        cp.state = CameraState.STATE_PICTURE_TAKEN
        try {
            // Nothing is captured once the fragment is detached or the device has been closed.
            if (activity == null || cp.cameraDevice == null) return
            // This is the CaptureRequest.Builder that we use to take a picture.
            cp.captureBuilder = cp.cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            // The still request targets only the image reader surface, so the frame goes to the
            // image saver and not to the preview.
            cp.captureBuilder?.addTarget(cp.imageReader!!.surface)

            // Copies the current preview settings (exposure, ISO, torch and so on) into the still
            // request.
            previewBuilder2CaptureBuilder(requireActivity(), cp, ui)
            // Both success and failure go back to the preview through unlockFocus, so a failed
            // still does not leave the preview stopped.
            val captureCallback: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {
                    unlockFocus()
                }

                override fun onCaptureFailed(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    failure: CaptureFailure
                ) {
                    unlockFocus()
                }
            }
            cp.cameraCaptureSession?.apply {
                // Outside continuous mode, the repeating preview and any queued requests are
                // dropped so the still runs next. In continuous mode the preview keeps running
                // alongside the still.
                if (!cp.isContinuousCaptureMode) {
                    stopRepeating()
                    abortCaptures()
                }
            }
            // With a null handler, camera2 delivers the callback on the calling thread's looper;
            // this method is reached from cp.handler callbacks.
            cp.cameraCaptureSession?.capture(
                cp.captureBuilder!!.build(), captureCallback, null
            )
            // Records the angle at the moment the still is requested, not when the image arrives.
            cp.imageRequestAngle = cp.currentAngle
        } catch (e: CameraAccessException) {
            Log.e("base-photography-module", e.message.toString())
        }
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    private fun unlockFocus() {
        // The focus flags are cleared first, so a tap-to-focus request is allowed again.
        try {
            cp.isRegionFocusRequested = false
            cp.isFocused = false

            // Reset the auto-focus trigger
            cp.previewBuilder?.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
            )

            // Rebuilds the remaining preview settings. A single request is then sent with the
            // cancel trigger, and continuePreview restarts the repeating request.
            initPreviewBuilder(cp, ui)

            cp.cameraCaptureSession?.capture(cp.previewBuilder!!.build(), previewSessionCallback, cp.handler)
            // After this, the camera will go back to the normal state of preview.
            continuePreview()
        } catch (e: CameraAccessException) {
            Log.e("base-photography-module", e.message.toString())
        }
    }

    /**
     * Replaces the repeating request with the builder's current settings. It does nothing while
     * there is no session, but it expects previewBuilder to exist already.
     */
    private fun updatePreview() {
        cp.cameraCaptureSession?.setRepeatingRequest(
            cp.previewBuilder!!.build(),
            previewSessionCallback,
            cp.handler
        )
    }

    /**
     * Only one focus request can be pending at a time. A null event focuses on the centre of the
     * guide layout, and captureRequest true takes a still once the tagged focus request completes.
     */
    private fun setFocusArea(motionEvent: MotionEvent?, captureRequest: Boolean = false) {
        if (cp.isRegionFocusRequested) return

        // A synthetic ACTION_UP at the centre of the guide layout stands in for a tap.
        val event = motionEvent ?: MotionEvent.obtain(-1, -1, MotionEvent.ACTION_UP, (guidLineViewLayout.width / 2).toFloat(), (guidLineViewLayout.height / 2).toFloat(), 0)

        try {
            // do preview session for AF
            // Cancel current AF if any
            // request AF

            requireActivity().runOnUiThread {
                // Update UI
                val layoutParams = autoFocusCrossHair.layoutParams as RelativeLayout.LayoutParams

                // Centres the crosshair on the tap. The event coordinates are relative to the
                // guide layout, so its left and top offsets are added to position the crosshair in
                // the shared parent.
                val l = event.x.toInt() - autoFocusCrossHair.width / 2 + guidLineViewLayout.left
                val t = event.y.toInt() - autoFocusCrossHair.height / 2 + guidLineViewLayout.top

                layoutParams.leftMargin = l
                layoutParams.topMargin = t
                autoFocusCrossHair.layoutParams = layoutParams

                autoFocusCrossHair.showStart()
            }

            var previewX = event.x
            var previewY = event.y
            // Converts the tap to sensor coordinates: the x ratio scales the sensor height and the
            // y ratio scales the sensor width. Example: sensor 4000x3000, view 1080x1440, tap
            // (540,720) gives previewX = 3000*0.5 = 1500 and previewY = 4000*0.5 = 2000. Without a
            // sensor size, view pixels are used as they are.
            cp.sensorSize?.let { sensorSize ->
                val wRatio = event.x / aspectRatioTextureView.width
                previewX = sensorSize.height() * wRatio
                val hRatio = event.y / aspectRatioTextureView.height
                previewY = hRatio *  sensorSize.width()
            }

            // A 300x300 box whose first coordinate comes from previewY and whose second from
            // previewX, each moved back by 150 and clamped to at least 1. The example above gives
            // (1850, 1350). Only the low edge is clamped.
            cp.focusArea = MeteringRectangle(max(previewY - 150f, 1f).toInt(), max(previewX - 150f, 1f).toInt(), 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1)

            // One callback serves both requests below. Each completion clears the pending flag and
            // sets isFocused, but only the tagged trigger request clears the trigger, resumes the
            // preview, shows success and, if asked, takes the still.
            val callback: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    super.onCaptureCompleted(session, request, result)

                    cp.isRegionFocusRequested = false // reset request

                    cp.isFocused = true
                    if (request.tag == cp.FOCUS_TAG) {
                        //the focus trigger is complete - resume repeating (preview surface will get frames), clear AF trigger
                        cp.previewBuilder?.set(CaptureRequest.CONTROL_AF_TRIGGER, null)
                        updatePreview()

                        val mActivity = requireActivity()
                        mActivity.runOnUiThread {
                            autoFocusCrossHair.success()
                        }

                        if (captureRequest) captureStillPicture()
                    }
                }

                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    super.onCaptureFailed(session, request, failure)

                    cp.isRegionFocusRequested = false

                    cp.isFocused = false
                    requireActivity().runOnUiThread {
                        autoFocusCrossHair.fail()
                    }
                }
            }
            // The repeating preview is stopped during focusing. It restarts through updatePreview
            // when the tagged request completes.
            cp.cameraCaptureSession?.stopRepeating()
            // The first request cancels any AF scan in progress and turns AF off.
            cp.previewBuilder?.let { builder ->
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)

                cp.cameraCaptureSession?.capture(builder.build(), callback, cp.handler)
            }

            if (cp.isMeteringAreaAESupported) {
                // AE regions are left unchanged
            }

            // AF regions are set only when the device supports AF metering areas.
            if (cp.isMeteringAreaAFSupported) {
                cp.previewBuilder?.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(cp.focusArea))
            }

            // The second request switches to auto mode with AF on and starts the trigger. The tag
            // lets the callback recognise it.
            cp.previewBuilder?.let { builder ->
                builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                builder.setTag(cp.FOCUS_TAG) // we'll capture this later for resuming the preview

                cp.cameraCaptureSession?.capture(builder.build(), callback, cp.handler)

                // Set after both requests are submitted, so taps are ignored until a callback
                // clears the flag.
                cp.isRegionFocusRequested = true
                cp.isFocused = false
            }
        } catch (e: Exception) {
            // Any failure is logged and swallowed, including requireActivity failing once the
            // fragment is detached.
            Log.e("setFocusArea", e.message ?: "")
        }
    }

    /**
     * Forwards the image saver's result, with its frame number and success flag, to the listener
     * unchanged.
     */
    override fun onCapturedImageSaved(filepath: String, frameNumber: Int, isSucceed: Boolean) {
        mPhotographyListener?.onImageSaved(filepath, frameNumber, isSucceed)
    }
}
