/*
 * Shows one attachment image full screen and lets the user tune three adjustment values on seek
 * bars before accepting it. Showing the dialog copies the original file to a temporary working
 * file. Each seek bar change cancels the current AdjustmentTask and starts a new one from the
 * original and the working file, and the task reports back through onAdjustmentStart and
 * onAdjustmentDone. Each button dismisses the dialog before running its listener. Next first
 * renames the working file over the original.
 */
package com.selvefen.glo3d.automotive.exteriorhs

import android.app.Dialog
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.yalantis.ucrop.view.widget.doubleseekbar.DoubleSideSeekBar
import java.io.File

/**
 * ctx supplies the navigation state and the attachment shown in the title. filename is the
 * original image path, which Next overwrites.
 */
class FullScreenImageView(val ctx: HSAttachmentActivity, val filename: String): Dialog(ctx, R.style.InOutAnimationTheme), IAdjustmentCallback {

    private lateinit var img: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var loading: View
    private lateinit var previous: View
    private lateinit var retake: View
    private lateinit var next: TextView
    private lateinit var vIsHotspot: View
    private lateinit var ivIsHidden: ImageView
    private lateinit var mSaveMgr: SaveManager
    private var mAdjustmentTask: AdjustmentTask? = null

    /**
     * Working copy path from SaveManager. The !! makes construction throw if getFile returns null.
     */
    private lateinit var tmpFile: String

    private lateinit var dssbAdjustGlo: DoubleSideSeekBar
    private lateinit var dssbAdjustSharpness: DoubleSideSeekBar
    private lateinit var dssbAdjustBrightness: DoubleSideSeekBar

    init {
        setContentView(R.layout.dialog_full_screen_image_view)
        window?.setBackgroundDrawableResource(R.color.black_transF)
        mSaveMgr = SaveManager(ctx)
        tmpFile = mSaveMgr.getFile("tmp_hs_filtered", ".jpg")!!
        img = findViewById(R.id.iv)
        tvTitle = findViewById(R.id.tv_title)
        loading = findViewById(R.id.loading_view)
        previous = findViewById(R.id.btn_previous)
        retake = findViewById(R.id.btn_retake)
        next = findViewById(R.id.btn_next)
        vIsHotspot = findViewById(R.id.iv_is_hotspot)
        ivIsHidden = findViewById(R.id.iv_hidden)
        // Both values are computed once in init, so they do not change while the dialog stays
        // open.
        previous.visibility = if (ctx.hasPrev()) View.VISIBLE else View.GONE
        next.text = if (ctx.hasNext()) "NEXT" else "DONE"
        loading.visibility = View.GONE

        val listener = object : DoubleSideSeekBar.OnSeekBarChangeListener {
            override fun onOnSeekBarValueChange(bar: DoubleSideSeekBar, value: Double) {
                // All three bars are read on every change, so each task gets the full set of
                // values, not only the moved bar. rint rounds half to even, so 12.5 gives 12 and
                // 13.5 gives 14.
                val progressGlo = Math.rint(dssbAdjustGlo.progress).toInt()
                val progressSharp = Math.rint(dssbAdjustSharpness.progress).toInt()
                val progressBright = Math.rint(dssbAdjustBrightness.progress).toInt()
                // Replacing the task on every change means only the latest values should reach the
                // preview.
                mAdjustmentTask?.cancel(true)
                mAdjustmentTask = AdjustmentTask(ctx, filename, tmpFile, this@FullScreenImageView)
                mAdjustmentTask?.execute(progressGlo, progressSharp, progressBright)
            }

            override fun onStartTracking(seekBar: DoubleSideSeekBar?) {}

            override fun onStopTracking(seekBar: DoubleSideSeekBar?) {}

        }

        dssbAdjustGlo = findViewById(R.id.sb_adjust_glo)
        dssbAdjustSharpness = findViewById(R.id.sb_adjust_sharpness)
        dssbAdjustBrightness = findViewById(R.id.sb_adjust_brightness)
        // Each bar runs from -100 to 100 and starts at 0, the centre.
        dssbAdjustGlo.setAbsoluteMinMaxValue(-100.0, 100.0)
        dssbAdjustSharpness.setAbsoluteMinMaxValue(-100.0, 100.0)
        dssbAdjustBrightness.setAbsoluteMinMaxValue(-100.0, 100.0)
        dssbAdjustGlo.setProgress(0.0)
        dssbAdjustSharpness.setProgress(0.0)
        dssbAdjustBrightness.setProgress(0.0)
        dssbAdjustGlo.setOnSeekBarChangeListener(listener)
        dssbAdjustSharpness.setOnSeekBarChangeListener(listener)
        dssbAdjustBrightness.setOnSeekBarChangeListener(listener)
    }

