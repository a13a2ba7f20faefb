/*
 * Writes the bytes of a JPEG Image to a file, reads the EXIF orientation back from that file, and
 * passes both to ImageProcessing along with the preview and area view sizes so the picture is
 * cropped and rotated. Whatever happens, the Image is closed and the listener is called with the
 * filename.
 */
package com.selvefen.glo3d.activity.textrecognize

import android.content.Context
import android.media.Image
import android.util.Log
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.selvefen.glo3d.utils.ImageProcessing
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Saves a JPEG [Image] into the specified [File], then crops and rotates it in place.
 */
class ImageSaver(

        private val ctx: Context,
        /**
         * The JPEG image
         */
        private val image: Image,
        /**
         * The file we save the image into.
         */
        private val filename: String,
        private val textureView: View,
        private val area: View,
        private val listener: ImageSaverListener) : Runnable {
    companion object {
        private var TAG = "ImageSaver"
    }

    override fun run() {
        val file = File(filename)
        var output: FileOutputStream? = null
        try {
            // A JPEG Image holds its whole compressed stream in plane 0, and remaining() sizes the
            // array to exactly the unread bytes.
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            output = FileOutputStream(file)
            output.write(bytes)
            val orientation = ExifInterface(filename).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED)
            val im = ImageProcessing(ctx)
            im.cropRotate_(filename, filename, orientation, textureView.width, 800, 0, area.height, area.width, area.height)
        } catch (e: IOException) {
            Log.e(TAG, e.toString())
        } finally {
            image.close()
            try {
                output?.close()
            } catch (e: IOException) {
                Log.e(TAG, e.toString())
            }
        }
        // This runs after the finally block even when an IOException was logged, so the listener
        // can receive a path to a file that is missing or was never processed.
        listener.onImageSaved(filename)
    }

}
