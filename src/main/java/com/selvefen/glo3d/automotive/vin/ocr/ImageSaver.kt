/*
 * Runnable that writes the first plane of a camera Image to a file, then crops and rotates that
 * file in place and passes the path to a listener. After writing, run reads the file's EXIF
 * orientation and passes it to ImageProcessing together with the preview and area view sizes.
 */
package com.selvefen.glo3d.automotive.vin.ocr

import android.content.Context
import android.media.Image
import android.util.Log
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.selvefen.glo3d.utils.ImageProcessing
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ImageSaver(
    private val ctx: Context,
    private val image: Image,
    private val filename: String,
    private val textureView: View,
    private val area: View,
    private val listener: ImageSaverListener)
    : Runnable {

    override fun run() {
        val file = File(filename)
        var output: FileOutputStream? = null
        try {
            val buffer = image.planes[0].buffer
            // remaining() is the count of bytes between the buffer's position and limit, so the
            // array holds exactly the plane's data.
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            output = FileOutputStream(file)
            output.write(bytes)

            // The orientation is read from the file that was just written.
            val ei =  ExifInterface(filename)
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED)

            val img = ImageProcessing(ctx)

            img.cropRotate_(filename, filename, orientation, textureView.width,
                1000, 0, area.height, area.width, area.height)

        } catch (e: IOException) {
            Log.e(TAG, e.toString())
        } finally {
            // Closing the Image in finally releases it whether or not writing succeeded.
            image.close()
            output?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    Log.e(TAG, e.toString())
                }
            }
        }
        // This runs after the try block even when an IOException was caught, so the listener may
        // receive a path to a missing or partial file.
        listener.onImageSaved(filename)
    }

    companion object {
        private const val TAG = "ImageSaver"
    }
}
