package com.renledor.utils

import android.content.Context
import android.content.res.Resources
import com.renledor.data.Frame
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import java.io.File

/**
 * File and Mat helpers of the document scanner. Mats in memory are RGBA (as bitmapToMat gives
 * them), RGB or grey; files are JPEGs, written and read through OpenCV's codecs.
 */
object Utils {

    /** Longest side, in pixels, a cropped page keeps. */
    private const val MAX_PAGE_SIDE = 1600

    fun getDeviceWidth(): Int {
        return Resources.getSystem().displayMetrics.widthPixels
    }

    /**
     * A new, not yet written file under the app's files/docs folder, named after the current time
     * in milliseconds; two calls in the same millisecond get the same name.
     */
    fun createPhotoFile(context: Context): File {
        val dir = File(context.filesDir, "docs")
        dir.mkdirs()
        return File(dir, "${System.currentTimeMillis()}.jpg")
    }

    /**
     * Reads the photo upright (imread applies its EXIF orientation), turns it clockwise by angle
     * degrees and writes it back to the same path without EXIF.
     */
    fun rotateAndSaveMat(path: String, angle: Int) {
        val mat = Imgcodecs.imread(path)
        rotateMat(mat, angle)
        Imgcodecs.imwrite(path, mat)
        mat.release()
    }

    /** Deletes the photo, cropped and edited files of the frame. */
    fun deleteFiles(frame: Frame) {
        File(frame.uri).delete()
        frame.croppedUri?.let { File(it).delete() }
        frame.editedUri?.let { File(it).delete() }
    }

    fun deleteFiles(frames: List<Frame>) {
        frames.forEach { deleteFiles(it) }
    }

    /** The image at path as an RGBA Mat; an empty Mat when it cannot be read. */
    fun readMat(path: String?): Mat {
        val bgr = Imgcodecs.imread(path ?: "")
        if (bgr.empty()) return bgr
        val rgba = Mat()
        Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA)
        bgr.release()
        return rgba
    }

    /** Writes an RGBA, RGB or grey Mat to path as a JPEG. */
    fun saveMat(mat: Mat, path: String?): Boolean {
        val out = when (mat.channels()) {
            4 -> Mat().also { Imgproc.cvtColor(mat, it, Imgproc.COLOR_RGBA2BGR) }
            3 -> Mat().also { Imgproc.cvtColor(mat, it, Imgproc.COLOR_RGB2BGR) }
            else -> mat
        }
        val saved = Imgcodecs.imwrite(path, out)
        if (out !== mat) out.release()
        return saved
    }

    /**
     * Shrinks the Mat in place so that its longest side is at most MAX_PAGE_SIDE pixels, keeping
     * the aspect ratio; smaller Mats stay as they are.
     */
    fun resizeMat(mat: Mat) {
        val longest = Math.max(mat.cols(), mat.rows())
        if (longest <= MAX_PAGE_SIDE) return
        val scale = MAX_PAGE_SIDE.toDouble() / longest
        Imgproc.resize(mat, mat, Size(mat.cols() * scale, mat.rows() * scale), 0.0, 0.0, Imgproc.INTER_AREA)
    }

    /** Turns the Mat clockwise in place by angle degrees (0, 90, 180 or 270). */
    fun rotateMat(mat: Mat, angle: Int) {
        when ((angle % 360 + 360) % 360) {
            90 -> Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE)
            180 -> Core.rotate(mat, mat, Core.ROTATE_180)
            270 -> Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE)
        }
    }
}
