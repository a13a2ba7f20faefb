package com.renledor.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import java.nio.ByteBuffer

/**
 * Converts YUV_420_888 camera frames to ARGB bitmaps in plain code (BT.601, full range), reading
 * each plane through its row and pixel strides.
 */
class YuvToRgbConverter(context: Context) {

    private var yBytes = ByteArray(0)
    private var uBytes = ByteArray(0)
    private var vBytes = ByteArray(0)
    private var argb = IntArray(0)

    /** Fills output, which must be image-sized, with the frame. */
    fun yuvToRgb(image: Image, output: Bitmap) {
        val width = image.width
        val height = image.height
        val planes = image.planes
        yBytes = copy(planes[0].buffer, yBytes)
        uBytes = copy(planes[1].buffer, uBytes)
        vBytes = copy(planes[2].buffer, vBytes)
        if (argb.size != width * height) argb = IntArray(width * height)

        val yRow = planes[0].rowStride
        val yPixel = planes[0].pixelStride
        val uvRow = planes[1].rowStride
        val uvPixel = planes[1].pixelStride
        val vRow = planes[2].rowStride
        val vPixel = planes[2].pixelStride

        for (y in 0 until height) {
            for (x in 0 until width) {
                val lum = yBytes[y * yRow + x * yPixel].toInt() and 0xff
                val u = (uBytes[(y shr 1) * uvRow + (x shr 1) * uvPixel].toInt() and 0xff) - 128
                val v = (vBytes[(y shr 1) * vRow + (x shr 1) * vPixel].toInt() and 0xff) - 128
                // Coefficients times 1024: 1.402, 0.344, 0.714, 1.772.
                val r = clamp(lum + ((1436 * v) shr 10))
                val g = clamp(lum - ((352 * u + 731 * v) shr 10))
                val b = clamp(lum + ((1815 * u) shr 10))
                argb[y * width + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        output.setPixels(argb, 0, width, 0, 0, width, height)
    }

    private fun copy(buffer: ByteBuffer, reuse: ByteArray): ByteArray {
        val source = buffer.duplicate()
        source.rewind()
        val bytes = if (reuse.size == source.remaining()) reuse else ByteArray(source.remaining())
        source.get(bytes)
        return bytes
    }

    private fun clamp(value: Int) = if (value < 0) 0 else if (value > 255) 255 else value
}
