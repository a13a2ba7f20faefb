/*
 * Runs a dual-camera recording screen: the back and front cameras each stream preview frames into
 * a SurfaceTexture, and a GL renderer composes both onto one surface and, while recording, works
 * with a VideoEncoder and outputFile. Setup runs in order: onCreate reads the camera descriptions
 * and length from the arguments, onViewCreated wires the buttons and builds the renderer, and the
 * handleSetSurfaceTexture methods then open each camera and start its repeating preview. Both
 * textures' frame callbacks share two ready flags under a lock, so a render is requested only once
 * each camera has a new frame. Recording starts after a countdown and counts the remaining time
 * down in 100 ms ticks. It stops on its own near zero and passes the file to the hosting activity,
 * and onDestroy tears down GL, the cameras and the camera thread.
 */
package com.selvefen.glo3d.socialvid.video.fragments

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.capture.utility.RecordingTimer
import com.selvefen.glo3d.ext.getColorCompat
import com.selvefen.glo3d.socialvid.SocialVidActivity2
import com.selvefen.glo3d.socialvid.video.renderutils.AspectFrameLayout
import com.selvefen.glo3d.socialvid.video.renderutils.CameraHandler
import com.selvefen.glo3d.socialvid.video.renderutils.CamerasSurfaceRenderer
import com.selvefen.glo3d.socialvid.video.renderutils.RecordingStatus
import com.selvefen.glo3d.socialvid.video.renderutils.VideoEncoder
import com.selvefen.glo3d.socialvid.video.renderutils.shape.GLShapes
import com.selvefen.glo3d.socialvid.video.utils.OrientationLiveData
import com.selvefen.glo3d.socialvid.video.view.SVGLSurface
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.CaptureModeButton
import com.selvefen.glo3d.view.VideoRecordingButton

import java.io.File

class CameraFragmentGlSurface : Fragment() {

    lateinit var mGLView: SVGLSurface
    private lateinit var tvTimer: TextView
    lateinit var tvCounterDown: TextView
    lateinit var mVideoRecordingButtons: VideoRecordingButton
    lateinit var btnCaptureMode: CaptureModeButton
    private lateinit var mGLViewDummy: View
    /**
     * Created in initCameraAndPreview. Most calls on it are queued onto the GL thread with
     * queueEvent, while the capture-mode and pause/resume handlers call it directly.
     */
    private var mRenderer: CamerasSurfaceRenderer? = null

