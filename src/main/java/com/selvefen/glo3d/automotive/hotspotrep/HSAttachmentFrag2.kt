/*
 * Drives a camera screen that steps through the hotspots held by the host HSAttachmentActivity and
 * captures one photo for each. Setup happens in initUiAndCameraParams, which newInstance runs
 * right after construction. The first camera open calls onHSChanged, which refreshes the labels
 * and switches lens or aspect ratio when the hotspot needs it. A capture posts a 5 second timeout
 * and shows a waiting dialog. The saved frame is then rotated and cropped on a TaskRunner into the
 * hotspot's file, and the callback cancels the timeout and either advances or shows a preview.
 * State is shared through cp, mCaptureStatus and the activity's current-hotspot position.
 */
package com.selvefen.glo3d.automotive.hotspotrep

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.automotive.common.FullScreenImageDialog2
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.photography.BasePhotographyFrag
import com.selvefen.glo3d.photography.ImageSaverListener
import com.selvefen.glo3d.photography.PhotographyListener
import com.selvefen.glo3d.photography.getJpegOrientation
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.ImageProcessing
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import java.io.File
import java.util.concurrent.Callable
import kotlin.jvm.JvmStatic

/**
 * aspectRatio is the output ratio for ordinary hotspots. Master-interior hotspots override it with
 * 1.333 in onHSChanged.
 */
class HSAttachmentFrag2(val isRightHandDrive: Boolean, val aspectRatio: Double) : BasePhotographyFrag(), ImageSaverListener, IVolumeButtonListener {

    private val TAG = "auto_manual_frag"

    /**
     * The no-argument form falls back to right-hand drive and a 1.5 ratio.
     */
    constructor() : this(true, 1.5)

    private lateinit var mCamHlp: CameraHelper
    private var mSaveMgr: SaveManager? = null

    /**
     * Fills in the capture task, UI feature flags and camera parameters that the base class reads
     * later. Normally reached through newInstance before the fragment is attached.
     */
    override fun initUiAndCameraParams(prefMgr: PrefManager) {

        mCaptureTask = Runnable {
            takePicture()
        }
        ui.supportSemiAutoControl = false
        ui.supportChangeCamera = true
        ui.supportBrightness = true
        ui.supportTorch = true

        cp.isSemiAutoControl = false
        cp.isContinuousCaptureMode = false
        cp.isAutoFocus = true
        cp.imageFormat = ImageFormat.JPEG
        cp.outputAspectRatio = aspectRatio
        cp.imageSaverListener = this@HSAttachmentFrag2
        cp.isHDROn = false

        mPhotographyListener = object : PhotographyListener {
            // Only an open count of 0 or 1 refreshes the hotspot. Later reopens, triggered by
            // selectProperCameraAndAspectRatio or the HDR toggle through reOpenCamera, skip it, so
            // a hotspot refresh cannot reopen the camera again from this callback.
            override fun onCameraOpened(cameraDevice: CameraDevice, count: Int) {
                if (count <= 1) {
                    onHSChanged()
                }
            }

            override fun onImageSaved(filepath: String, frameNumber: Int, isSucceed: Boolean) {}
            override fun onCameraLensChanged(camera: CameraHelper.CameraInfo) {}
            override fun onDeviceOrientationChanged(rotation: Int) {}
            override fun onCameraConfigChange(isSemiAutoControl: Boolean, aet: Long, iso: Int, exposureCompensation: Int) {}
        }
    }

    override fun getInitialCameraLens(): String {
        return CameraHelper.CameraType.Standard.title
    }

    private fun parentAct(): HSAttachmentActivity {
        return activity as HSAttachmentActivity
    }

    private lateinit var tvAutoDetected: TextView
    private lateinit var switchPreview: Switch
    private lateinit var tvAlreadyCaptured: TextView
    private lateinit var tvHSTitle: TextView
    private lateinit var tvHSHint: TextView
    private lateinit var ivHSHint: ImageView
    private lateinit var tvNextSkip: TextView
    private lateinit var tvPrevious: TextView
    private lateinit var vBottomButtons: LinearLayout
    private lateinit var mIP: ImageProcessing

