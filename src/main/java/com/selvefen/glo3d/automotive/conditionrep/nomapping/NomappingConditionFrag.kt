/*
 * Photographs one condition at a time for the hosting NoMappingConditionActivity, which owns the
 * list of conditions and the current position. Starting a capture shows a waiting dialog and arms
 * a 7-second timeout. When the base class reports the saved JPEG, RotateCropTask rotates and crops
 * it on a background thread into the current condition's file path, and the preview dialog then
 * shows that file. The navigation buttons and the preview dialog's buttons move through the
 * activity's conditions, and reinitUI refreshes the labels, the count and the preview after each
 * move.
 */
package com.selvefen.glo3d.automotive.conditionrep.nomapping

import android.graphics.ImageFormat
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.hotspotrep.WaitingFragDialog
import com.selvefen.glo3d.datapack.GalleryPack
import com.selvefen.glo3d.photography.BasePhotographyFrag
import com.selvefen.glo3d.photography.ImageSaverListener
import com.selvefen.glo3d.photography.getJpegOrientation
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.ImageProcessing
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner

import java.io.File
import java.util.concurrent.Callable

class NomappingConditionFrag(val aspectRatio: Double) : BasePhotographyFrag(), ImageSaverListener {
    private val TAG = "no_mapping_frag"
    private lateinit var mSaveMgr: SaveManager
    var mImageListDialog: ConImageListDialog? = null
    private lateinit var mIP: ImageProcessing
    private var mWaitingDialog: WaitingFragDialog? = null
    private lateinit var tvNextSkip: TextView
    private lateinit var tvPrevious: TextView
    private lateinit var tvShowAll: TextView
    private lateinit var vBottomButtons: LinearLayout

    /**
     * Creating the fragment without arguments sets the output aspect ratio to 1.5.
     */
    constructor() : this(1.5)

    companion object {
        @JvmStatic
        fun newInstance(prefMgr: PrefManager, aspectRatio: Double): NomappingConditionFrag {
            val fragment = NomappingConditionFrag(aspectRatio)
            fragment.initUiAndCameraParams(prefMgr)
            return fragment
        }
    }

    override fun initUiAndCameraParams(prefMgr: PrefManager) {
        // Each capture trigger takes one picture, because continuous capture is switched off
        // below.
        mCaptureTask = Runnable { takePicture() }
        with(ui) {
            supportSemiAutoControl = false
            supportChangeCamera = true
            supportBrightness = true
        }
        with(cp) {
            isSemiAutoControl = false
            isContinuousCaptureMode = false
            isAutoFocus = true
            imageFormat = ImageFormat.JPEG
            outputAspectRatio = aspectRatio
            // Registers this fragment so that onCapturedImageSaved receives each saved file.
            imageSaverListener = this@NomappingConditionFrag
            isHDROn = false
        }

    }

    override fun getInitialCameraLens(): String = CameraHelper.CameraType.TELE.title