    // Camera
    private lateinit var backCamInfo: CameraInfo
    private lateinit var frontCamInfo: CameraInfo
    /**
     * Set when each camera opens; release() checks isInitialized before closing, so a camera that
     * never opened is skipped.
     */
    private lateinit var cameraBack: CameraDevice
    private lateinit var cameraFront: CameraDevice
    lateinit var sessionBack: CameraCaptureSession
    lateinit var sessionFront: CameraCaptureSession
    private val cameraManager: CameraManager by lazy {
        val context = requireContext().applicationContext
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    private val characteristicsBack: CameraCharacteristics by lazy {
        cameraManager.getCameraCharacteristics(backCamInfo.cameraId)
    }
    private val characteristicsFront: CameraCharacteristics by lazy {
        cameraManager.getCameraCharacteristics(frontCamInfo.cameraId)
    }
    /**
     * Created in initCameraAndPreview and cleared in release only after the thread has been
     * joined.
     */
    private var cameraThread: HandlerThread? = null
    var cameraHandler: CameraHandler? = null

    // Utils
    private var relativeOrientation: OrientationLiveData? = null
    private lateinit var container: AspectFrameLayout
    val outputFile: File by lazy { createFile(requireContext()) }
    private val sVideoEncoder = VideoEncoder()
    /**
     * Last status reported by the recording button; it is assigned after each listener branch
     * runs, so inside the listener it still holds the previous status.
     */
    private var mRecordingStatus = RecordingStatus.Off
    /**
     * Used as minutes for the recording limit and the timer label; the default of 3 gives 180000
     * ms.
     */
    private var videoLength = 3
    private var remainedRecTime: Long = 3 * 60 * 1000L // Remaining recording time in ms
    /**
     * Set by the frame listeners, and read and cleared together under lock in onFrameReady.
     */
    private var backReady = false
    private var frontReady = false
    private val lock = Any()

    /**
     * Each listener only marks its camera as having a fresh frame; the render request waits for
     * the other camera.
     */
    private val frameListenerFront = SurfaceTexture.OnFrameAvailableListener {
        frontReady = true
        onFrameReady()
    }

    private val frameListenerBack = SurfaceTexture.OnFrameAvailableListener {
        backReady = true
        onFrameReady()
    }

    /**
     * Builds a preview-template request whose single target is the given surface; each session
     * repeats it.
     */
    private fun previewRequest(surface: Surface, session: CameraCaptureSession): CaptureRequest =
        session.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(surface)
        }.build()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Both keys are required, and !! throws if they were not put by newInstance. With no
            // arguments at all, the lateinit infos stay unset and onViewCreated fails on first
            // access.
            backCamInfo = JsonUtil.getPack(it.getString("back_camera")!!, CameraInfo::class.java)
            frontCamInfo = JsonUtil.getPack(it.getString("front_camera")!!, CameraInfo::class.java)
            videoLength = it.getInt("video_length", 3)
            // For example, video_length 5 gives 5 * 60 * 1000 = 300000 ms of recording time.
            remainedRecTime = videoLength * 60 * 1000L
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_social_vid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        container = view.findViewById(R.id.container)
        // The ratio is the back camera's height over its width; for example, 1920x1080 gives
        // 1080/1920 = 0.5625.
        container.setAspectRatio(backCamInfo.height.toDouble() / backCamInfo.width)
        mGLView = view.findViewById(R.id.surface)
        mGLViewDummy = view.findViewById(R.id.surface_dummy)
        mGLViewDummy.visibility = View.GONE
        tvTimer = view.findViewById(R.id.tv_timer)
        // Shows the full allowance before recording; for example, 3 renders as 03:00.00.
        tvTimer.text = String.format("%02d:%02d.%02d", videoLength, 0, 0)
        tvCounterDown = view.findViewById(R.id.tv_counter_down)
        btnCaptureMode = view.findViewById(R.id.btn_capture_mode)
        btnCaptureMode.visibility = View.VISIBLE
        // Each mode only changes which shapes the renderer draws. The Back, Front and HalfHalf
        // branches leave the back drawable as it was, and only the remaining mode sets both the
        // full back rectangle and the front circle.
        btnCaptureMode.setListener { mode ->
            when (mode) {
                CaptureModeButton.CaptureMode.Back -> {
                    mRenderer?.setFrontDrawable(GLShapes.NULL)
                }

                CaptureModeButton.CaptureMode.Front -> {
                    mRenderer?.setFrontDrawable(GLShapes.FULL_RECT)
                }

                CaptureModeButton.CaptureMode.HalfHalf -> {
                    mRenderer?.setFrontDrawable(GLShapes.HALF_RECT)
                }

                else -> {
                    mRenderer?.setBackDrawable(GLShapes.FULL_RECT)
                    mRenderer?.setFrontDrawable(GLShapes.CIRCLE)
                }
            }
        }
        mVideoRecordingButtons = view.findViewById(R.id.recording_button)
        // Disabled here; the next call on it in this class comes from initializeCameraFront, which
        // calls prepare() once the front preview is running.
        mVideoRecordingButtons.isEnabled = false
        mVideoRecordingButtons.setListener { status ->
            when (status) {
                RecordingStatus.Requested -> {
                    mCountDownCapture.run()
                }

                RecordingStatus.Off -> {
                    // Off while a countdown is pending only cancels the countdown, because
                    // recording never started; otherwise it ends a real recording.
                    if (mRecordingStatus == RecordingStatus.Requested) {
                        mCountDownCapture.stop()
                    } else {
                        // Recording state changes run on the GL thread through queueEvent, in
                        // order with the renderer's other queued work.
                        mGLView.queueEvent { mRenderer!!.changeRecordingState(false) }
                        mRecordingTimer.stop()
                        // The dummy view is shown and the mode button hidden before the file goes
                        // to the activity.
                        mGLViewDummy.visibility = View.VISIBLE
                        btnCaptureMode.visibility = View.INVISIBLE
                        (activity as SocialVidActivity2).done(outputFile)
                    }
                }

                RecordingStatus.On -> {
                    // The label is reset to white, since the timer turns it red when 30 seconds or
                    // less remain.
                    tvTimer.setTextColor((requireContext() getColorCompat R.color.white))
                    mGLView.queueEvent { mRenderer!!.changeRecordingState(true) }
                    mRecordingTimer.start()
                }

                RecordingStatus.Pause -> {
                    // Stopping the timer leaves remainedRecTime as it is, so Resume continues
                    // counting down from the same remaining time.
                    mRecordingTimer.stop()
                    mRenderer?.pauseRecording()

                }

                RecordingStatus.Resume -> {
                    mRecordingTimer.start()
                    mRenderer?.resumeRecording()
                }

                else -> {}
            }
            mRecordingStatus = status
        }

