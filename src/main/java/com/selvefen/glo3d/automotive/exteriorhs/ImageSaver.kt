/*
 * Writes the first plane of a camera Image to the path in filename, then resizes and rotates that
 * same file in place with ImageProcessing. The Image and the stream are always closed in finally.
 * The listener is then told the path once and cleared, even if an IOException was only logged.
 */
package com.selvefen.glo3d.automotive.exteriorhs

import android.content.Context
import android.media.Image
import android.util.Log
import com.selvefen.glo3d.utils.ImageProcessing
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ImageSaver(private val ctx: Context,
                 private val image: Image,
                 private val orientation: Int,
                 private val filename: String,
                 private var listener: ImageSaverListener?

) : Runnable {
    override fun run() {
        var output: FileOutputStream? = null
        /**
         * The file we save the image into.
         */
        val file = File(filename)
        try {
            // Only plane 0 is read, so the image is expected to hold its whole encoded picture in
            // one plane.
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            output = FileOutputStream(file)
            output.write(bytes)
            // Input and output paths are the same, so the resized file replaces the raw bytes just
            // written.
            ImageProcessing(ctx).resizeRotate_(filename,filename,orientation,921600)
        } catch (e: IOException) {
            Log.e(TAG, e.toString())
        } finally {
            image.close()
            if (null != output) {
                try {
                    output.close()
                } catch (e: IOException) {
                    Log.e(TAG, e.toString())
                }
            }
        }
        listener?.onImageSaved(filename)
        // Clearing the listener means a second run would not notify it again.
        listener = null
    }

    companion object {

        /**
         * Tag for the [Log].
         */
        private var TAG = "ImageSaver"
    }

}