    /**
     * The cast throws if the fragment is detached or hosted by any other activity, so every
     * handler that calls this assumes attachment.
     */
    private fun parentAct() = activity as NoMappingConditionActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_no_mapping_condition, container, false)
        root = view
        return root
    }

    /**
     * Posted 7000 ms after a capture starts and removed when the crop task completes. If it fires
     * first, it closes the waiting dialog, stops capture and reports failure.
     */
    private val mFailedSavingImageRunnable = Runnable {
        mWaitingDialog?.dismiss(childFragmentManager)
        stopCapture()
        Toast.makeText(requireContext(), "Failed to process image!", Toast.LENGTH_SHORT).show()
    }

    private var mPreviewDialog: NoMappingConPreviewDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSaveMgr = SaveManager(requireContext())
        mIP = ImageProcessing(requireActivity())
        mWaitingDialog = WaitingFragDialog()

        vBottomButtons = view.findViewById(R.id.ll_bottom_buttons)
        tvNextSkip = view.findViewById(R.id.btn_skip_next)
        // On the last condition the label reads DONE, and a click finishes through done() instead
        // of advancing.
        tvNextSkip.setOnClickListener {
            if (parentAct().hasNext()) {
                parentAct().nextCon()
                reinitUI(true)
            } else {
                parentAct().done()
            }
        }

        tvShowAll = view.findViewById(R.id.btn_show_all)
        tvShowAll.setOnClickListener {
            mImageListDialog = ConImageListDialog(parentAct())
            mImageListDialog?.listener = object : ConImageListDialog.ConDeleteListener {
                // Refreshes labels without reopening the preview, and closes the list once the
                // last condition has been deleted.
                override fun onItemDelete(position: Int, pack: GalleryPack) {
                    parentAct().delete(position)
                    reinitUI(false)

                    if (parentAct().conditions().size == 0) {
                        mImageListDialog?.dismiss(childFragmentManager)
                    }
                }
            }
            mImageListDialog?.show(childFragmentManager)
        }

        tvPrevious = view.findViewById(R.id.btn_previous)
        tvPrevious.setOnClickListener {
            if (parentAct().hasPrev()) {
                parentAct().prevCon()
                reinitUI(true)
            }
        }

        ivSilhouette.visibility = View.INVISIBLE
        guidLineViewLayout.setupNormal(false)
        reinitUI(showImage = true)
    }

    private fun reinitUI(showImage: Boolean) {
        // Puts the brightness slider back to 50 for each condition.
        vsbBrightness.progress = 50

        tvPrevious.visibility = if (parentAct().hasPrev()) View.VISIBLE else View.INVISIBLE
        tvNextSkip.text = if (parentAct().hasNext()) "NEXT" else "DONE"

        // For example, three conditions show "Show All (3)", and zero conditions hide the button.
        tvShowAll.text = "Show All (${parentAct().conditions().size})"
        tvShowAll.visibility = if (parentAct().conditions().size > 0) View.VISIBLE else View.INVISIBLE

        if (showImage) showConImage()
    }

    private fun showConImage() {
        val filename = parentAct().getCurrentConFilePath()
        val name = parentAct().getCurrentCon().textContent
        // A preview appears only when the current condition already has a photo; otherwise the
        // live camera stays in use for taking one.
        if (File(filename).exists()) {
            mPreviewDialog = NoMappingConPreviewDialog(filename, name)
            mPreviewDialog?.prevClickListener = View.OnClickListener {
                tvPrevious.performClick()
            }
            mPreviewDialog?.retakeClickListener = View.OnClickListener {
                // Deleting the file means the next showConImage finds nothing, so the camera is
                // used again for this condition.
                File(filename).delete()
            }
            mPreviewDialog?.nextClickListener = View.OnClickListener {
                // Saves using the clicked view's tag, then advances exactly as the NEXT/DONE
                // button would.
                parentAct().save(it.tag.toString())
                tvNextSkip.performClick()
            }

            mPreviewDialog?.show(childFragmentManager)
        }
    }

    override fun startCapturing() {
        super.startCapturing()
        mWaitingDialog?.show(childFragmentManager)
        mMainHandler.postDelayed(mFailedSavingImageRunnable, 7000)
    }

    override fun onCaptureStarted() {
        super.onCaptureStarted()
        AnimationUtils.slideOutBottom(vBottomButtons)
    }

    override fun onCaptureStopped() {
        super.onCaptureStopped()
        AnimationUtils.slideInAll(vBottomButtons)
    }

    override fun onCapturedImageSaved(filepath: String, frameNumber: Int, isSucceed: Boolean) {
        super.onCapturedImageSaved(filepath, frameNumber, isSucceed)
        // Holds the destination file path of the current condition, not a numeric index.
        val index = parentAct().getCurrentConFilePath()
        var sourcePath = ""
        // When saving fails, the empty source path makes RotateCropTask find no file and return
        // null, which leads to the error toast.
        if (isSucceed) sourcePath = filepath
        TaskRunner().executeAsync(RotateCropTask(sourcePath, index), object : Callback<String?> {
            override fun onComplete(result: String?) {
                // Cancels the timeout before the isAdded check, so it cannot fire after the
                // fragment is detached.
                mMainHandler.removeCallbacks(mFailedSavingImageRunnable)
                if (!isAdded) return
                mWaitingDialog?.dismiss(childFragmentManager)
                stopCapture()

                if (result != null && result.isNotEmpty()) {
                    showConImage()
                } else {
                    Toast.makeText(requireContext(), "Error in saving Image.\nPlease try again.", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    inner class RotateCropTask(
        val source: String,
        val destination: String
    ) : Callable<String?> {
        /**
         * Runs on TaskRunner's background thread and returns the destination path, or null when
         * the source file is missing.
         */
        override fun call(): String? {
            val folder = File(source)
            var success: String? = null
            if (folder.exists()) {
                // Gets the rotation from the current device orientation and camera parameters, so
                // the saved image is turned upright.
                val outDegree = getJpegOrientation(requireActivity(), cp)
                val aspectRatioIgnoredInProcessing = cp.outputAspectRatio.toFloat()
                // Writes the processed image straight to the condition's file path, replacing any
                // earlier photo there.
                mIP.cropRotate_(
                    source,
                    destination,
                    outDegree,
                    1638400,
                    aspectRatioIgnoredInProcessing
                )
                // Reports success whenever the source existed; cropRotate_ returns nothing here
                // for this method to check.
                success = destination
            } else {
                Log.e("not-exists-source", "$source:::$destination")
            }
            return success
        }
    }
}
