/*
 * Shows a frame's photo in a CropView, proposes document corners on a background task, and on
 * confirm writes a perspective-corrected crop plus a filtered copy to files whose paths are
 * recorded on the frame. The frame arrives and leaves as JSON under the "frame" extra. Confirm
 * returns RESULT_OK, while retake and back return RESULT_CANCELED with the frame as it stands.
 * Both background tasks share one TaskRunner, the decoded bitmap and the bitmap-to-view ratio.
 * They exchange corners with the view through cvCrop.boundingRect, which detection fills and
 * saving reads.
 */
package com.renledor.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.renledor.data.BoundingRect
import com.renledor.data.Frame
import com.renledor.utils.DetectBox
import com.renledor.utils.Filter
import com.renledor.utils.Perspective2
import com.renledor.utils.Utils
import com.renledor.view.CropView

import java.io.File
import java.util.concurrent.Callable

import org.opencv.core.Point

class CropFrameActivity : BaseDocActivity() {

    companion object {
        /**
         * Serializes the frame into the "frame" extra, and the caller receives the result in its
         * onActivityResult under requestCode.
         */
        fun start(context: AppCompatActivity, frame: Frame, requestCode: Int) {
            val intent = Intent(context, CropFrameActivity::class.java)
            intent.putExtra("frame", JsonUtil.toJson(frame))
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * SavingTask updates this in place with the output paths, and it is sent back as JSON however
     * the screen closes.
     */
    lateinit var mFrame: Frame
    private lateinit var cvCrop: CropView
    /**
     * Stays null until a save finishes, so onDestroy recycles the decoded bitmap only after a
     * save.
     */
    private var mSavedBitmap: Bitmap? = null

    var mWaitingDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_crop_doc_frame)

        mFrame = JsonUtil.getPack(intent.getStringExtra("frame"), Frame::class.java)
        cvCrop = findViewById(R.id.cv_crop)
        // Decoded at full size, and this one bitmap feeds the view and both tasks.
        val bitmap = BitmapFactory.decodeFile(mFrame.uri)
        val deviceWidth = Utils.getDeviceWidth()
        // View height keeps the bitmap's aspect ratio at device width; for example, a 1000x2000
        // bitmap on a 1080-wide screen gives 2160.
        val targetH = (bitmap.height * (deviceWidth.toFloat() / bitmap.width.toFloat())).toInt()
        // targetH is the truncated form of the same product, so the quotient is at most 1 and the
        // scale ends near 0.9; in the example 2160/2160*0.9 = 0.9, which shrinks the view to 90%
        // over 500 ms.
        val scale = targetH.toFloat() / (bitmap.height * (deviceWidth.toFloat() / bitmap.width)) * 0.9f
        val layoutParams = FrameLayout.LayoutParams(deviceWidth, targetH)
        layoutParams.gravity = Gravity.CENTER
        // Maps bitmap pixels to view pixels (1.08 in the example); FindDocTask multiplies its
        // fallback corners by it and SavingTask passes it to the perspective transform.
        val ratio = deviceWidth.toDouble() / bitmap.width
        cvCrop.layoutParams = layoutParams
        cvCrop.setImageBitmap(bitmap)
        cvCrop.animate().scaleX(scale)
                .scaleY(scale)
                .setDuration(500)
                .start()

        val runner = TaskRunner()
        mWaitingDialog = DialogHelper.showWaitingDialog(this, null, "Processing Document...")
        val findDocTask = FindDocTask(bitmap, ratio)
        runner.executeAsync(findDocTask, object : Callback<BoundingRect?> {
            override fun onComplete(result: BoundingRect?) {
                mWaitingDialog?.dismiss()
                // A null result leaves the view's existing rectangle untouched.
                result?.let { cvCrop.boundingRect = it }
            }
        })

        findViewById<View>(R.id.btn_retake).setOnClickListener { back() }

        findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // Replaces the earlier dialog reference and queues saving on the same TaskRunner as
            // corner detection.
            mWaitingDialog = DialogHelper.showWaitingDialog(this@CropFrameActivity, null, "Saving Document...")
            val task = SavingTask(bitmap, ratio)
            runner.executeAsync(task, object : Callback<Boolean?> {
                // The result value is not checked, so any completion returns RESULT_OK with the
                // frame carrying its new paths.
                override fun onComplete(result: Boolean?) {
                    mWaitingDialog?.dismiss()
                    val intent = Intent()
                    intent.putExtra("frame", JsonUtil.toJson(mFrame))
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            })
        }
    }

    override fun onBackPressed() {
        back()
    }

    override fun onDestroy() {
        super.onDestroy()
        mSavedBitmap?.recycle()
    }

    private fun back() {
        // Still attaches the frame JSON even though the result is RESULT_CANCELED.
        val intent = Intent()
        intent.putExtra("frame", JsonUtil.toJson(mFrame))
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    inner class FindDocTask(val bitmap: Bitmap, val ratio: Double) : Callable<BoundingRect?> {
        override fun call(): BoundingRect? {
            var boundingRect = DetectBox.findCorners(bitmap, 0)
            if (boundingRect == null) {
                // Fall back to a rectangle inset by 10% of the width on every side
                boundingRect = BoundingRect()
                val w = bitmap.width
                val h = bitmap.height
                // With w=1000, h=2000 and ratio 1.08, wo=100 and the corners land at (108,108),
                // (972,108), (108,2052) and (972,2052), already in view coordinates.
                val wo = w * 0.1
                boundingRect.topLeft = Point(wo * ratio, wo * ratio)
                boundingRect.topRight = Point((w - wo) * ratio, wo * ratio)
                boundingRect.bottomLeft = Point(wo * ratio, (h - wo) * ratio)
                boundingRect.bottomRight = Point((w - wo) * ratio, (h - wo) * ratio)
            }
            return boundingRect
        }

    }

    inner class SavingTask(val bitmap: Bitmap, val ratio: Double) : Callable<Boolean?> {
        override fun call(): Boolean {
            // An existing edited file is deleted but its path is kept, so the new filtered image
            // is written to the same path; croppedUri is likewise reused when set and only
            // allocated when null.
            if (mFrame.editedUri != null) File(mFrame.editedUri!!).delete()
            mFrame.croppedUri = mFrame.croppedUri ?: Utils.createPhotoFile(this@CropFrameActivity).absolutePath
            Thread.sleep(10)
            mFrame.editedUri = mFrame.editedUri ?: Utils.createPhotoFile(this@CropFrameActivity).absolutePath
            // Reads the corners the user left on cvCrop from this background thread.
            var cropped = Perspective2.transformPerspective(bitmap, cvCrop.boundingRect, ratio)
            Utils.resizeMat(cropped)
            Utils.rotateMat(cropped, mFrame.angle)
            // The unfiltered crop is saved first, after resizing and rotating by the frame's
            // angle; magicColor then produces the copy written to editedUri.
            Utils.saveMat(cropped, mFrame.croppedUri)
            cropped = Filter.magicColor(cropped)
            Utils.saveMat(cropped, mFrame.editedUri)
            // Hands the bitmap to onDestroy for recycling.
            mSavedBitmap = bitmap
            return true
        }
    }
}
