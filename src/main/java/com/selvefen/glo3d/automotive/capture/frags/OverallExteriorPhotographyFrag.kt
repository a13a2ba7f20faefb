/*
 * Runs a step-by-step exterior photo shoot of a vehicle: it loads the enabled shot settings sorted
 * by order, shows the silhouette and title for the current shot, and lets the user move between
 * shots with next and previous. A capture shows a waiting dialog and arms a 7-second failure
 * timer. When the saved image is reported, RotateCropTask rotates and crops it through TaskRunner
 * into a file named from the shot id. The result is stored on the matching OEPack and previewed in
 * a dialog. Orientation sensor updates feed the camera params and the guide-line pitch, and
 * stepping past the last shot hands the list to the hosting activity.
 */
package com.selvefen.glo3d.automotive.capture.frags

import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.capture.CaptureAutomotiveOverallActivity
import com.selvefen.glo3d.automotive.capture.dialogs.OverallExteriorImageDialog
import com.selvefen.glo3d.automotive.capture.sensor.AzimuthOrientation
import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.automotive.common.Resources
import com.selvefen.glo3d.automotive.hotspotrep.WaitingFragDialog
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.pack.OEPack
import com.selvefen.glo3d.photography.BasePhotographyFrag
import com.selvefen.glo3d.photography.PhotographyListener
import com.selvefen.glo3d.photography.getJpegOrientation
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.ImageProcessing
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner

import java.io.File
import java.util.concurrent.Callable

/**
 * aspectRatio is copied into cp.outputAspectRatio by initUiAndCameraParams, and RotateCropTask
 * later reads it back as a Float for cropping.
 */
class OverallExteriorPhotographyFrag(val aspectRatio: Double) : BasePhotographyFrag(), AzimuthOrientation.Listener, IVolumeButtonListener {
    private val TAG = "auto_manual_frag"
    private lateinit var automotivePack: AutomotivePack

    // photos
    private var currentPhotoIndex = 0
    private lateinit var vBottomButtons: LinearLayout
    private lateinit var tvRotationAdjustment: TextView
    private lateinit var tvCameraHeightHit: TextView
    private lateinit var tvPhotoTitle: TextView
    private lateinit var btnPrevious: TextView
    private lateinit var btnNext: TextView

    private lateinit var mAzimuthOrientation: AzimuthOrientation
    var mWaitingDialog: WaitingFragDialog? = null
    private lateinit var mSaveMgr: SaveManager
    private lateinit var mIP: ImageProcessing

    /**
     * Pixel count passed to rotateAdjust_. onViewCreated replaces it with 8294400 when the model
     * size setting is "4k", and with 4665600 otherwise.
     */
    private var modelRez: Int = 4665600

    /**
     * No-argument constructor used when the system recreates the fragment; it falls back to an
     * aspect ratio of 1.5.
     */
    constructor() : this(1.5)

    /**
     * Cleared and refilled from the current vertical settings each time the view is created.
     */
    var overallExPhotos = arrayListOf<OEPack>()

    companion object {
        @JvmStatic
        fun newInstance(automotivePack: AutomotivePack, prefMgr: PrefManager, aspectRatio: Double): OverallExteriorPhotographyFrag {
            return OverallExteriorPhotographyFrag(aspectRatio).also {
                it.automotivePack = automotivePack
                it.arguments = Bundle().apply { putString("automotivePack", JsonUtil.toJson(automotivePack)) }
                it.initUiAndCameraParams(prefMgr)
            }
        }
    }

    /**
     * Throws if the list is empty or the index has run past the end.
     */
    private val currId: String
        get() {
            return overallExPhotos[currentPhotoIndex].id
        }

    override fun onVolumeButtonPressed(keyCode: Int) {
        // Status 1 is set again only after a save finishes in onCapturedImageSaved, so the volume
        // key cannot start a second capture while one is being processed.
        if (mCaptureStatus == 1) {
            capture()
        }
    }