        initCameraAndPreview()

    }

    @SuppressLint("MissingPermission")
    private fun initCameraAndPreview() {
        // The camera handler and all camera callbacks run on this dedicated thread; release()
        // quits and joins it.
        cameraThread = HandlerThread("CameraThread").apply { start() }
        cameraHandler = CameraHandler(this, cameraThread!!)
        // outputFile is first read here, so its timestamped name is fixed when the renderer is
        // built.
        mRenderer =
            CamerasSurfaceRenderer(cameraHandler, sVideoEncoder, outputFile)
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
        // stencil; the EGL config and client version must be set before setRenderer.
        mGLView.setEGLConfigChooser(
            8, 8, 8, 8,
            16, 0
        )
        mGLView.setEGLContextClientVersion(2)
        mGLView.setRenderer(mRenderer!!.mRender)
        // Frames are drawn only on requestRender, which onFrameReady issues once both cameras have
        // a new frame.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        mGLView.holder.setFormat(PixelFormat.TRANSLUCENT)
        // Runs on the GL thread once it starts. The preview size is passed as the front camera's
        // height, then its width, and the front camera's fps sets the video frame rate.
        mGLView.queueEvent {
            mRenderer!!.apply {
                setCameraPreviewSize(frontCamInfo.height, frontCamInfo.width)
                setVideoFrameRate(frontCamInfo.fps)
                setBackDrawable(GLShapes.FULL_RECT)
                setFrontDrawable(GLShapes.CIRCLE)
            }
        }
        // Selects PicPic to match the back rectangle and front circle queued just above.
        btnCaptureMode.setSelectedMode(CaptureModeButton.CaptureMode.PicPic)
        // Each swipe event changes the front drawable by 0.01 on the GL thread, and repeated
        // swipes add up.
        mGLView.setListener(object : SVGLSurface.SwipeListener {
            override fun onSwipeTop() {
                // Shrink the front camera drawable
                mGLView.queueEvent {
                    mRenderer?.adjustFrontDrawableSize(-0.01f)
                }
            }

            override fun onSwipeBottom() {
                // Enlarge the front camera drawable
                mGLView.queueEvent {
                    mRenderer?.adjustFrontDrawableSize(0.01f)
                }
            }
        })
    }

    /**
     * Attaches the front frame listener before the camera is opened, so the texture's first frame
     * already reaches onFrameReady; the open itself is posted to the view's UI thread.
     */
    fun handleSetSurfaceTextureF(texture: SurfaceTexture) {
        texture.setOnFrameAvailableListener(frameListenerFront)
        mGLView.post { initializeCameraFront(texture) }
    }

    /**
     * Same order as the front path, but for the back texture and camera.
     */
    fun handleSetSurfaceTextureB(texture: SurfaceTexture) {
        texture.setOnFrameAvailableListener(frameListenerBack)
        mGLView.post { initializeCameraBack(texture) }
    }

    @SuppressLint("MissingPermission")
    private fun initializeCameraBack(st: SurfaceTexture) {
        openCamera(
            cameraManager, backCamInfo.cameraId, cameraHandler
        )
        { camera ->
            cameraBack = camera
            // The buffer size is set before the texture is wrapped in a Surface, so the camera
            // stream uses the back camera's width and height.
            st.setDefaultBufferSize(backCamInfo.width, backCamInfo.height)
            val targets = listOf(Surface(st))
            // Callbacks arrive on cameraHandler. The configured session gets a repeating preview
            // request with no capture listener, and then the GL view is resumed.
            createCaptureSession(camera, targets, cameraHandler) { session ->
                sessionBack = session
                sessionBack.setRepeatingRequest(
                    previewRequest(targets[0], sessionBack), null, cameraHandler
                )
                mGLView.onResume()
            }
        }
    }

    private fun initializeCameraFront(st: SurfaceTexture) {
        openCamera(
            cameraManager, frontCamInfo.cameraId, cameraHandler
        )
        { camera ->
            cameraFront = camera
            st.setDefaultBufferSize(frontCamInfo.width, frontCamInfo.height)
            val targets = listOf(Surface(st))
            createCaptureSession(cameraFront, targets, cameraHandler) { session ->
                sessionFront = session
                sessionFront.setRepeatingRequest(
                    previewRequest(targets[0], sessionFront), null, cameraHandler
                )
                // The session callback runs on the camera thread, so the widgets are updated
                // through runOnUiThread.
                requireActivity().runOnUiThread {
                    mVideoRecordingButtons.prepare()
                    btnCaptureMode.collapse()
                }
                mGLView.onResume()
            }
        }
    }


    @SuppressLint("MissingPermission")
    private fun openCamera(
        manager: CameraManager,
        cameraId: String,
        handler: Handler? = null,
        callback: (CameraDevice) -> Unit
    ) {
        // All device state callbacks are delivered on handler, and callback runs only when the
        // open succeeds.
        manager.openCamera(
            cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) = callback(device)
                override fun onDisconnected(device: CameraDevice) {
                    Log.w(TAG, "Camera $cameraId has been disconnected")
                    // A disconnect closes the device and ends the whole activity. onError below
                    // closes the device and logs.
                    device.close()
                    requireActivity().finish()
                }

                override fun onError(device: CameraDevice, error: Int) {
                    val msg = when (error) {
                        CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
                        CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
                        CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
                        CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
                        CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                        else -> "Unknown"
                    }
                    // The exception is built only to carry a stack trace into the log. It is not
                    // thrown, and unlike a disconnect, an error does not finish the activity.
                    val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
                    device.close()
                    Log.e(TAG, exc.message, exc)
                }
            }, handler
        )
    }

    /**
     * Creates a new capture session using the camera device [device].
     *
     * @param device         Camera device
     * @param targets        List of output Surfaces for the session
     * @param handler        Handler used to dispatch callback events
     * @param callback       Invoked with the session once it is configured
     */
    private fun createCaptureSession(
        device: CameraDevice, targets: List<Surface>, handler: Handler? = null,
        callback: (CameraCaptureSession) -> Unit
    ) {

        // Creates a capture session using the predefined targets and hands the configured
        // session to the callback; configuration failures are only logged
        device.createCaptureSession(
            targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) = callback(session)
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    val exc = RuntimeException("Camera ${device.id} session configuration failed")
                    Log.e(TAG, exc.message, exc)
                }
            }, handler
        )

    }

    private fun startStopRecord() {

        tvTimer.setTextColor((requireContext() getColorCompat R.color.white))
        mGLView.queueEvent { mRenderer!!.changeRecordingState(mRecordingStatus == RecordingStatus.On) }

        if (mRecordingStatus == RecordingStatus.Off) {
            mRecordingTimer.stop()
            mGLViewDummy.visibility = View.VISIBLE
            btnCaptureMode.visibility = View.INVISIBLE
            (activity as SocialVidActivity2).done(outputFile)
        } else {
            mRecordingTimer.start()
        }
    }

    // Handle auto stop recording
    private val mRecordingTimer: RecordingTimer = object : RecordingTimer(100) {
        // Each tick removes 100 ms. For example, 179900 ms gives 179 s, which is 2 min and 59 s,
        // and (179900 - 179000) / 100 = 9, shown as 02:59.09; the last field counts tenths of a
        // second.
        override fun onTick(elapsedTime: Long) {
            // Skipped while the fragment is detached, so remainedRecTime does not decrease then.
            activity?.apply {
                remainedRecTime -= 100

                val totalSeconds: Long = remainedRecTime / 1000
                val minutes: Long = totalSeconds / 60
                val seconds: Long = totalSeconds % 60
                val milliseconds: Long =
                    (remainedRecTime - (minutes * 60 * 1000 + seconds * 1000)) / 100

                val timerText = String.format("%02d:%02d.%02d", minutes, seconds, milliseconds)
                tvTimer.text = timerText

                // Integer division makes this true from 30999 ms down, so the label turns red for
                // the last 31 seconds.
                if (remainedRecTime / 1000 <= 30) {
                    tvTimer.setTextColor(this getColorCompat R.color.red_2)
                }
                // At 100 ms or less, the button is asked to stop recording on its own.
                if (remainedRecTime <= 100) mVideoRecordingButtons.autoStopRecording()
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // CountDown Capture
    private val mCountDownCapture =
        object : CountDownTimer(videoLength * 1000L, 1000) {
            // The timer is built when the fragment is constructed, with the initial videoLength of
            // 3, so it runs for 3000 ms with 1000 ms ticks. isStopped makes any tick or finish
            // that still arrives after stop() cancel instead of updating the view.
            private var isStopped: Boolean = false

            override fun onTick(millisUntilFinished: Long) {
                if (isStopped) {
                    cancel()
                } else {
                    tvCounterDown.visibility = View.VISIBLE
                    // Shows the whole seconds left, rounded up: 2999 ms gives 2 + 1 = 3, and 1999
                    // ms gives 2.
                    startCounterDownAnimation((millisUntilFinished / 1000 + 1).toString(), null)
                }
            }

            override fun onFinish() {
                if (isStopped) {
                    cancel()
                } else {
                    startCounterDownAnimation("GO!", object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}

                        override fun onAnimationEnd(animation: Animator) {
                            tvCounterDown.visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    // Recording starts as the GO! animation begins, and the label is hidden when
                    // the animation ends.
                    mVideoRecordingButtons.autoStartRecording()
                }
            }

            private fun startCounterDownAnimation(
                text: String,
                listener: Animator.AnimatorListener?
            ) {
                tvCounterDown.text = text
                // Each label grows from invisible at zero scale to full size over one second,
                // matching the 1000 ms tick.
                tvCounterDown.alpha = 0f
                tvCounterDown.scaleX = 0f
                tvCounterDown.scaleY = 0f
                tvCounterDown.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setDuration(1000).setListener(listener).start()
            }

            fun run() {
                // Sets the first label and clears any earlier stop, so the same timer can be
                // started again.
                tvCounterDown.text = "3"
                isStopped = false
                start()
            }

            fun stop() {
                cancel()
                // Hidden with INVISIBLE here, whereas the end of the GO! animation uses GONE.
                tvCounterDown.visibility = View.INVISIBLE
                isStopped = true
            }
        }

    /**
     * Both frame listeners call this, possibly from different threads, and the lock makes the test
     * and reset one step. If the back camera delivers two frames before the front delivers one,
     * only one render is requested, after the front frame arrives.
     */
    private fun onFrameReady() {
        synchronized(lock) {
            if (backReady && frontReady) {
                backReady = false
                frontReady = false
                mGLView.requestRender()
            }
        }
    }

    companion object {
        private const val TAG = "CameraFragmentGlSurface"

        private fun createFile(context: Context): File {
            // The name is the current time in milliseconds plus .mp4, and
            // SaveManager.getFileFromInt resolves it to a File.
            return SaveManager(context)
                .getFileFromInt("${System.currentTimeMillis()}.mp4")
        }

        /**
         * These keys must match the ones read in onCreate; the camera descriptions travel as JSON
         * strings.
         */
        fun newInstance(
            back: CameraInfo,
            front: CameraInfo,
            videoLength: Int
        ): CameraFragmentGlSurface {
            val args = Bundle().apply {
                putString("back_camera", JsonUtil.toJson(back))
                putString("front_camera", JsonUtil.toJson(front))
                putInt("video_length", videoLength)
            }
            val fragment = CameraFragmentGlSurface()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Leaving the foreground backs out of the screen instead of keeping the camera open. A
     * finishing activity is skipped: it has either handed the recording on (done) or already
     * backed out.
     */
    override fun onPause() {
        super.onPause()
        if (!requireActivity().isFinishing) (activity as SocialVidActivity2).onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    private fun release() {
        // GL rendering is paused first; then the renderer is told it is pausing through the GL
        // queue, the cameras are closed, and the camera thread is stopped.
        mGLView.onPause()
        // A camera that never opened leaves its lateinit unset and is skipped, so the other
        // camera is still closed.
        try {
            mGLView.queueEvent { mRenderer!!.notifyPausing() }

            if (::cameraBack.isInitialized) cameraBack.close()
            if (::cameraFront.isInitialized) cameraFront.close()
        } catch (e: Throwable) {
            Log.e(TAG, "Error closing camera", e)
        }

        cameraHandler?.invalidateHandler()

        // quitSafely lets messages that are already due still run, and join then waits for the
        // thread to end; the fields are cleared only if that wait is not interrupted.
        cameraThread?.quitSafely()
        try {
            cameraThread?.join()
            cameraThread = null
            cameraHandler = null
        } catch (e: InterruptedException) {
            Log.e("stopBackgroundThread", e.message.toString())
        }
    }

    /**
     * One camera's description: cameraId opens the device, width and height size its preview
     * buffer, and the front camera's fps sets the video frame rate. It is serialised with JsonUtil
     * for the fragment arguments.
     */
    data class CameraInfo(
        val name: String,
        val cameraId: String,
        val width: Int,
        val height: Int,
        val fps: Int
    )
}
