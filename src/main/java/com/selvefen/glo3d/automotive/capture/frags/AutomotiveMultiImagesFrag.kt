/*
 * Runs a guided multi-photo capture around a car, one JPEG per slot in a list of OEPack entries.
 * The list is built from the frame-rate setting and the drive side. Each capture goes through the
 * base photography fragment and is renamed into a per-slot temp file, after which the slot index
 * advances. After the last slot, or after retaking a single slot, a background task crop-rotates
 * the captured files and opens a preview dialog. That dialog's done, retake and retake-all buttons
 * feed back into the same state: currentPhotoIndex, isRetakeRequest and mCaptureStatus. Azimuth
 * sensor updates only refresh cp.currentAngle, and the angle recorded with each frame is kept per
 * slot for the final hand-off.
 */
package com.selvefen.glo3d.automotive.capture.frags

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.capture.CaptureAutomotiveSpinActivity
import com.selvefen.glo3d.automotive.capture.dialogs.PreviewMultiImageDialog
import com.selvefen.glo3d.automotive.capture.sensor.Angle
import com.selvefen.glo3d.automotive.capture.sensor.AzimuthOrientation
import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.automotive.capture.view.AutomotiveUpView
import com.selvefen.glo3d.automotive.common.Resources
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.pack.CarKindPack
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
import kotlin.math.max

/**
 * aspectRatio (default 3/2 = 1.5) is used twice: as the camera output ratio and as the crop ratio
 * in PrepareFrameTask.
 */
class AutomotiveMultiImagesFrag(val aspectRatio: Double = 3.0 / 2.0) : BasePhotographyFrag(), AzimuthOrientation.Listener, IVolumeButtonListener {

    /**
     * Restores the lens chosen last time; onCameraLensChanged writes the choice back to the same
     * setting.
     */
    override fun getInitialCameraLens(): String = mPref.currentVerticalSettings.ex360CameraType

    override fun initUiAndCameraParams(prefMgr: PrefManager) {
        // Single-shot JPEG mode: continuous capture and semi-auto control are off, so each press
        // yields one picture.
        mCaptureTask = Runnable { takePicture() }

        ui.supportSemiAutoControl = false
        ui.supportChangeCamera = true
        ui.supportBrightness = true

        cp.isSemiAutoControl = false
        cp.isContinuousCaptureMode = false
        cp.isAutoFocus = true
        cp.isRestartable = true
        cp.imageFormat = ImageFormat.JPEG
        cp.outputAspectRatio = aspectRatio

        mPhotographyListener = object : PhotographyListener {
            override fun onImageSaved(filepath: String, frameNumber: Int, isSucceed: Boolean) {

            }

            override fun onCameraOpened(cameraDevice: CameraDevice, count: Int) {

            }

            override fun onCameraConfigChange(isSemiAutoControl: Boolean, aet: Long, iso: Int, exposureCompensation: Int) {

            }

            override fun onDeviceOrientationChanged(rotation: Int) {

            }

            override fun onCameraLensChanged(camera: CameraHelper.CameraInfo) {
                // Guide lines switch to the ultra-wide layout only for a UWIDE lens. The settings
                // object is assigned back to mPref so the new lens title goes through its setter.
                guidLineViewLayout.setupMultiImage(camera.cameraType == CameraHelper.CameraType.UWIDE)
                val cps = mPref.currentVerticalSettings
                cps.ex360CameraType = camera.cameraType.title
                mPref.currentVerticalSettings = cps
            }
        }
    }

    /**
     * Looks up the slot whose order equals currentPhotoIndex. first throws if no slot has that
     * order, so the list from Resources needs an entry for every index in use.
     */
    private val currOE: OEPack
        get() = overallExPhotos.first { currentPhotoIndex == it.order }

    private val overallExPhotos = ArrayList<OEPack>()
    private var modelRez = 4665600
    /**
     * Camera position at capture time, keyed by each slot's outputOrder and passed to the activity
     * in done().
     */
    private val mFrameAngleList = HashMap<Int, DevicePosition>()

