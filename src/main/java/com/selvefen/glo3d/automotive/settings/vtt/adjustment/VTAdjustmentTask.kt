package com.selvefen.glo3d.automotive.settings.vtt.adjustment

import android.graphics.Bitmap
import android.os.AsyncTask

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.utils.ImageProcessing
import com.selvefen.glo3d.utils.SaveManager

/**
 * An AsyncTask for calling [ImageProcessing.adjust].
 *
 * @param context           A [AppCompatActivity] context to pass to [SaveManager]
 * @param source            Path of unfiltered image
 * @param output            Path output after image is adjusted
 * @param callback          A [VTAdjustmentCallback] to handle adjusted result
 */
class VTAdjustmentTask(
    val context: AppCompatActivity,
    val source: String,
    val output: String,
    val callback: VTAdjustmentCallback
) : AsyncTask<Int, Void, Bitmap>() {
    private val saveManager = SaveManager(context)
    private val imageProcessing = ImageProcessing(context)


    /**
     * Runs on the main thread before the background work, so the callback may touch views.
     */
    override fun onPreExecute() {
        callback.onAdjustmentStart()
    }

    /**
     * Values are read by position as glo, sharpness, brightness, and a null becomes 0. Fewer than
     * three params throws an index error.
     */
    override fun doInBackground(vararg params: Int?): Bitmap {
        val glo = params[0] ?: 0
        val sharpness = params[1] ?: 0
        val brightness = params[2] ?: 0
        imageProcessing.adjust(source, output, glo, sharpness, brightness)
        // Throws if no bitmap can be read back from output, so onPostExecute never gets a null.
        return saveManager.getBitmap(output)!!
    }

    override fun onPostExecute(result: Bitmap) {
        callback.onAdjustmentDone(result)
    }
}