    fun setPrevListener(onPrev: View.OnClickListener) {
        // The dialog is dismissed before the caller's listener runs, so that listener can open
        // another dialog.
        previous.setOnClickListener {
            dismiss()
            onPrev.onClick(it)
        }
    }

    fun setRetakeListener(onRetake: View.OnClickListener) {
        retake.setOnClickListener {
            dismiss()
            onRetake.onClick(it)
        }
    }

    fun setNextListener(onNext: View.OnClickListener) {
        next.setOnClickListener {
            dismiss()
            // The working copy replaces the original before onNext runs. If no adjustment ran, the
            // working copy is the plain copy made in show.
            File(tmpFile).renameTo(File(filename))
            onNext.onClick(it)
        }
    }

    override fun show() {
        super.show()
        setupTextContent()

        // The copy comes first, so the working file starts identical to the original. The preview
        // shows the original bitmap.
        mSaveMgr.copyFile(filename, tmpFile)
        val bm = mSaveMgr.getBitmap(filename)
        img.setImageBitmap(bm)
        // The stored default is scaled by 15, so a stored 2 puts the first bar at 30. The other
        // two values are passed as 0.
        val progressGlo = PrefManager(context).automotiveDefaultGloVal * 15
        // When the scaled default is 0, no task starts and the unadjusted image stays on screen.
        if (progressGlo != 0) {
            dssbAdjustGlo.progress = progressGlo.toDouble()
            mAdjustmentTask?.cancel(true)
            mAdjustmentTask = AdjustmentTask(ctx, filename, tmpFile, this@FullScreenImageView)
            mAdjustmentTask?.execute(progressGlo, 0, 0)
        }


    }

    private fun setupTextContent() {
        val hs = ctx.getHS()
        tvTitle.visibility = View.VISIBLE
        tvTitle.text = hs.textContent
        ivIsHidden.setImageResource(if (hs.isHidden) R.drawable.ic_eye_off_gray_24dp else R.drawable.ic_eye_gray_24dp)
        // The hotspot type shows the hotspot marker and hides the eye toggle. Every other type
        // does the reverse.
        vIsHotspot.visibility = if ("hotspot" == hs.type) View.VISIBLE else View.GONE
        ivIsHidden.visibility = if ("hotspot" == hs.type) View.GONE else View.VISIBLE
        // The toggle flips isHidden on the object returned by getHS and then refreshes the icon to
        // match.
        ivIsHidden.setOnClickListener {
            hs.isHidden = !hs.isHidden
            ivIsHidden.setImageResource(if (hs.isHidden) R.drawable.ic_eye_off_gray_24dp else R.drawable.ic_eye_gray_24dp)
        }

    }

    override fun onAdjustmentStart() {
        // Next stays disabled until onAdjustmentDone, so it cannot move the temporary file over
        // the original while a task is still writing it.
        next.isEnabled = false
        loading.visibility = View.VISIBLE
    }

    /**
     * Re-enables Next and swaps the preview for the adjusted bitmap.
     */
    override fun onAdjustmentDone(result: Bitmap) {
        next.isEnabled = true
        loading.visibility = View.GONE
        img.setImageBitmap(result)
    }
}