    private lateinit var mSaveMgr: SaveManager
    private lateinit var mIP: ImageProcessing
    private lateinit var tvStartPositionHint: View

    private lateinit var automotivePack: AutomotivePack
    private lateinit var mAzimuthOrientation: AzimuthOrientation

    private lateinit var userPos: AutomotiveUpView
    private lateinit var tvPrevious: TextView
    private lateinit var tvSkip: TextView
    private lateinit var tvPhotoTitle: TextView
    private lateinit var tvRotationAdjustment: TextView
    private lateinit var ivVolumeOn: ImageView
    private lateinit var mLoadingView: LinearLayout
    private lateinit var tvLoadingMsg: TextView
    private var mPreviewMultiImageDialog: PreviewMultiImageDialog? = null
    private var currentPhotoIndex = 0
    /**
     * True while PrepareFrameTask runs; onVolumeButtonPressed refuses to capture meanwhile.
     */
    private var mIsPreviewProcessing = false
    private var mShutterSound: MediaActionSound? = null
    private val TAG = "auto_manual_frag"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val json = it.getString("automotivePack")
            // The !! throws if the "automotivePack" argument is missing; newInstance always puts
            // it in the bundle.
            automotivePack = JsonUtil.getPack(json!!, AutomotivePack::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.frag_automotive_multi_images, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ivSilhouette.visibility = View.VISIBLE

        mSaveMgr = SaveManager(requireContext())

        mIP = ImageProcessing(requireActivity())
        // The "mi_ra" preference holds whether rotation adjustment is off; the toggle below flips
        // it and mirrors it into cp.
        cp.isRotationAdjustmentOff = mPref.getBoolValue("mi_ra")

        val rez = mPref.generalUserSettings.modelSize
        // Case-insensitive: "2k" gives 4665600, "4k" gives 1920*1080*4 = 8294400, and anything
        // else, null included, gives 640*480*3 = 921600.
        modelRez = if ("2k".equals(rez, ignoreCase = true))
            4665600
        else if ("4k".equals(rez, ignoreCase = true))
            1920 * 1080 * 4
        else
            640 * 480 * 3

        mLoadingView = root.findViewById(R.id.loading_view)
        tvLoadingMsg = root.findViewById(R.id.tv_loading)
        mLoadingView.visibility = View.GONE
        tvStartPositionHint = root.findViewById(R.id.tv_start_position_hint)

        userPos = root.findViewById(R.id.user_pos)
        userPos.userCircleRadius = 5f
        userPos.drawVision = true
        // Segment count uses the same frame-rate setting that sizes overallExPhotos, so the ring
        // segments line up with the slots.
        userPos.segmentCount = mPref.currentVerticalSettings.multiImagesFrameRate
        userPos.setCarFace(automotivePack.isRightHandDrive)
        val carKind = automotivePack.carKindPack
        userPos.setTopViewIcon(carKind?.topViewFullPath)

        tvPrevious = root.findViewById(R.id.btn_previous)
        tvSkip = root.findViewById(R.id.btn_skip)
        tvPrevious.setOnClickListener { previous() }
        tvPhotoTitle = root.findViewById(R.id.tv_photo_title)
        tvSelectedCarType.visibility = View.GONE

        tvRotationAdjustment = root.findViewById(R.id.tv_rotation_adjustment)
        tvRotationAdjustment.text = "Rotation Adjustment: ${(if(cp.isRotationAdjustmentOff) "OFF" else "ON")}"
        tvRotationAdjustment.setOnClickListener {
            val rot = !mPref.getBoolValue("mi_ra")
            mPref.setValue("mi_ra", rot)
            cp.isRotationAdjustmentOff = rot
            tvRotationAdjustment.text = "Rotation Adjustment: ${(if(cp.isRotationAdjustmentOff) "OFF" else "ON")}"
        }

        // The list must be filled before updateUIElements, which divides 360 by its size. With an
        // empty list the angle would be 360/0 * 0, which is NaN, and the title would read "1/0".
        overallExPhotos.addAll(Resources.getMultiImagesList(mPref.currentVerticalSettings.multiImagesFrameRate, automotivePack.isRightHandDrive))
        // Starts with the ultra-wide guide layout; onCameraLensChanged replaces it when the lens
        // changes.
        guidLineViewLayout.setupMultiImage(true)

        mAzimuthOrientation = AzimuthOrientation.getInstance(requireActivity())
        mAzimuthOrientation.makeMediumSensitive()

        updateUIElements()
        mAzimuthOrientation.startRecording(0)

        // Both capture buttons go through onVolumeButtonPressed, so the same readiness guard
        // applies to touch and to volume keys.
        mbtnCapture.setOnClickListener {
            onVolumeButtonPressed(0)
        }

        vCaptureButton.setOnClickListener {
            onVolumeButtonPressed(0)
        }

        if (mPref.generalUserSettings.isMultiImageSkipEnable) {
            tvSkip.visibility = View.VISIBLE
            tvSkip.setOnClickListener {
                // Skipping clears isCaptured, which keeps this slot out of the crop pass and out
                // of the "any captured" count.
                currOE.isCaptured = false
                next()
            }
        } else {
            tvSkip.visibility = View.INVISIBLE
        }

        ivVolumeOn = root.findViewById(R.id.iv_volume)
        ivVolumeOn.setOnClickListener {
            // Flips the stored flag. The icon is picked from the old value negated, which is the
            // new state. The same flag also gates vibration and the shutter sound.
            val isVolumeOn = mPref.getBoolValue("volume_on_mi")
            mPref.setValue("volume_on_mi", !isVolumeOn)
            ivVolumeOn.setImageResource(if (!isVolumeOn)
                R.drawable.ic_volume_on_white_24dp
            else
                R.drawable.ic_volume_off_white_24dp
            )
        }
        val isVolumeOn = mPref.getBoolValue("volume_on_mi")
        ivVolumeOn.setImageResource(if (isVolumeOn)
            R.drawable.ic_volume_on_white_24dp
        else
            R.drawable.ic_volume_off_white_24dp)


    }