    /**
     * Pixel budget passed to cropRotate_ for non-interior hotspots. It is overwritten in
     * onViewCreated from the user's model size setting.
     */
    private var modelRez = 4665600
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.frag_hotspot_attachment2, container, false)
        mSaveMgr = SaveManager(requireContext())
        mIP = ImageProcessing(requireActivity())
        mWaitingDialog = WaitingFragDialog ()
        val man = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        mCamHlp = CameraHelper(man)
        return root
    }

    private var mWaitingDialog: WaitingFragDialog? = null
    private var mPreviewDialog: FullScreenImageDialog? = null

    private lateinit var tvHDR: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A case-insensitive "2k" or "4k" keeps 4665600 pixels. Any other value gives 1280*720 =
        // 921600.
        modelRez = if("2k".equals(mPref.generalUserSettings.modelSize, true) or "4k".equals(mPref.generalUserSettings.modelSize, true) ){
            4665600
        }else{
            1280*720
        }
        tvSelectedCarType.visibility = View.GONE
        vBottomButtons = view.findViewById(R.id.ll_bottom_buttons)
        tvAutoDetected = view.findViewById(R.id.tv_auto_detected_item)
        switchPreview = view.findViewById(R.id.switch_preview)
        tvAlreadyCaptured = view.findViewById(R.id.tv_already_captured)
        tvHSTitle = view.findViewById(R.id.tv_hs_title)
        tvHSHint = view.findViewById(R.id.tv_hs_hint)

        ivHSHint = view.findViewById(R.id.iv_hs_hint)
        // Tapping the hint opens the current hotspot's guidance image full screen, with its text
        // and type.
        ivHSHint.setOnClickListener {
            val currentHotspot = parentAct().currentHotspot
            val imageUrl = StorageRef.getInstance().getImageUrl(currentHotspot.guidanceImageFullPath)
            FullScreenImageDialog2("", currentHotspot.textContent, currentHotspot.type, requireContext()).showFromUrl(imageUrl)
        }

        tvNextSkip = view.findViewById<TextView>(R.id.btn_skip_next).apply {
            // The screen refreshes only when nextHS returns true, so a false result leaves it
            // unchanged.
            setOnClickListener { if (parentAct().nextHS()) onHSChanged() }
        }

        tvPrevious = view.findViewById<TextView>(R.id.btn_previous).apply {
            setOnClickListener {
                // The result of prevHS is not checked, so the UI is refreshed even when there is
                // no previous hotspot.
                parentAct().prevHS()
                onHSChanged()
            }
        }

        ivSilhouette.visibility = View.INVISIBLE
        Glide.with(requireContext()).load(parentAct().interiorOutline).into(ivSilhouette)
        guidLineViewLayout.setupNormal(false)

        tvHDR = root.findViewById(R.id.tv_hdr)
        tvHDR.text = "HDR: " + if (cp.isHDROn) "ON" else "OFF"
        // Toggling HDR only updates cp. The camera must be reopened for the new setting to take
        // effect.
        tvHDR.setOnClickListener {
            if (!cp.isHDRSupport) {
                Toast.makeText(requireActivity(), "${cp.camera?.cameraType?.displayTitle} camera doesn't support HDR mode", Toast.LENGTH_SHORT).show()
            } else {
                cp.isHDROn = !cp.isHDROn
                tvHDR.text = "HDR: " + if (cp.isHDROn) "ON" else "OFF"
                reOpenCamera()
            }
        }

        // The preference stores the inverse ("preview off"), so the switch shows the negation of
        // the stored flag and writes the negation back.
        switchPreview.isChecked = !mPref.getBoolValue("hs_preview_off")
        switchPreview.setOnCheckedChangeListener { _, isChecked -> mPref.setValue("hs_preview_off", !isChecked) }
    }

    /**
     * Hardware volume keys capture only while mCaptureStatus is 1. The save callback sets it back
     * to 1 after each attempt.
     */
    override fun onVolumeButtonPressed(keyCode: Int) {
        if (mCaptureStatus == 1) {
            capture()
        }
    }

    /**
     * Refreshes every label from the given hotspot and the activity's navigation state. When the
     * guidance path is empty the icon is hidden, but the Glide load still runs and may fall back
     * to the grayscale logo.
     */
    private fun updateHSInfo(hs: HotspotPack) {
        ivHSHint.setVisibility(if (hs.guidanceImageFullPath.isEmpty()) View.GONE else View.VISIBLE)
        Glide.with(requireContext()).load(StorageRef.getInstance().getImageUrl(hs.guidanceImageFullPath)).error(R.drawable.logo_grayscale).into(ivHSHint).also {
            // The icon starts invisible at zero scale and grows to full size over 250 ms each time
            // the hotspot changes.
            ivHSHint.alpha = 0F
            ivHSHint.scaleX = 0F
            ivHSHint.scaleY = 0F
            ivHSHint.animate().alpha(1F).scaleX(1F).scaleY(1F).setDuration(250).start()
        }
        tvHSTitle.text = hs.textContent
        if ("hotspot" == hs.type) {
            tvHSTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_add_circle_black_24dp, 0, 0, 0)
        } else {
            tvHSTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }
        tvHSHint.text = parentAct().hsHint
        tvPrevious.visibility = if (parentAct().hasPrev()) View.VISIBLE else View.INVISIBLE
        // On the last hotspot the forward button reads DONE instead of NEXT/SKIP.
        tvNextSkip.text = if (parentAct().hasNext()) "NEXT/SKIP" else "DONE"
        if (hs.isAutoDetected) {
            AnimationUtils.blink(tvAutoDetected)
            tvAutoDetected.visibility = View.VISIBLE
        } else {
            tvAutoDetected.clearAnimation()
            tvAutoDetected.visibility = View.GONE
        }
        if (parentAct().isAlreadyCaptured) {
            AnimationUtils.blink(tvAlreadyCaptured)
            tvAlreadyCaptured.visibility = View.VISIBLE
        } else {
            tvAlreadyCaptured.clearAnimation()
            tvAlreadyCaptured.visibility = View.GONE
        }
    }

    /**
     * The brightness slider is reset to its midpoint of 50 for every hotspot. The UI is updated,
     * an existing capture is previewed, and then the camera and ratio are matched to the hotspot.
     */
    private fun onHSChanged() {
        vsbBrightness.progress = 50
        val curHS = parentAct().currentHotspot
        updateHSInfo(curHS)
        // Master-interior shots use a 1.333 ratio with the silhouette overlay shown. Every other
        // hotspot uses the constructor's ratio with the overlay hidden.
        val aspectRatio: Double = if (parentAct().isMasterInterior) {
            ivSilhouette.visibility = View.VISIBLE
            1.333
        } else {
            ivSilhouette.visibility = View.INVISIBLE
            this.aspectRatio
        }
        showHotspotImage()
        selectProperCameraAndAspectRatio(curHS.cameraType, aspectRatio)
    }

    /**
     * Runs only when a photo already exists at the current hotspot's path. It opens a preview
     * whose prev and next buttons navigate like the bottom buttons.
     */
    private fun showHotspotImage() {
        val currentHotspotFilePath = parentAct().currentHotspotFilePath
        if (File(currentHotspotFilePath).exists()) {
            mPreviewDialog = FullScreenImageDialog(currentHotspotFilePath)
                .apply {
                    prevClickListener = View.OnClickListener {
                        parentAct().prevHS()
                        onHSChanged()
                    }
                }
            mPreviewDialog?.retakeClickListener = View.OnClickListener {
                // Retake deletes the saved file, so the next capture writes a fresh one.
                File(currentHotspotFilePath).delete()
            }
            mPreviewDialog?.nextClickListener = View.OnClickListener {
                if (parentAct().nextHS()) {
                    onHSChanged()
                }
            }
            mPreviewDialog?.show(childFragmentManager)
        }
    }

    /**
     * Reopens the camera only when the lens or the ratio actually changes. The first check
     * compares the requested title directly. The second check compares the camera that
     * properCamera resolves, with null mapped to "wide". For example, if "tele" resolves to the
     * camera already open and the ratio matches, no reopen happens.
     */
    private fun selectProperCameraAndAspectRatio(camType: String?, aspectRatio: Double) {
        if (cp.camera?.cameraType?.title == camType && aspectRatio == cp.outputAspectRatio) {
            return
        }
        val camera = mCamHlp.properCamera(camType ?: "wide")
        if (camera.cameraType.title == cp.camera?.cameraType?.title && aspectRatio == cp.outputAspectRatio) {
            return
        }
        cp.camera = camera
        cp.outputAspectRatio = aspectRatio
        reOpenCamera()
    }

    /**
     * Posts mFailedSavingImageRunnable for 5000 ms. If the save callback has not removed it by
     * then, the capture is treated as failed.
     */
    override fun startCapturing() {
        super.startCapturing()
        mWaitingDialog?.show(childFragmentManager)
        mMainHandler.postDelayed(mFailedSavingImageRunnable, 5000)
    }

    override fun onCaptureStarted() {
        super.onCaptureStarted()
        AnimationUtils.slideOutBottom(vBottomButtons)
    }

    override fun onCaptureStopped() {
        super.onCaptureStopped()
        AnimationUtils.slideInAll(vBottomButtons)
    }

    /**
     * Timeout path: it clears the waiting dialog, stops capturing, warns the user and reopens the
     * camera to recover.
     */
    private val mFailedSavingImageRunnable = Runnable {
        mWaitingDialog?.dismiss(childFragmentManager)
        stopCapture()
        Toast.makeText(requireContext(), "Failed to process image!", Toast.LENGTH_SHORT).show()
        reOpenCamera()
    }

    /**
     * A failed save passes an empty source, so RotateCropTask returns null and the error toast is
     * shown. The timeout is removed before the isAdded check, so it is cancelled even when the
     * fragment has detached.
     */
    override fun onCapturedImageSaved(filepath: String, frameNumber: Int, isSucceed: Boolean) {
        super.onCapturedImageSaved(filepath, frameNumber, isSucceed)
        val detination = parentAct().currentHotspotFilePath
        TaskRunner().executeAsync(RotateCropTask(if(isSucceed)filepath else "", detination), object: Callback<String>{
            override fun onComplete(result: String?) {
                mMainHandler.removeCallbacks(mFailedSavingImageRunnable)
                if (!isAdded) return
                mWaitingDialog?.dismiss(childFragmentManager)
                stopCapture()
                mCaptureStatus = 1
                // With preview off the flow jumps straight to the next hotspot. With preview on it
                // shows the just-saved image instead.
                if (!result.isNullOrEmpty()) {
                    if (!switchPreview.isChecked) {
                        if (parentAct().nextHS()) {
                            onHSChanged()
                        }
                    } else {
                        showHotspotImage()
                    }
                } else {
                    Toast.makeText(requireContext(), "Error in saving Image.\nPlease try again.", Toast.LENGTH_SHORT).show()
                    mCaptureStatus = 1
                }
            }
        })
    }

    /**
     * Runs on the TaskRunner and reads cp, modelRez and the activity while doing so. It returns
     * the destination path when the source file exists, or null otherwise.
     */
    inner class RotateCropTask(val source: String, val destination: String): Callable<String> {
        override fun call(): String? {
            if(File(source).exists()) {
                val orientation = getJpegOrientation(requireActivity(), cp)
                val aspectRatio = cp.outputAspectRatio.toFloat()
                // Master-interior images get 3840*2160 = 8294400 pixels. All other images use
                // modelRez.
                val pixelResolution = if (parentAct().isMasterInterior) 3840*2160 else modelRez
                mIP.cropRotate_(source, destination, orientation, pixelResolution, aspectRatio)
                return destination
            }else{
                Log.e("not-exists-source",source+":::"+destination)
            }
            return null;
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(prefMgr: PrefManager, isRightHandDrive: Boolean, aspectRatio: Double): HSAttachmentFrag2 {
            return HSAttachmentFrag2(isRightHandDrive, aspectRatio).apply {
                initUiAndCameraParams(prefMgr)
            }
        }
    }
}
