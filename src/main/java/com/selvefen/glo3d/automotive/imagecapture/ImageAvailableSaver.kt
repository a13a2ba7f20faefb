/*
 * Listens on an ImageReader. For each new image it reads the fragment's rotation and posts an
 * ImageSaver to the handler. The saver writes the bytes of the image's first plane to filename,
 * crops and rotates that file in place through ImageProcessing, and then reports onImageSaved or
 * onImageSaveFailed to the listener. setCancel sets a flag that the saver checks between steps,
 * removes the pending saver, closes the pending image and reports failure at once.
 */
package com.selvefen.glo3d.automotive.imagecapture

import android.content.Context
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Log
import com.selvefen.glo3d.utils.ImageProcessing
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class ImageAvailableSaver(
        private val ctx: Context,
        private val frag: ImageCaptureFrag,
        private val handler: Handler?,
        private val outputAspectRatio: Double,
        private val maxResolution: Int,
        private val filename: String,
        private var listener: ImageCaptureSaverListener?) : ImageReader.OnImageAvailableListener {

    /**
     * The saver checks this before and after each step; nothing in this class clears it once it is
     * set.
     */
    private var isCancel = false

    private var rotation = 0

    private var imageSaver: ImageSaver? = null

    private var pendingImage: Image? = null

    fun setCancel(){
        isCancel = true
        imageSaver?.let { handler?.removeCallbacks(it) }
        // The close is posted so it runs on the same handler thread a saver would use.
        pendingImage?.let { img -> handler?.post { img.close() } }
        listener?.onImageSaveFailed(filename)
    }

    override fun onImageAvailable(reader: ImageReader?) {
        // This is stored in a shared field, which cropAndCopy reads later when the saver runs.
        rotation = frag.getRotation()

        pendingImage = reader?.acquireLatestImage()
        imageSaver = ImageSaver(pendingImage)
        handler?.post(imageSaver!!)
    }

    inner class ImageSaver(
            private val image: Image?) : Runnable {
        override fun run() {
            var success = false
            val file = File(filename)
             try{
                // Only planes[0] is read, and its bytes go to the file unchanged.
                val buffer = image!!.planes[0].buffer
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)

                 try {
                    if (!isCancel) saveOriginal(bytes, file)
                     else {
                         listener?.onImageSaveFailed(filename)
                         return
                     }

                    if (!isCancel) cropAndCopy(file)
                     else {
                        listener?.onImageSaveFailed(filename)
                        return
                    }

                     if (isCancel) {
                         listener?.onImageSaveFailed(filename)
                         return
                     }

                     success = true
                 } catch (e: IOException) {
                     listener?.onImageSaveFailed(filename)
                     success = false
                     Log.e("saved-hotspot:failed", "${file.absolutePath}:::${e.message}")
                 }

            } catch (e: Exception){
                listener?.onImageSaveFailed(filename)
                 success = false
                 Log.e("saved-hotspot:failed", "${file.absolutePath}:::${e.message}")
            } finally {
                // The image is closed on every path here, including the early returns on cancel.
                image?.close()
            }

            // After a clean run the result still comes from whether the file exists on disk.
            if (success) {
                 if (file.exists()) listener?.onImageSaved(filename)
                 else listener?.onImageSaveFailed(filename)
             }
        }
    }

    private fun saveOriginal(bytes: ByteArray, file: File){
        var output: OutputStream? = null
        try {
            output = FileOutputStream(file)
            output.write(bytes)
            Log.d("saved-hotspot:succeed", file.absolutePath)
        } catch (e: IOException) {
            Log.e("saved-hotspot:failed", "${file.absolutePath}:::${e.message}")
            throw e
        } finally {
            output?.close()
        }
    }

    private fun cropAndCopy(file: File){
        // When the file is missing this step is skipped, and the existence check after the run
        // decides the result.
        if (file.exists()) {
            val ip = ImageProcessing(ctx)
            // The same path is passed as source and destination, so the written file is processed
            // where it lies.
            ip.cropRotate_(filename, filename, rotation, maxResolution, outputAspectRatio.toFloat())
        }
    }

}
