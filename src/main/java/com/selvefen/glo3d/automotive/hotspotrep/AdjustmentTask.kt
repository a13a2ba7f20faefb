package com.selvefen.glo3d.automotive.hotspotrep

import android.graphics.Bitmap

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.utils.ImageProcessing
import com.selvefen.glo3d.utils.SaveManager

import java.util.concurrent.Callable

/**
 * Callable to adjust an image in the background. Abstracts away the method
 * of adjustment.
 *
 * @param context Activity context
 * @param source Source image
 * @param output Write the result to this location on disk
 * @param glo Glo value
 * @param sharpness Sharpness value
 * @param brightness Brightness value
 */
class AdjustmentTask(
    val context: AppCompatActivity,
    val source: String,
    val output: String,
    val glo: Int,
    val sharpness: Int,
    val brightness: Int
) : Callable<Bitmap> {

    /**
     * Both helpers are built at construction, on the caller's thread, not inside call().
     */
    private val mSaveMgr = SaveManager(context)
    private val mImgPrc = ImageProcessing(context)

    /**
     * Adjust this image and return the result
     *
     * @return The adjusted bitmap
     */
    override fun call(): Bitmap {
        mImgPrc.adjust(source, output, glo, sharpness, brightness)

        // The returned bitmap is read back from the output path, so the adjustment step above must
        // finish writing it first.
        return mSaveMgr.getBitmap(output)
    }
}
