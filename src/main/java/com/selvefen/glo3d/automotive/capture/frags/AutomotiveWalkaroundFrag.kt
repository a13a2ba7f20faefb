/*
 * Runs a timed walkaround photo capture of a car, guiding the user with a silhouette outline and a
 * top-view position marker driven by device rotation. The capture button starts a three-second
 * countdown. After it, capturing starts and sensor recording begins at zero. Each valid rotation
 * event updates the outline and marker and stores the current angle with the frame index in the
 * camera parameters. A full rotation ends capture and passes the frames and their angle list to
 * the hosting activity.
 */
package com.selvefen.glo3d.automotive.capture.frags

import android.animation.Animator
import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.capture.CaptureAutomotiveSpinActivity
import com.selvefen.glo3d.automotive.capture.sensor.AzimuthOrientation
import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.automotive.capture.utility.RecordingTimer
import com.selvefen.glo3d.automotive.capture.view.AutomotiveUpView
import com.selvefen.glo3d.automotive.capture.view.DirectionView
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.photography.BasePhotographyFrag
import com.selvefen.glo3d.photography.PhotographyListener
import com.selvefen.glo3d.photography.getJpegOrientation
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager

class AutomotiveWalkaroundFrag : BasePhotographyFrag, AzimuthOrientation.Listener, IVolumeButtonListener {

    companion object {
        @JvmStatic
        fun newInstance(
            automotivePack: AutomotivePack, prefMgr: PrefManager,
            aspectRatio: Double
        ): AutomotiveWalkaroundFrag {
            // The pack is set on the instance and also saved as JSON in the arguments, so onCreate
            // can restore it if the system rebuilds the fragment without going through this
            // factory.
            val frag = AutomotiveWalkaroundFrag(aspectRatio)
            frag.automotivePack = automotivePack
            frag.arguments = Bundle().apply { putString("automotivePack", JsonUtil.toJson(automotivePack)) }
            frag.initUiAndCameraParams(prefMgr)
            return frag
        }
    }

    /**
     * This is the output aspect ratio copied into the camera parameters by initUiAndCameraParams.
     */
    val aspectRatio: Double
    private val TAG = "auto_manual_frag"
    var tvCounterDown: TextView? = null
    private var tvTimer: TextView? = null
    private var tvLandscape: TextView? = null
    private var isRightToLeft = true
    private var urlPrev: String? = null        // to compare w/ new one
    private lateinit var automotivePack: AutomotivePack

    private lateinit var directionViewTop: DirectionView
    private lateinit var userPos: AutomotiveUpView
    private lateinit var tvStartPositionHint: TextView
    private lateinit var mAzimuthOrientation: AzimuthOrientation
    private lateinit var mCountDownCapture: CountDownCapture

    /**
     * Shows elapsed recording time. The timer is handed to the orientation sensor object, which is
     * why it lives as a field and not inside a method.
     */
    private val mRecordingTimer = object : RecordingTimer(1L) {
        override fun onTick(elapsedTime: Long) {
            val milliSeconds = 1000
            val sec: Long = elapsedTime / milliSeconds % 60
            val min: Long = elapsedTime / (milliSeconds * 60)
            // The last field is tenths of a second. For example, 75430 ms gives min 1, sec 15 and
            // a remainder of 430, so mills is 4 and the text is "01:15.04".
            val mills: Long = (elapsedTime - (min * 60 * milliSeconds + sec * milliSeconds)) / 100

            val str = String.format("%02d:%02d.%02d", min, sec, mills)
            tvTimer?.text = str
        }
    }

    /**
     * The system needs a no-argument constructor when it recreates the fragment. The ratio is not
     * kept in the arguments, so a recreated fragment uses 1.5.
     */
    constructor() : this(1.5)

