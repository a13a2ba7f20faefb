/*
 * Drives a turntable capture of a car: while the table spins, the camera takes a picture every 750
 * ms and a running timer maps elapsed time to a turn angle. That angle is the share of a full turn
 * reached over the set duration. It drives the silhouette outline, the rotating top-view car in
 * userPos and the angle tagged to each frame. Duration (or manual mode), direction and start
 * position live in mPref; dialogs set them and every use reads them back rather than caching them.
 * Auto mode ends itself once the duration passes, while manual mode ends when stopCapture runs and
 * hands the frames on only if there are more than 12.
 */
package com.selvefen.glo3d.automotive.capture.frags

import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.capture.CaptureAutomotiveSpinActivity
import com.selvefen.glo3d.automotive.capture.dialogs.TurntableDirectionDialog
import com.selvefen.glo3d.automotive.capture.dialogs.TurntableDurationDialog
import com.selvefen.glo3d.automotive.capture.sensor.Angle
import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition
import com.selvefen.glo3d.automotive.capture.utility.RecordingTimer
import com.selvefen.glo3d.automotive.capture.view.AutomotiveUpView
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.pack.TurntableStartPos
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.photography.BasePhotographyFrag
import com.selvefen.glo3d.photography.PhotographyListener
import com.selvefen.glo3d.photography.getJpegOrientation
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import java.util.ArrayList

/**
 * aspectRatio reaches the camera only as the output aspect ratio in initUiAndCameraParams. A
 * fragment built through the bare constructor needs an "automotivePack" JSON string in its
 * arguments, which onCreate reads.
 */
class AutomotiveTurntableFrag(val aspectRatio: Double = 1.5) : BasePhotographyFrag() {

    private val TAG = "auto_turntable_frag"
    private lateinit var automotivePack: AutomotivePack

    private lateinit var vContainerTurntableSettings: LinearLayout
    private lateinit var tvTurntableStartPosition: TextView

    private lateinit var userPos: AutomotiveUpView
    private lateinit var tvTurntableDuration: TextView
    private lateinit var tvTurntableDirection: TextView
    private var tvTimer: TextView? = null
    /**
     * Last silhouette URL handed to Glide, so a tick that maps to the same outline does not start
     * a new load.
     */
    private var urlPrev: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment rebuilt by the system gets only its arguments back.
        if (!::automotivePack.isInitialized) {
            automotivePack = JsonUtil.getPack(requireArguments().getString("automotivePack"), AutomotivePack::class.java)
            initUiAndCameraParams(PrefManager(requireContext()))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.frag_automotive_turntable, container, false)
        return root
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ivSilhouette.visibility = View.VISIBLE

        userPos = requireView().findViewById(R.id.user_pos)
        tvTurntableDuration = requireView().findViewById(R.id.tv_turntable_duration)
        tvTurntableStartPosition = requireView().findViewById(R.id.tv_turntable_start_position)
        tvTurntableDirection = requireView().findViewById(R.id.tv_turntable_direction)
        vContainerTurntableSettings = requireView().findViewById(R.id.container_turntable_settings)
        tvTimer = requireView().findViewById(R.id.tv_timer)


        // Setup Car Kind
        tvSelectedCarType.let {
            // carKindPack is forced non-null here, so a pack without a car kind throws when the
            // view is built; the type label's click casts the host to
            // CaptureAutomotiveSpinActivity, so any other host fails there.
            val carKindPack = automotivePack.carKindPack
            it.text = "Type: ${carKindPack!!.title}"
            it.setOnClickListener {
                val spinActivity = activity as CaptureAutomotiveSpinActivity
                spinActivity.back()
            }
        }

        loadOutline(0L)
        guidLineViewLayout.setupForTurntable(false)

        userPos.setTopViewIcon(automotivePack.carKindPack?.topViewFullPath)
        // The top-view car spins at once in the stored direction; tapping it flips that direction
        // in mPref, relabels the button and restarts the spin.
        userPos.startRotating(isTurntableDirectionRtl())
        userPos.setOnClickListener {
            val rtl = reverseTurntableDirection()
            setupTurntableDirectionUI()
            userPos.startRotating(rtl)
        }

