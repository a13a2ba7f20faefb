/*
 * Shows a 360-degree preview of manually captured frames and lets the user accept it or go back.
 * The automotive pack arrives as JSON in the launching intent. onCreate builds a temporary
 * ModelPack, then prepare runs ManualCaptureProcessor behind a waiting dialog. When it finishes,
 * its callback reads the first frame's size before initViews sets up the viewer. The next button
 * stays disabled until initViews runs, which gates both taps and the volume keys, and both exits
 * hand the pack to WorkFlowUtils with Capture360Spin before finishing.
 */
package com.selvefen.glo3d.automotive.capture

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.capture.utility.ManualCaptureProcessor
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.imageview.ImageView360

class PreviewPhotographyActivity : ScreenOnActivity() {

    companion object {
        /**
         * Serializes the pack under the same "automotive_pack" key that onCreate reads back.
         */
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, PreviewPhotographyActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            context.startActivity(intent)
        }
    }

    private lateinit var mAutoPack: AutomotivePack
    private var mWaitingDialog: MaterialDialog? = null
    private lateinit var mModelPack: ModelPack
    private lateinit var btnNext: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_automotive_preview_manual)

        val json = intent.getStringExtra("automotive_pack")
        mAutoPack = JsonUtil.getPack(json, AutomotivePack::class.java)

        findViewById<View>(R.id.btn_retake).setOnClickListener {
            back()
        }

        btnNext = findViewById(R.id.btn_next)
        // Stays disabled until initViews, so the pack cannot move on before the model's size
        // fields are filled in.
        btnNext.isEnabled = false
        btnNext.setOnClickListener {
            mAutoPack.capture360SpinSkipped = false
            // Points the pack at the temporary preview frame id built below.
            mAutoPack.resultFrameName = mModelPack.id

            val utils = WorkFlowUtils(this, mAutoPack.verticalType)
            utils.startNextStep(mAutoPack, WorkFlowState.Capture360Spin)
            finish()
        }

        // At 24 frames per second the preview spans frames 0 through 23, so lastFrame becomes 23.
        mAutoPack.frameRate = 24
        mModelPack = ModelPack().apply {
            id = "tmp_preview_manual_frame"
            editVersion = 0
            frameRate = mAutoPack.frameRate
            degree = 360
            // The viewer is given the same inverted drive-side flag in initViews.
            isReversed = !mAutoPack.isRightHandDrive
            firstFrame = 0
            lastFrame = frameRate - 1
        }
        prepare()
    }

    private fun prepare() {
        ManualCaptureProcessor(this, mAutoPack, mModelPack, object : ManualCaptureProcessor.ManualCaptureProcessorCallback {
            override fun onStart() {
                mWaitingDialog = DialogHelper.showWaitingDialog(this@PreviewPhotographyActivity,
                    "Preparing preview", getString(R.string.please_wait_dots))
            }

            override fun onFinished() {
                onPreparedDone()
            }

        }).execute()
    }

    private fun onPreparedDone() {
        // Skips the dialog and viewer work if the activity is already closing, for example after
        // back was pressed during preparation.
        if (isFinishing) {
            return
        }

        mWaitingDialog?.dismiss()

        // Only the first frame is read, for example tmp_preview_manual_frame_0.jpg, to learn the
        // frame size.
        val name = mModelPack.id + "_0.jpg"
        val bmp = SaveManager(this).getBitmapFromInt(name)
        // Dividing by a Double keeps the fraction, so 1920 by 1080 gives about 1.78 rather than 1.
        mModelPack.aspectRatio = bmp.width / bmp.height.toDouble()
        mModelPack.width = bmp.width
        mModelPack.height = bmp.height
        mModelPack.firstFrame = 0
        mModelPack.lastFrame = mModelPack.frameRate - 1
        // The bitmap is needed only for its dimensions, so it is recycled at once.
        bmp.recycle()

        initViews()
    }

    private fun initViews() {
        val wm = windowManager.defaultDisplay
        val p = Point()
        wm.getSize(p)
        val dWidth = p.x
        val dHeight = p.y
        findViewById<ImageView360>(R.id.img360_model_viewer).apply {
            setupBounds(dHeight, dWidth)
            showFrameNumber(true)
            setZoomActive(this@PreviewPhotographyActivity)
            initialize(this@PreviewPhotographyActivity.mModelPack.id, this@PreviewPhotographyActivity.mModelPack)
            setReverse(!mAutoPack.isRightHandDrive)
            setEnableRotation(false)
        }
        btnNext.isEnabled = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Clicks next only when enabled; both volume branches still end in the default super
            // handling.
            KeyEvent.KEYCODE_VOLUME_UP -> if (btnNext.isEnabled) btnNext.performClick()
            // Acts the same as volume up, returning early through super when next is disabled.
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (!btnNext.isEnabled) {
                    return super.onKeyDown(keyCode, event)
                }
                btnNext.performClick()
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        back()
    }

    /**
     * Shared by the retake button and the back key; it returns the workflow to the previous step
     * instead of simply closing.
     */
    private fun back() {
        val utils = WorkFlowUtils(this, mAutoPack.verticalType)
        utils.startPrevStep(mAutoPack, WorkFlowState.Capture360Spin)
        finish()
    }
}