    constructor(aspectRatio: Double) {
        this.aspectRatio = aspectRatio
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment rebuilt by the system gets only its arguments back.
        if (!::automotivePack.isInitialized) {
            automotivePack = JsonUtil.getPack(requireArguments().getString("automotivePack"), AutomotivePack::class.java)
            initUiAndCameraParams(PrefManager(requireContext()))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.frag_automotive_walkaround, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ivSilhouette.visibility = View.VISIBLE

        // set car title
        val carKindPack = automotivePack.carKindPack
        tvSelectedCarType.text = "Type: ${carKindPack!!.title}"
        tvSelectedCarType.setOnClickListener { (activity as CaptureAutomotiveSpinActivity).back() }

        tvTimer = view.findViewById(R.id.tv_timer)
        tvCounterDown = view.findViewById(R.id.tv_counter)
        tvLandscape = view.findViewById(R.id.tv_keep_landscape)

        mCountDownCapture = CountDownCapture()

        // This must be created here, before onStart, because onStart and onStop use the lateinit
        // field.
        mAzimuthOrientation =
            AzimuthOrientation(requireActivity(), mRecordingTimer)
        mAzimuthOrientation.makePoorSensitive()
        userPos = root.findViewById(R.id.user_pos)
        userPos.setTopViewIcon(automotivePack.carKindPack?.topViewFullPath)

        directionViewTop = root.findViewById(R.id.direction_view_top)
        tvStartPositionHint = root.findViewById(R.id.tv_start_position_hint)

        ivSilhouette.visibility = View.VISIBLE
        // Start with the outline for angle 0, which matches the position that stopCapture resets
        // to.
        loadOutline(0)

        guidLineViewLayout.setupForWalkAround(false)
        directionViewTop.init(isRightToLeft)

        // *** capture button ***
        val mbtnCapture = mbtnCapture
        // The capturing flag is set when the countdown starts, not when pictures start. A second
        // tap during the countdown therefore goes to stopCapture, which also cancels the
        // countdown.
        mbtnCapture.setOnClickListener {
            if (!mIsCapturing) {
                mIsCapturing = true
                mCountDownCapture.run()
            } else stopCapture()

            // Redraws the button for the new state after either branch.
            mbtnCapture.reform(activity, mIsCapturing)
        }

        mbtnCapture.reform(activity, false)
    }

    override fun initUiAndCameraParams(prefMgr: PrefManager) {
        // Each run takes one picture and schedules itself again 750 ms later, so pictures keep
        // coming until the handler's callbacks are removed.
        mCaptureTask = object : Runnable {
            override fun run() {
                takePicture()
                mMainHandler.postDelayed(this, 750 /*ms*/)
            }
        }

        ui.apply {
            supportChangeCamera = true
            supportBrightness = false
            supportSemiAutoControl = true
        }

        // Exposure, AE time, ISO and semi-auto mode are read from preferences.
        // onCameraConfigChange writes them back, so the user's manual settings carry over between
        // sessions.
        cp.apply {
            isSemiAutoControl = prefMgr.isSemiAutoMode
            isContinuousCaptureMode = true
            isAutoFocus = true
            imageFormat = ImageFormat.JPEG

            outputAspectRatio = aspectRatio
            isHDROn = false
            valueExposureCompensation = prefMgr.valueExposureCompensation
            valueAETime = prefMgr.valueAETime
            valueISO = prefMgr.valueISO
        }

        mPhotographyListener = object : PhotographyListener {
            override fun onCameraOpened(cameraDevice: CameraDevice, counts: Int) {}

            // The chosen lens type title is stored here, and getInitialCameraLens reads it back to
            // reopen the same lens.
            override fun onCameraLensChanged(camera: CameraHelper.CameraInfo) {
                mPref.apply {
                    currentVerticalSettings = currentVerticalSettings.apply {
                        ex360CameraType = camera.cameraType.title
                    }
                }
            }

            override fun onImageSaved(filePath: String, frameNumber: Int, isSucceed: Boolean) {}

            // ROTATION_0 and ROTATION_180 show the keep-landscape hint. ROTATION_90 and
            // ROTATION_270 hide it.
            override fun onDeviceOrientationChanged(iDeviceOrientation: Int) {
                tvLandscape?.visibility =
                    if (iDeviceOrientation == Surface.ROTATION_0 || iDeviceOrientation == Surface.ROTATION_180) View.VISIBLE
                    else View.INVISIBLE
            }

            override fun onCameraConfigChange(
                isSemiAutoControl: Boolean, aet: Long, iso: Int,
                exposureCompensation: Int
            ) {
                // Writes to the PrefManager that was passed in when the listener was built. After
                // recreation, that is the one made in onCreate.
                prefMgr.apply {
                    this.isSemiAutoMode = isSemiAutoControl
                    valueAETime = aet
                    valueISO = iso
                    valueExposureCompensation = exposureCompensation
                }
            }
        }
    }

    override fun getInitialCameraLens(): String {
        return mPref.currentVerticalSettings.ex360CameraType
    }

    override fun onVolumeButtonPressed(keyCode: Int) {
        capture()
    }

    /**
     * Picks the outline image for the given angle and drive side. Identical URLs are skipped, so
     * repeated sensor events at the same angle do not reload the image.
     */
    private fun loadOutline(degree: Int) {
        val isUsa = isUsaCar()
        val carKindPack = automotivePack.carKindPack
        val url =
            carKindPack!!.getWalkaroundExteriorSilhouette(degree, isUsa)

        if (url == urlPrev) return

        urlPrev = url
        Glide.with(requireContext()).load(url).into(ivSilhouette)
    }

    /**
     * Left-hand-drive packs count as USA cars when choosing the outline.
     */
    private fun isUsaCar() = !automotivePack.isRightHandDrive

    override fun startCapturing() {
        super.startCapturing()
        mAzimuthOrientation.startRecording(0L)
    }

    /**
     * Restores the idle state: the direction arrow shows, the countdown is cancelled, the timer
     * and counter are cleared, sensor recording stops, and the marker and outline return to angle
     * 0.
     */
    override fun stopCapture() {
        super.stopCapture()
        directionViewTop.show()
        mCountDownCapture.stop()
        tvTimer?.text = "00:00:00"
        tvCounterDown?.visibility = View.INVISIBLE

        mAzimuthOrientation.stopRecording()
        userPos.reset()
        loadOutline(0)
    }

    override fun onCaptureStarted() {
        super.onCaptureStarted()
        AnimationUtils.slideOutBottom(tvStartPositionHint)
    }

    override fun onCaptureStopped() {
        super.onCaptureStopped()
        AnimationUtils.slideInAll(tvStartPositionHint)
    }

    /**
     * stopCapture runs first, so sensor recording and the capture state end before the frames are
     * handed over.
     */
    private fun done() {
        stopCapture()
        // The activity can be null if the fragment is detached when the last rotation arrives. In
        // that case the frames are not delivered.
        if (activity != null) {
            (activity as CaptureAutomotiveSpinActivity).donePhotography(
                cp.camera, cp.frameAngleList,
                getJpegOrientation(requireActivity(), cp),
                "tmp_photography_frame", true
            )
        }
    }

    /**
     * Listening follows the visible lifecycle, so sensor events stop while the fragment is not
     * started.
     */
    override fun onStart() {
        super.onStart()
        mAzimuthOrientation.startListening(this)
    }

    override fun onStop() {
        super.onStop()
        mAzimuthOrientation.stopListening()
    }

    override fun onStartRecording(startPosition: DevicePosition) {
    }

    /**
     * The rounded pitch tilts the guide line so the user can keep the phone level.
     */
    override fun onPositionChange(position: DevicePosition) {
        guidLineViewLayout.updateHorizontalAngle(position.pitch.round())
    }

    override fun onZRotation(
        newPosition: DevicePosition,
        prevPosition: DevicePosition,
        elapsedPosition: DevicePosition,
        direction: AzimuthOrientation.Direction
    ) {
        // rotate right to left
        if (isRightToLeft && direction == AzimuthOrientation.Direction.ToRight) {
            // isRightToLeft is never changed from true, so turning to the right always counts as
            // the wrong direction. The arrow is shown and no angle is recorded.
            directionViewTop.show()
        } else {
            directionViewTop.hide()
            userPos.setUserAngle(elapsedPosition.azimuth, isRightToLeft)
            loadOutline(elapsedPosition.azimuth.roundedDegree)

            // The elapsedTime field is filled with the index of the current frame, not a time.
            // Frame numbers 0 and 1 both give index 0.
            elapsedPosition.elapsedTime = (cp.currentFrameNumber - 1).coerceAtLeast(0).toLong()
            cp.currentAngle = elapsedPosition
        }
    }

    override fun onFullZRotation(
        startPosition: DevicePosition,
        endPosition: DevicePosition
    ) {
        // A completed rotation ends the session the same way a manual stop does, then delivers the
        // frames.
        done()
    }

    // *** class ***

    inner class CountDownCapture : CountDownTimer(3000, 1000) {
        /**
         * Callbacks from CountDownTimer can still arrive after cancel, so this flag blocks a late
         * tick or finish from showing the counter or starting capture.
         */
        private var isStopped = false

        override fun onTick(millisUntilFinished: Long) {
            if (!isStopped) {
                tvCounterDown?.visibility = View.VISIBLE
                // The count is rounded up to whole seconds. For example, 2990 ms left shows 3 and
                // 990 ms left shows 1.
                val countDown = (millisUntilFinished / 1000 + 1).toString()
                startCounterDownAnimation(countDown, null)
            } else cancel()
        }

        /**
         * Capture starts as soon as "GO!" begins animating, without waiting for the animation to
         * end. The listener only hides the counter afterwards.
         */
        override fun onFinish() {
            if (isStopped) {
                cancel()
            } else {
                startCounterDownAnimation("GO!", object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        tvCounterDown?.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
                startCapturing()
            }
        }

        /**
         * Each number fades and scales in from zero over 1000 ms, matching the timer's one-second
         * tick interval.
         */
        private fun startCounterDownAnimation(text: String, l: Animator.AnimatorListener?) {
            tvCounterDown?.let {
                it.text = text
                it.alpha = 0f
                it.scaleX = 0f
                it.scaleY = 0f
                it.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(1000)
                    .setListener(l)
                    .start()
            }
        }

        /**
         * Clears the stop flag first, so a countdown started after an earlier stop can reach
         * capture.
         */
        fun run() {
            isStopped = false
            start()
        }

        /**
         * Cancels first and then sets the flag, so any callback already queued sees the stop and
         * does nothing.
         */
        fun stop() {
            cancel()
            isStopped = true
        }
    }
}