    override fun onVolumeButtonPressed(keyCode: Int) {
        // mCaptureStatus is set back to 1 after each save, whether it succeeded or failed, so a
        // press counts only when the previous capture has finished and no preview is being
        // prepared.
        if (mCaptureStatus == 1 && !mIsPreviewProcessing)
            capture()
    }

    private fun updateUIElements() {
        tvStartPositionHint.visibility = if (currentPhotoIndex == 0) View.VISIBLE else View.GONE
        automotivePack.carKindPack!!.id
        tvPhotoTitle.text = "${currentPhotoIndex + 1}/${overallExPhotos.size}"
        // Rotates the car icon by an even share per slot; with 8 slots, index 3 gives 360/8*3 =
        // 135 degrees.
        userPos.setCarAngle(Angle(360f / overallExPhotos.size * currentPhotoIndex), false)
        tvPrevious.visibility = if (currentPhotoIndex > 0) View.VISIBLE else View.INVISIBLE
        // Loads the silhouette matching this slot out of the total count, so each step shows its
        // own outline.
        Glide.with(requireContext()).load(automotivePack.carKindPack!!.getMultiImageExteriorSilhouette(overallExPhotos.size, currentPhotoIndex)).into(ivSilhouette)
    }

    override fun onCaptureStarted() {
        super.onCaptureStarted()
        // Controls are hidden for the duration of the capture; onCaptureStopped slides them back
        // in.
        mLoadingView.visibility = View.VISIBLE
        tvLoadingMsg.text = "Capturing Image..."
        AnimationUtils.slideOutTop(tvRotationAdjustment)
        AnimationUtils.slideOutTop(ivVolumeOn)
        AnimationUtils.slideOutBottom(tvPrevious)
        AnimationUtils.slideOutBottom(vCaptureButton)
        AnimationUtils.slideOutBottom(tvSkip)
        val isVolumeOn = mPref.getBoolValue("volume_on_mi")
        if (isVolumeOn) {
            // Any failure here, such as a missing vibrator service, is swallowed so feedback can
            // never abort the capture. Devices before API 26 use the older duration-only vibrate
            // call.
            try {
                val v = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    v.vibrate(100)
                }
                // The shutter sound player is created once, reused for later captures, and
                // released in onDestroy.
                val mCam = mShutterSound ?: MediaActionSound().also { mShutterSound = it }
                mCam.play(MediaActionSound.SHUTTER_CLICK)
            } catch (e: Exception) {
            }
        }
    }


    override fun onCaptureStopped() {
        super.onCaptureStopped()
        AnimationUtils.slideInAll(tvRotationAdjustment)
        AnimationUtils.slideInAll(tvPrevious)
        AnimationUtils.slideInAll(ivVolumeOn)
        AnimationUtils.slideInAll(vCaptureButton)
        AnimationUtils.slideInAll(tvSkip)
        mLoadingView.visibility = View.GONE
    }

    override fun onCapturedImageSaved(filename: String, frameNumber: Int, isSucceed: Boolean) {
        super.onCapturedImageSaved(filename, frameNumber, isSucceed)
        // On a failed save the index is left unchanged, so the next press retries the same slot.
        if (!isSucceed) {
            activity?.runOnUiThread {
                stopCapture()
                mCaptureStatus = 1
            }
            return
        }
        currOE.let { oe ->
            mFrameAngleList[oe.outputOrder] = cp.frameAngleList[0]!!
            oe.isCaptured = true
            // The temp name depends only on the slot order, so retaking a slot writes to the same
            // name again.
            oe.file = "tmp_mi_${oe.order}" + ".jpg"
            val targetFile = mSaveMgr.getFileFromInt(oe.file)
            File(filename).renameTo(targetFile)

            // stopCapture and next are posted to the UI thread. Status returns to 1 only after the
            // index has moved, so the next press targets the new slot.
            activity?.runOnUiThread {
                stopCapture()
                next()
                mCaptureStatus = 1
            }
        }
    }

    private fun next() {
        // With 8 slots, index 6 advances to 7, while index 7 (7+1 == 8) opens the preview. In
        // retake mode every capture goes straight back to the preview.
        if (!isRetakeRequest && currentPhotoIndex + 1 != overallExPhotos.size) {
            currentPhotoIndex += 1
            updateUIElements()
        } else {
            showPreview()
        }
    }

    private fun previous() {
        // Clamped so repeated presses stay on the first slot; the button itself is hidden at index
        // 0.
        currentPhotoIndex--
        currentPhotoIndex = max(currentPhotoIndex, 0)
        updateUIElements()
    }

    /**
     * Stays true after a single-slot retake until retakeAll clears it. While it is set, next()
     * returns to the preview and PrepareFrameTask processes only the current slot.
     */
    private var isRetakeRequest = false
    private fun retake() {
        isRetakeRequest = true
        // Only a slot that was captured has a file to delete. The index was already set by the
        // dialog's retake listener.
        currOE.let { oe ->
            if (oe.isCaptured) {
                val fileToDelete = mSaveMgr.getFileFromInt(oe.file)
                fileToDelete.delete()
                oe.file = null
            }
        }
        updateUIElements()
    }

    private fun retakeAll() {
        // Returns to sequential mode from slot 0 and deletes every captured temp file.
        isRetakeRequest = false
        currentPhotoIndex = 0
        overallExPhotos.filter { it.isCaptured }.forEach {
            val fileToDelete = mSaveMgr.getFileFromInt(it.file)
            fileToDelete.delete()
            it.file = null
        }
        updateUIElements()
    }

    override fun onStartRecording(startPosition: DevicePosition) {

    }

    override fun onPositionChange(position: DevicePosition) {

    }

    override fun onZRotation(newPosition: DevicePosition, prevPosition: DevicePosition, elapsedPosition: DevicePosition, direction: AzimuthOrientation.Direction) {
        // The elapsed rotation since recording started becomes the camera's current angle, which
        // is later stored with each frame.
        cp.currentAngle = elapsedPosition
    }

    override fun onFullZRotation(startPosition: DevicePosition, endPosition: DevicePosition) {

    }

    private fun showPreview() {
        // Set before the async work starts so capture presses are blocked right away.
        mIsPreviewProcessing = true
        mLoadingView.visibility = View.VISIBLE
        tvLoadingMsg.text = "Processing Images..."
        TaskRunner().executeAsync(PrepareFrameTask(), object : Callback<Boolean> {
            override fun onComplete(result: Boolean?) {
                mIsPreviewProcessing = false
                // False means no slot was captured, so the preview is skipped and the result goes
                // straight to done().
                if (result == false) {
                    done()
                    return
                }
                mLoadingView.visibility = View.GONE
                // The dialog opens on the retaken slot during a retake, otherwise on the first
                // slot.
                mPreviewMultiImageDialog = PreviewMultiImageDialog(overallExPhotos, if (isRetakeRequest) currentPhotoIndex else 0)
                mPreviewMultiImageDialog?.doneClickListener = View.OnClickListener {
                    done()
                }
                mPreviewMultiImageDialog?.retakeClickListener = View.OnClickListener {
                    // The retake button's tag carries the slot index as text, and it becomes the
                    // current index before retake() runs.
                    currentPhotoIndex = Integer.valueOf(it.tag.toString())
                    retake()
                }
                mPreviewMultiImageDialog?.retakeAllClickListener = View.OnClickListener {
                    retakeAll()
                }
                mPreviewMultiImageDialog?.show(childFragmentManager)
            }
        })
    }

    /**
     * Crops and rotates captured files in place to aspectRatio, using the current JPEG
     * orientation. In retake mode only the current slot is processed, since the others went
     * through an earlier pass. It returns whether at least one slot is captured.
     */
    inner class PrepareFrameTask : Callable<Boolean> {
        override fun call(): Boolean {
            val oriStr = getJpegOrientation(requireActivity(), cp)

            val ip = ImageProcessing(requireActivity())

            if (isRetakeRequest) {
                val oe = currOE
                if (oe.isCaptured) {
                    val file = mSaveMgr.getFileFromInt(oe.file)
                    ip.cropRotate_(file.absolutePath, file.absolutePath, oriStr, 0, aspectRatio.toFloat())
                }
            } else {
                overallExPhotos.filter { it.isCaptured }.forEach {
                    val oe = it
                    val file = mSaveMgr.getFileFromInt(oe.file)
                    ip.cropRotate_(file.absolutePath, file.absolutePath, oriStr, 0, aspectRatio.toFloat())
                }
            }
            return overallExPhotos.count { it.isCaptured } > 0
        }
    }

    /**
     * The cast throws if the fragment is hosted by any other activity.
     */
    fun done() {
        (activity as CaptureAutomotiveSpinActivity).donePhotography(
            cp.camera,
            mFrameAngleList,
            getJpegOrientation(requireActivity(), cp),
            overallExPhotos,
            true)
    }

    override fun onStart() {
        super.onStart()
        // Sensor callbacks arrive only between onStart and onStop; recording itself began in
        // onViewCreated.
        mAzimuthOrientation.startListening(this)
    }

    override fun onStop() {
        super.onStop()
        mAzimuthOrientation.stopListening()
    }

    override fun onDestroy() {
        // Recording and listening both stop before the shutter player is released and the base
        // class tears down.
        mAzimuthOrientation.stopRecording()
        mAzimuthOrientation.stopListening()
        mShutterSound?.release()
        mShutterSound = null
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun newInstance(automotivePack: AutomotivePack, prefMgr: PrefManager, aspectRatio: Double): AutomotiveMultiImagesFrag {
            val bundle = Bundle()
            bundle.putString("automotivePack", JsonUtil.toJson(automotivePack))
            val frag = AutomotiveMultiImagesFrag(aspectRatio)
            frag.arguments = bundle
            frag.initUiAndCameraParams(prefMgr)
            return frag
        }
    }
}