        tvTurntableDuration.setOnClickListener {

            val durationInSecs = getTurntableDurationSecs()
            val manualActive = getTurntableManualActive()
            val dialog = TurntableDurationDialog(requireActivity(), durationInSecs, manualActive)
            dialog.mListener = object : TurntableDurationDialog.ITurntableDurationDialogListener {
                // The dialog result is written straight to mPref, and setupTurntableDurationUI
                // then reads it back, hiding the spinning car in manual mode.
                override fun onTurntableDurationDone(isChanged: Boolean, durationInSecs: Long, isManualActive: Boolean) {
                    mPref.automotiveTurntableManualActive = isManualActive
                    mPref.automotiveTurntableDurationSecs = durationInSecs
                    setupTurntableDurationUI()
                }

            }
            dialog.show()
        }

        tvTurntableDirection.setOnClickListener {
            val dialog = TurntableDirectionDialog(requireActivity())
            dialog.mListener = object : TurntableDirectionDialog.ITurntableDirectionDialogListener {
                // Unlike the tap on userPos, this sets the direction outright rather than flipping
                // it.
                override fun onTurntableDirectionSelected(isRtl: Boolean) {
                    mPref.automotiveTurntableRtl = isRtl
                    userPos.startRotating(isRtl)
                    setupTurntableDirectionUI()
                }

            }

            dialog.show()
        }

        tvTurntableStartPosition.setOnClickListener {
            // Ask for a new start position
            val items = ArrayList<String>()
            // The list shows titles in enum order; the picked title is mapped back with getByTitle
            // and its ordinal is stored, so an id saved here is a valid index into
            // TurntableStartPos.values().
            TurntableStartPos.values().map {
                items.add(it.title)
            }

            val dialog = ListDialog(requireActivity(), items)
            dialog.setListener { dialog, pack, position, text ->
                mPref.automotiveTurntableStartPositionId = TurntableStartPos.getByTitle(text!!).ordinal
                setupTurntableStartPosition()
            }
            dialog.show("Select Start Position")
        }


