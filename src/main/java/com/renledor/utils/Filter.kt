package com.renledor.utils

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfFloat
import org.opencv.core.MatOfInt
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Page filters. Each takes an RGBA, RGB or grey Mat, leaves it untouched and returns a new Mat:
 * grey for grayscale and thresholdOTSU, RGB for the others.
 */
object Filter {

    enum class Filter_2 {
        Original, ThresholdOTSU, Auto, GrayScale, MagicColor
    }

    /** Share of the darkest and of the brightest pixels auto lets clip, 1% each. */
    private const val CLIP_FRACTION = 0.01

    fun original(src: Mat): Mat {
        return toRgb(src)
    }

    fun grayscale(src: Mat): Mat {
        return toGray(src)
    }

    /** Black text on white: grey, lightly blurred, split at Otsu's threshold. */
    fun thresholdOTSU(src: Mat): Mat {
        val gray = toGray(src)
        Imgproc.GaussianBlur(gray, gray, Size(3.0, 3.0), 0.0)
        Imgproc.threshold(gray, gray, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU)
        return gray
    }

    /**
     * Automatic brightness and contrast: the grey levels between the darkest and the brightest 1%
     * are stretched over 0..255, with the same gain and offset on every colour channel.
     */
    fun auto(src: Mat): Mat {
        val rgb = toRgb(src)
        val gray = toGray(src)
        val hist = Mat()
        Imgproc.calcHist(listOf(gray), MatOfInt(0), Mat(), hist, MatOfInt(256), MatOfFloat(0f, 256f))
        val counts = FloatArray(256)
        hist.get(0, 0, counts)
        val clip = gray.total() * CLIP_FRACTION
        var low = 0
        var sum = 0.0
        while (low < 255 && sum + counts[low] <= clip) sum += counts[low++]
        var high = 255
        sum = 0.0
        while (high > low && sum + counts[high] <= clip) sum += counts[high--]
        gray.release()
        hist.release()
        if (high <= low) return rgb
        val alpha = 255.0 / (high - low)
        rgb.convertTo(rgb, -1, alpha, -low * alpha)
        return rgb
    }

    /**
     * Paper turned white and shadows lifted while the ink keeps its colour: each channel is
     * compared with its own background (the page with the ink dilated and median-blurred away)
     * and the result is stretched over 0..255.
     */
    fun magicColor(src: Mat): Mat {
        val rgb = toRgb(src)
        val planes = ArrayList<Mat>()
        Core.split(rgb, planes)
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(7.0, 7.0))
        val background = Mat()
        for (plane in planes) {
            Imgproc.dilate(plane, background, kernel)
            Imgproc.medianBlur(background, background, 21)
            Core.absdiff(plane, background, plane)
            Core.bitwise_not(plane, plane)
        }
        Core.merge(planes, rgb)
        // One stretch for all channels, so coloured ink keeps its hue.
        Core.normalize(rgb, rgb, 0.0, 255.0, Core.NORM_MINMAX, CvType.CV_8UC3)
        planes.forEach { it.release() }
        background.release()
        kernel.release()
        return rgb
    }

    private fun toRgb(src: Mat): Mat {
        val dst = Mat()
        when (src.channels()) {
            4 -> Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGBA2RGB)
            1 -> Imgproc.cvtColor(src, dst, Imgproc.COLOR_GRAY2RGB)
            else -> src.copyTo(dst)
        }
        return dst
    }

    private fun toGray(src: Mat): Mat {
        val dst = Mat()
        when (src.channels()) {
            4 -> Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGBA2GRAY)
            3 -> Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGB2GRAY)
            else -> src.copyTo(dst)
        }
        return dst
    }
}
