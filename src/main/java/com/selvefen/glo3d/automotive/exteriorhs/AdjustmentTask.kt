/*
 * Applies an image adjustment from a source file into an output file on a background thread, then
 * hands the resulting bitmap to the callback. AsyncTask runs the callback's start hook before the
 * work and its done hook after it, both on the main thread.
 */
package com.selvefen.glo3d.automotive.exteriorhs

import android.graphics.Bitmap
import android.os.AsyncTask
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.utils.ImageProcessing
import com.selvefen.glo3d.utils.SaveManager

class AdjustmentTask(
    val context: AppCompatActivity,
    val source: String,
    val output: String,
    val callback: IAdjustmentCallback
) : AsyncTask<Int, Void, Bitmap>() {

    private val mSaveMgr = SaveManager(context)
    private val mImgPrc = ImageProcessing(context)

    override fun onPreExecute() {
        callback.onAdjustmentStart()
    }

    override fun doInBackground(vararg params: Int?): Bitmap {
        // execute must be given brightness, saturation and contrast in that order; a null entry
        // counts as 0.
        val brightness = params[0] ?: 0
        val saturation = params[1] ?: 0
        val contrast = params[2] ?: 0

        mImgPrc.adjust(source, output, brightness, saturation, contrast)

        // The bitmap is loaded from the output path that adjust wrote to.
        return mSaveMgr.getBitmap(output)
    }

    override fun onPostExecute(result: Bitmap) {
        callback.onAdjustmentDone(result)
    }

}