        setupTurntableDurationUI()
        setupTurntableDirectionUI()
        setupTurntableStartPosition()
    }

    /**
     * Left-hand drive counts as the USA case; the flag is passed to every TurntableStartPos degree
     * lookup.
     */
    private fun isUsaCar() = !automotivePack.isRightHandDrive


    private fun setupTurntableStartPosition() {
        // The stored id is used as an ordinal, so a value outside 0 until values().size throws
        // here, in loadOutline and in getDevicePos.
        val pos = TurntableStartPos.values()[mPref.automotiveTurntableStartPositionId]
        tvTurntableStartPosition.text = "Start Position: ${pos.title}"
        // Sets the resting car angle for the top view before restarting its spin, then reloads the
        // outline for elapsed time zero.
        userPos.defaultCarRotation = pos.carDegree(isUsaCar()).toFloat()
        userPos.startRotating(isTurntableDirectionRtl())
        loadOutline(0L)
    }

    private fun setupTurntableDirectionUI() {
        // A true rtl flag reads as CW, false as CCW.
        tvTurntableDirection.text = "Turntable Direction\n" + (if (isTurntableDirectionRtl()) "CW" else "CCW")
    }


    private fun setupTurntableDurationUI() {
        val active = getTurntableManualActive()
        // Manual mode uses INVISIBLE so the top view keeps its layout space; auto mode prints the
        // raw second count, e.g. 30 gives "30 Secs - Auto".
        if (active) {
            userPos.visibility = View.INVISIBLE
            tvTurntableDuration.text = "Turntable Duration\nManual"
        } else {
            userPos.visibility = View.VISIBLE
            val duration = getTurntableDurationSecs()

            val m = duration / 60L
            val s = duration % 60L
            tvTurntableDuration.text = "Turntable Duration\n$duration Secs - Auto"
        }
    }


    private fun reverseTurntableDirection(): Boolean {
        // Flips and saves the flag in one step and returns the new value, so the caller can
        // restart the spin without reading mPref again.
        val rtl = !mPref.automotiveTurntableRtl
        mPref.automotiveTurntableRtl = rtl
        return rtl
    }

    private fun isTurntableDirectionRtl() = mPref.automotiveTurntableRtl
    private fun getTurntableDurationSecs() = mPref.automotiveTurntableDurationSecs
    private fun getTurntableManualActive() = mPref.automotiveTurntableManualActive


    /**
     * Reads the lens title that onCameraLensChanged saves, so the last lens used is reopened.
     */
    override fun getInitialCameraLens(): String = mPref.currentVerticalSettings.ex360CameraType

    /**
     * Runs once per instance: from newInstance, or from onCreate when the pack had to be rebuilt
     * from arguments.
     */
    override fun initUiAndCameraParams(prefMgr: PrefManager) {
        // Takes a picture and reschedules itself
        mCaptureTask = object : Runnable {
            override fun run() {
                takePicture()
                // Reposting 750 ms after each picture keeps pictures coming at that pace until the
                // callback is taken off mMainHandler; startCapturing posts the first run.
                mMainHandler.postDelayed(this, 750L)
            }
        }

        ui.supportChangeCamera = true
        ui.supportBrightness = false
        ui.supportSemiAutoControl = true

        cp.isSemiAutoControl = prefMgr.isSemiAutoMode
        cp.isContinuousCaptureMode = true // Capture continuous
        cp.isAutoFocus = true
        cp.imageFormat = ImageFormat.JPEG
        cp.outputAspectRatio = aspectRatio

        cp.isHDROn = false

        // Manual exposure values come from preferences and are written back by
        // onCameraConfigChange, so changes made in one session carry into the next.
        cp.valueExposureCompensation = prefMgr.valueExposureCompensation
        cp.valueAETime = prefMgr.valueAETime
        cp.valueISO = prefMgr.valueISO

        mPhotographyListener = object : PhotographyListener {
            override fun onCameraOpened(cameraDevice: CameraDevice, count: Int) {
            }

            override fun onCameraLensChanged(camera: CameraHelper.CameraInfo) {
                // Save to userSettingPack
                mPref.currentVerticalSettings = mPref.currentVerticalSettings.apply { ex360CameraType = camera.cameraType.title }
            }


            override fun onImageSaved(filepath: String, frameNumber: Int, isSucceed: Boolean) {
            }

            override fun onCameraConfigChange(isSemiAutoControl: Boolean, aet: Long, iso: Int, exposureCompensation: Int) {
                prefMgr.isSemiAutoMode = isSemiAutoControl
                prefMgr.valueAETime = aet
                prefMgr.valueISO = iso
                prefMgr.valueExposureCompensation = exposureCompensation
            }

            // Rotation 0 or 2 shows the keep-landscape hint; any other value hides it.
            override fun onDeviceOrientationChanged(rotation: Int) {
                // Keep landscape
                root.findViewById<View>(R.id.tv_keep_landscape).visibility = if (rotation == 0 || rotation == 2) View.VISIBLE else View.INVISIBLE
            }
        }
    }


    /**
     * Each tick formats elapsed milliseconds as minutes, seconds and a tenths digit padded to two
     * places: 75250 ms is 75 s, so "01:15.02".
     */
    private val mRecordingTimer: RecordingTimer = object : RecordingTimer(1L) {
        override fun onTick(elapsedTime: Long) {
            // Ticks can arrive after the fragment is detached; returning early keeps them from
            // touching views or the activity.
            if (activity == null) return
            val s = String.format("%02d:%02d.%02d", elapsedTime / 1000 / 60, elapsedTime / 1000 % 60, (elapsedTime - (elapsedTime / 1000) * 1000) / 100)
            tvTimer?.text = s
            onRotation(elapsedTime)

            // If complete stop capturing and done
            if (!getTurntableManualActive() && (elapsedTime >= getTurntableDurationSecs() * 1000L + 100)) {
                stopCapture()
                done()
            }

        }
    }

    override fun onCaptureStarted() {
        super.onCaptureStarted()
        // The start-position label and the settings panel are hidden while capturing and slide
        // back in onCaptureStopped.
        AnimationUtils.slideOutTop(tvTurntableStartPosition)
        AnimationUtils.slideOutBottom(vContainerTurntableSettings)
    }

    override fun onCaptureStopped() {
        super.onCaptureStopped()
        AnimationUtils.slideInAll(tvTurntableStartPosition)
        AnimationUtils.slideInAll(vContainerTurntableSettings)
    }

    override fun startCapturing() {
        onCaptureStarted()
        // Resets the frame counter and angle list before the first picture and sets the angle for
        // elapsed time zero. The picture loop and the timer share the same one-second delay, so
        // frames and ticks start together.
        cp.currentFrameNumber = 0
        cp.frameAngleList.clear()
        cp.currentAngle = getDevicePos(0L)
        mMainHandler.postDelayed(mCaptureTask, 1000L)
        mMainHandler.postDelayed({
            mRecordingTimer.start()
        }, 1000L)
    }

    private fun loadOutline(elapsed: Long) {
        // If Manual, set empty
        if (elapsed > 0 && getTurntableManualActive()) {
            ivSilhouette.setImageResource(0)
            return
        }
        val start = TurntableStartPos.values()[mPref.automotiveTurntableStartPositionId]
        // progress is degrees turned so far, 360 × elapsed / (duration × 1000); e.g. 15000 ms into
        // a 30 s turn gives 180.
        val progress = (360f * elapsed) / (getTurntableDurationSecs() * 1000)
        val degree = start.getOutlineDegree(isUsaCar(), isTurntableDirectionRtl(), progress)
        // The degree is truncated to an Int to pick the silhouette, and an outline equal to
        // urlPrev skips the Glide load.
        val outline = automotivePack.carKindPack!!.getTurntableExteriorSilhouette(degree.toInt())
        if (outline != urlPrev) {
            urlPrev = outline
            Glide.with(requireContext()).load(outline).into(ivSilhouette)
        }
    }

    /**
     * Returns the view to its resting state: clears the timer text, restarts the idle spin and
     * reloads the start outline. setupTurntableStartPosition repeats the outline load, which
     * urlPrev turns into a no-op.
     */
    override fun stopCapture() {
        super.stopCapture()
        mRecordingTimer.stop()
        tvTimer?.text = "00:00:00"
        userPos.startRotating(isTurntableDirectionRtl())
        loadOutline(0L)
        setupTurntableStartPosition()

        // Manual case
        if (getTurntableManualActive() && cp.frameAngleList.size > 12) {
            done()
        }
    }


    private fun done() {
        // The host must be CaptureAutomotiveSpinActivity; the activity check skips the hand-off
        // once the fragment is detached.
        if (activity != null) {
            (activity as CaptureAutomotiveSpinActivity).donePhotography(cp.camera,
                cp.frameAngleList,
                getJpegOrientation(requireActivity(), cp),
                "tmp_photography_frame",
                isTurntableDirectionRtl())
        }
    }

    /**
     * Called on each timer tick. The position's elapsedTime field is replaced by the index of the
     * last frame taken, floored at zero: frame number 5 gives 4, and 0 or 1 give 0.
     */
    fun onRotation(elapsed: Long) {
        val devicePos = getDevicePos(elapsed)
        devicePos.elapsedTime = (cp.currentFrameNumber - 1).coerceAtLeast(0).toLong()
        cp.currentAngle = devicePos
        loadOutline(elapsed)
    }

    /**
     * Also turns the top-view car to the raw progress angle, so every call moves that view. Only
     * the first Angle holds the frame degree from TurntableStartPos; the other two are zero.
     */
    private fun getDevicePos(elapsed: Long): DevicePosition {
        val start = TurntableStartPos.values()[mPref.automotiveTurntableStartPositionId]
        val progress = (360f * elapsed) / (getTurntableDurationSecs() * 1000)
        userPos.setCarAngle(Angle(progress), isTurntableDirectionRtl())
        val degree = start.getFrameDegree(isUsaCar(), isTurntableDirectionRtl(), progress)
        return DevicePosition(Angle(degree), Angle(0f), Angle(0f), elapsed)
    }

    companion object {
        @JvmStatic
        fun newInstance(automotivePack: AutomotivePack, prefMgr: PrefManager, aspectRatio: Double): AutomotiveTurntableFrag {
            // automotivePack is lateinit and is read in onViewCreated, so it must be set here. A
            // fragment built through the bare constructor reads it back from its arguments.
            return AutomotiveTurntableFrag(aspectRatio).apply {
                this.automotivePack = automotivePack
                arguments = Bundle().apply { putString("automotivePack", JsonUtil.toJson(automotivePack)) }
                initUiAndCameraParams(prefMgr)
            }
        }
    }
}
