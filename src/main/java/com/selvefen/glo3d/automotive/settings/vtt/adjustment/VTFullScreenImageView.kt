package com.selvefen.glo3d.automotive.settings.vtt.adjustment

import android.app.Dialog
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.utils.SaveManager
import com.yalantis.ucrop.view.widget.doubleseekbar.DoubleSideSeekBar

import java.io.File

import kotlin.math.round

/**
 * A modal dialog to let user adjust the glo, sharpness and brightness of the unfiltered image.
 *
 * @param ctx      The [AppCompatActivity] context used for building the Dialog.
 * @param filename The path of the base image.
 */
class VTFullScreenImageView(
    val ctx: AppCompatActivity, val filename: String
) : Dialog(ctx, R.style.InOutAnimationTheme), VTAdjustmentCallback {
    private val tmpFile: String
    private val saveManager: SaveManager
    private val img: ImageView
    private val loading: View
    private val retake: View
    private val save: TextView
    private val dssbAdjustGlo: DoubleSideSeekBar
    private val dssbAdjustSharpness: DoubleSideSeekBar
    private val dssbAdjustBrightness: DoubleSideSeekBar
    private var adjustmentTask: VTAdjustmentTask? = null

    init {
        setContentView(R.layout.dialog_vt_full_screen_image_view)
        window?.setBackgroundDrawableResource(R.color.black_transF)
        saveManager = SaveManager(ctx)
        tmpFile = saveManager.getFile("tmp_hs_filtered", ".jpg")
        img = findViewById(R.id.iv)
        loading = findViewById(R.id.loading_view)
        retake = findViewById(R.id.btn_retake)
        save = findViewById(R.id.btn_save)
        loading.visibility = View.GONE

        val listener: DoubleSideSeekBar.OnSeekBarChangeListener = object : DoubleSideSeekBar.OnSeekBarChangeListener {
            override fun onStartTracking(seekBar: DoubleSideSeekBar) {}
            override fun onStopTracking(seekBar: DoubleSideSeekBar) {}
            override fun onOnSeekBarValueChange(seekBar: DoubleSideSeekBar, value: Double) {
                // All three bars are read, not just the one that moved, so every run applies the
                // full set. For example, progress 12.6 rounds to 13.
                val glo: Int = round(dssbAdjustGlo.progress).toInt()
                val sharpness: Int = round(dssbAdjustSharpness.progress).toInt()
                val brightness: Int = round(dssbAdjustBrightness.progress).toInt()
                // A cancelled AsyncTask skips onPostExecute, so a superseded run never overwrites
                // the image with older values.
                adjustmentTask?.cancel(true)
                // An AsyncTask can run only once, so every change needs a new task. Source is
                // always the base file, so each run starts from the original image instead of
                // stacking on the last result.
                adjustmentTask = VTAdjustmentTask(ctx, filename, tmpFile, this@VTFullScreenImageView)
                adjustmentTask?.execute(glo, sharpness, brightness)
            }
        }

        dssbAdjustGlo = findViewById(R.id.sb_adjust_glo)
        dssbAdjustSharpness = findViewById(R.id.sb_adjust_sharpness)
        dssbAdjustBrightness = findViewById(R.id.sb_adjust_brightness)
        dssbAdjustGlo.setAbsoluteMinMaxValue(-100.0, 100.0)
        dssbAdjustSharpness.setAbsoluteMinMaxValue(-100.0, 100.0)
        dssbAdjustBrightness.setAbsoluteMinMaxValue(-100.0, 100.0)
        // Progress is set before the listener is attached, so these initial values start no
        // adjustment task.
        dssbAdjustGlo.progress = 0.0
        dssbAdjustSharpness.progress = 0.0
        dssbAdjustBrightness.progress = 0.0
        dssbAdjustGlo.setOnSeekBarChangeListener(listener)
        dssbAdjustSharpness.setOnSeekBarChangeListener(listener)
        dssbAdjustBrightness.setOnSeekBarChangeListener(listener)
    }

    /**
     * Set the onClickListener for the “Retake” button.
     *
     * @param onRetake The listener to be invoked when the button is pressed
     */
    fun setRetakeListener(onRetake: View.OnClickListener) {
        retake.setOnClickListener { view: View ->
            this@VTFullScreenImageView.dismiss()
            onRetake.onClick(view)
        }
    }

    /**
     * Set the onClickListener for the “Save” button.
     *
     * @param onSave The listener to be invoked when the button is pressed
     */
    fun setSaveListener(onSave: View.OnClickListener) {
        save.setOnClickListener { view: View ->
            this@VTFullScreenImageView.dismiss()
            // Replaces the base image with the last adjusted result held in the temporary file.
            File(tmpFile).renameTo(File(filename))
            onSave.onClick(view)
        }
    }

    /**
     * Shows the dialog, copies the base image to the temporary file for
     * filters adjustment and displays the base image.
     */
    override fun show() {
        super.show()
        // Copying the base into the temporary file means Save still has a file to rename when no
        // adjustment has run.
        saveManager.copyFile(filename, tmpFile)
        val bmp: Bitmap? = saveManager.getBitmap(filename)
        img.setImageBitmap(bmp)
    }

    override fun onAdjustmentStart() {
        // Save stays disabled until onAdjustmentDone, so it cannot move the temporary file over
        // the base image while a task is still writing it.
        save.isEnabled = false
        loading.visibility = View.VISIBLE
    }

    override fun onAdjustmentDone(result: Bitmap) {
        save.isEnabled = true
        loading.visibility = View.GONE
        img.setImageBitmap(result)
    }
}