    override fun initUiAndCameraParams(prefMgr: PrefManager) {
        mCaptureTask = Runnable {
            takePicture()
        }

        ui.supportSemiAutoControl = false
        ui.supportChangeCamera = true
        ui.supportBrightness = true

        cp.isSemiAutoControl = false
        cp.isContinuousCaptureMode = false
        cp.isAutoFocus = true
        cp.imageFormat = ImageFormat.JPEG
        // Later read by RotateCropTask, so a changed ratio also changes the crop.
        cp.outputAspectRatio = aspectRatio

        mPhotographyListener = object : PhotographyListener {
            override fun onCameraOpened(cameraDevice: CameraDevice, count: Int) {
            }

            override fun onCameraLensChanged(camera: CameraHelper.CameraInfo) {
                // Remembers the chosen lens under "overall_ex_camera", which getInitialCameraLens
                // reads back on the next start.
                prefMgr.setValue("overall_ex_camera", camera.cameraType.title)
            }

            override fun onDeviceOrientationChanged(rotation: Int) {}
            override fun onCameraConfigChange(isSemiAutoControl: Boolean, aet: Long, iso: Int, exposureCompensation: Int) {
            }

            override fun onImageSaved(filepath: String, frameNumber: Int, isSucceed: Boolean) {
            }
        }
    }

    override fun getInitialCameraLens(): String {
        return mPref.getValue("overall_ex_camera")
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
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.frag_overall_exterior_photogtaphy, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Compared case-insensitively, so "4K" also selects the larger resolution.
        modelRez = if ("4k".equals(mPref.generalUserSettings.modelSize, true)) 8294400 else 4665600

        mWaitingDialog = WaitingFragDialog()
        mSaveMgr = SaveManager(requireContext())
        mIP = ImageProcessing(requireActivity())

        // The "oe_ra" preference persists across sessions and is flipped by the
        // tvRotationAdjustment click handler below.
        cp.isRotationAdjustmentOff = mPref.getBoolValue("oe_ra")

        vBottomButtons = root.findViewById(R.id.ll_bottom_buttons)
        btnNext = root.findViewById(R.id.btn_skip_next)
        btnPrevious = root.findViewById(R.id.btn_previous)
        tvPhotoTitle = root.findViewById(R.id.tv_photo_title)
        tvRotationAdjustment = root.findViewById(R.id.tv_rotation_adjustment)
        tvRotationAdjustment.text =
                "Rotation Adjustment: ${if (cp.isRotationAdjustmentOff) "OFF" else "ON"}"
        tvCameraHeightHit = root.findViewById(R.id.tv_camera_height_hint)
        // carKindPack is force-unwrapped here and in setupSilhouette, so a pack without a car kind
        // throws.
        val cKId = automotivePack.carKindPack!!.id ?: ""
        val isHigh = "high".equals(mPref.currentVerticalSettings.overallExPhotosType, true)

        tvCameraHeightHit.text = Resources.getOverallExCameraHeightHint(cKId, isHigh)
        tvSelectedCarType.text = "Type: ${automotivePack.carKindPack!!.title}"
        tvSelectedCarType.setOnClickListener {
            (activity as CaptureAutomotiveOverallActivity).back()
        }

        overallExPhotos.clear()
        // Disabled entries are dropped before sorting. setupSilhouette needs at least one
        // remaining entry, because currId indexes this list.
        overallExPhotos.addAll(mPref.currentVerticalSettings.overallExPhotosSettings.filter { !it.isDisable })
        // sortBy is stable, so entries with equal order keep their settings order.
        overallExPhotos.sortBy { it.order }

        // Must run after the list is filled and the buttons are found, since it reads both.
        setupSilhouette()

        guidLineViewLayout.setupForOverallExterior(false)

        tvRotationAdjustment.setOnClickListener {
            val curr = mPref.getBoolValue("oe_ra")
            mPref.setValue("oe_ra", !curr)
            cp.isRotationAdjustmentOff = !curr
            tvRotationAdjustment.text =
                    "Rotation Adjustment: ${if (cp.isRotationAdjustmentOff) "OFF" else "ON"}"
        }

        btnNext.setOnClickListener { next() }
        btnPrevious.setOnClickListener { previous() }

        // The fragment receives sensor callbacks until onDestroy stops listening.
        mAzimuthOrientation = AzimuthOrientation(requireActivity())
        mAzimuthOrientation.makeMediumSensitive()
        mAzimuthOrientation.startListening(this)
    }

