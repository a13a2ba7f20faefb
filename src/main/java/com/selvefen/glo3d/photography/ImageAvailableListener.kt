/*
 * Records an angle correction for each frame as its image arrives, then posts the image to
 * params.handler. There it is turned into bytes: YUV_420_888 images are converted to JPEG, and
 * other formats have their first plane copied. The bytes are written to the file for the current
 * frame number, the image is closed, and the outcome is posted to params.imageSaverListener.
 * PhotoCamParams is the state that the callback and the saver share.
 */
package com.selvefen.glo3d.photography

import android.app.Activity
import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Log
import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition
import com.selvefen.glo3d.utils.BitmapUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

internal class ImageAvailableListener(
    private val activity: Activity,
    private val params: PhotoCamParams
) : ImageReader.OnImageAvailableListener {

    /**
     * Callback being called when image is ready to be saved
     */
    override fun onImageAvailable(reader: ImageReader?) {
        params.imageReadyAngle = params.currentAngle
        // The entry is keyed by currentFrameNumber, which only advances after a successful write,
        // so after a failed save the next image overwrites this entry. With adjustment off, a
        // default DevicePosition is stored.
        params.frameAngleList[params.currentFrameNumber] = if (params.isRotationAdjustmentOff) DevicePosition() else {
            DevicePosition.adjustAngle(params.imageRequestAngle, params.imageReadyAngle)
        }
        // A null reader or image posts nothing, but the angle above has already been recorded.
        reader?.acquireLatestImage()?.also {
            params.handler?.post(ImageSaver(it))
        }
    }

    inner class ImageSaver(
        private val image: Image
    ) : Runnable {

        override fun run() {
            // Captured before the save so the callback reports the frame that was attempted, even
            // after the counter advances.
            val frameNumber = params.currentFrameNumber
            var isSaved = false
            val file = getFile(activity, params.currentFrameNumber)
            try {
                val bytes = if (image.format == ImageFormat.YUV_420_888) {
                    BitmapUtils.NV21toJPEG(
                        BitmapUtils.YUV420toNV21(image),
                        image.width, image.height
                    )
                } else {
                    val buffer = image.planes[0].buffer
                    ByteArray(buffer.remaining()).also { buffer.get(it) }
                }
                try {
                    save(bytes!!, file)
                    isSaved = true
                    // The counter advances only on success, so a failed frame keeps its number and
                    // file for the next image.
                    params.currentFrameNumber += 1
                } catch (e: IOException) {
                    Log.e("base-photography-module", "saved-image:${params.currentFrameNumber}:${e.message}")
                }
            } catch (e: Exception) {
                Log.e("base-photography-module", "read-jpeg:${params.currentFrameNumber}:${e.message}")
            } finally {
                // Runs on success and on failure, so the reader's image is always released.
                image.close()
            }
            // Posted even on failure, with isSaved false.
            params.handler?.post {
                params.imageSaverListener?.onCapturedImageSaved(file.absolutePath, frameNumber, isSaved)
            }
        }
    }

    /**
     * Writes the bytes to the file; a write failure is logged and rethrown, so the frame is not
     * counted as saved
     */
    @Throws(IOException::class)
    private fun save(bytes: ByteArray, file: File) {
        var stream: OutputStream? = null
        try {
            stream = FileOutputStream(file)
            stream.write(bytes)
            Log.d("base-photography-module", "saved-jpeg:succeed:${params.currentFrameNumber}")
        } catch (e: IOException) {
            Log.e("base-photography-module", "saved-jpeg:failed:${e.message}:${params.currentFrameNumber}")
            // Rethrown so the caller skips marking the frame saved and advancing the counter.
            throw e
        } finally {
            stream?.close()
        }
    }
}