    private fun setupSilhouette() {
        ivSilhouette.visibility = View.VISIBLE
        // With 3 shots, index 0 hides Previous, and index 2 labels the next button "DONE".
        btnPrevious.visibility = if (currentPhotoIndex == 0) View.INVISIBLE else View.VISIBLE
        btnNext.text = if (currentPhotoIndex >= overallExPhotos.size - 1) "DONE" else "NEXT"
        // The title is collapsed to zero and then animated back to full size over 250 ms, so each
        // shot change is visible.
        tvPhotoTitle.alpha = 0f
        tvPhotoTitle.scaleX = 0f
        tvPhotoTitle.scaleY = 0f
        // For index 0 of 5 shots this yields a second line reading "1/5".
        val piStr = "\n${currentPhotoIndex + 1}/${overallExPhotos.size}"
        tvPhotoTitle.text =
                "${Resources.getOverallExTitle(currId, automotivePack.isRightHandDrive)}$piStr"
        tvPhotoTitle.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250).start()
        val isHigh = "high".equals(mPref.currentVerticalSettings.overallExPhotosType, true)
        val c = requireContext()
        val silhouette = automotivePack.carKindPack!!.getOverallExteriorSilhouette(automotivePack.isRightHandDrive, currId)
        Glide.with(c).load(silhouette).into(ivSilhouette)
    }

    override fun startCapturing() {
        super.startCapturing()
        mWaitingDialog?.show(childFragmentManager)

        // The timer is removed in the save callback. If that callback has not run after 7000 ms,
        // mFailedSavingImageRunnable dismisses the dialog and stops the capture.
        mMainHandler.postDelayed(mFailedSavingImageRunnable, 7000L)
    }

    override fun onCaptureStarted() {
        super.onCaptureStarted()
        AnimationUtils.slideOutTop(tvRotationAdjustment)
        AnimationUtils.slideOutTop(tvCameraHeightHit)
        AnimationUtils.slideOutBottom(vBottomButtons)
        AnimationUtils.slideOutBottom(tvPhotoTitle)
    }

    override fun onCaptureStopped() {
        super.onCaptureStopped()
        AnimationUtils.slideInAll(tvRotationAdjustment)
        AnimationUtils.slideInAll(tvCameraHeightHit)
        AnimationUtils.slideInAll(vBottomButtons)
        AnimationUtils.slideInAll(tvPhotoTitle)
    }

    override fun onCapturedImageSaved(filename: String, frameNumber: Int, isSucceed: Boolean) {
        super.onCapturedImageSaved(filename, frameNumber, isSucceed)
        activity?.runOnUiThread {
            // The id is captured before the async task, so the result is stored on the shot that
            // was current at save time, even if the index changes meanwhile.
            val id = currId
            // A failed save passes an empty filename. The task then finds no file and returns
            // null, which leads to the error toast.
            TaskRunner().executeAsync(RotateCropTask(if (isSucceed) filename else "", id), object : Callback<String?> {
                override fun onComplete(result: String?) {
                    // Removed before the isAdded check, so the timer never fires after the
                    // fragment has been detached.
                    mMainHandler.removeCallbacks(mFailedSavingImageRunnable)
                    if (!isAdded) return
                    mWaitingDialog?.dismiss(childFragmentManager)

                    stopCapture()

                    if (!result.isNullOrEmpty()) {
                        // The path is matched by id rather than by index, for the reason given
                        // above.
                        overallExPhotos.firstOrNull { it.id == id }?.file = result
                        showImage(result)
                    } else {
                        Toast.makeText(requireContext(), "Error in saving Image.\nPlease try again.", Toast.LENGTH_SHORT).show()
                    }

                    // Re-enables capture by volume key.
                    mCaptureStatus = 1
                }
            })
        }
    }

    val mFailedSavingImageRunnable: Runnable = Runnable {
        mWaitingDialog?.dismiss(childFragmentManager)
        stopCapture()

        Toast.makeText(requireContext(), "Failed to process image!", Toast.LENGTH_SHORT).show()
    }

    /**
     * A null or empty filename only resets the capture button, so shots without a photo show no
     * dialog.
     */
    fun showImage(filename: String?) {
        mbtnCapture.reform(requireContext(), false)
        if (!filename.isNullOrEmpty()) {
            OverallExteriorImageDialog(filename, currentPhotoIndex, overallExPhotos.size).apply {
                nextClickListener = View.OnClickListener {
                    this@OverallExteriorPhotographyFrag.next()
                }
                prevClickListener = View.OnClickListener { this@OverallExteriorPhotographyFrag.previous() }
                retakeClickListener = View.OnClickListener {
                    val id = currId
                    // Retake deletes the saved file and clears the stored path, so next and
                    // previous no longer preview it.
                    File(filename).delete()
                    overallExPhotos.firstOrNull { it.id == id }?.file = null
                }
                show(this@OverallExteriorPhotographyFrag.childFragmentManager)
            }
        }
    }

    private fun next() {
        // The index may briefly equal the size here. Only the in-range branch reads currId.
        currentPhotoIndex++
        if (currentPhotoIndex < overallExPhotos.size) {
            // Re-opens the preview if this shot already has a photo.
            showImage(overallExPhotos.firstOrNull { it.id == currId }?.file)
            setupSilhouette()
        } else {
            // If the activity does not accept the list, the shoot restarts at the first shot.
            if (!(activity as CaptureAutomotiveOverallActivity).done(overallExPhotos)) {
                currentPhotoIndex = 0
                setupSilhouette()
            }
        }
    }

    private fun previous() {
        // Clamped at 0, so pressing Previous on the first shot just redisplays it.
        currentPhotoIndex = (currentPhotoIndex - 1).coerceAtLeast(0)
        showImage(overallExPhotos.firstOrNull { it.id == currId }?.file)
        setupSilhouette()
    }

    override fun onFullZRotation(
        startPosition: DevicePosition,
        endPosition: DevicePosition
    ) {

    }

    override fun onPositionChange(position: DevicePosition) {
        // Stores the latest device position in the camera params; RotateCropTask later reads the
        // pitch from cp.frameAngleList.
        cp.currentAngle = position
        guidLineViewLayout.updateHorizontalAngle(position.pitch.accurateDegree)
    }

    override fun onStartRecording(startPosition: DevicePosition) {

    }

    override fun onZRotation(
        newPosition: DevicePosition,
        prevPosition: DevicePosition,
        elapsedPosition: DevicePosition,
        direction: AzimuthOrientation.Direction
    ) {

    }

    override fun onDestroy() {
        // Stops the sensor listener started in onViewCreated.
        mAzimuthOrientation.stopListening()
        super.onDestroy()
    }

    /**
     * Runs through TaskRunner.executeAsync with the saved file. It writes a rotated and cropped
     * copy named "<id>.jpg" and returns that path, or null when the source file does not exist.
     */
    inner class RotateCropTask(val filename: String, val id: String) : Callable<String?> {
        override fun call(): String? {
            var filepath: String? = null
            if (File(filename).exists()) {
                val orientation = getJpegOrientation(requireActivity(), cp)
                filepath = mSaveMgr.getFileFromInt("$id.jpg").absolutePath
                val outputAspectRatio = cp.outputAspectRatio.toFloat()
                val angle = cp.frameAngleList
                val startPitch = angle[0]?.pitch
                // The pitch of the first recorded frame is rounded to whole degrees; when there is
                // no pitch, no rotation is applied.
                val rotationAngle = if (startPitch == null) 0 else startPitch.round().toInt()

                mIP.rotateAdjust_(filename, filepath, rotationAngle, orientation, modelRez, outputAspectRatio)
            } else {
                Log.e("not-exists-source", filename + "::" + id)
            }
            // Null only when the source file was missing. The caller treats both null and empty as
            // a failure.
            return filepath
        }
    }

}
