package com.renledor.utils

import android.graphics.Bitmap
import com.renledor.data.BoundingRect
import org.opencv.android.Utils as CVUtils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Finds the page in an image: the largest convex four-sided outline among the image's edges.
 */
object DetectBox {

    /** Longest side the search runs at; larger images are shrunk first. */
    private const val DETECT_SIDE = 500.0

    /** A page must cover at least this share of the image. */
    private const val MIN_AREA_FRACTION = 0.1

    /**
     * Corners of the page in the bitmap turned clockwise by angle degrees and scaled to the device
     * width, the space the scan and crop views draw in; null when no page is found.
     */
    fun findCorners(bitmap: Bitmap, angle: Int): BoundingRect? {
        val mat = Mat()
        CVUtils.bitmapToMat(bitmap, mat)
        Utils.rotateMat(mat, angle)
        val corners = findCorners(mat)
        val ratio = Utils.getDeviceWidth().toDouble() / mat.cols()
        mat.release()
        return corners?.let { BoundingRect().apply { fromPoints(it, ratio, ratio) } }
    }

    /**
     * Corners of the page in the Mat's own pixels, in BoundingRect.fromPoints order: top-right,
     * top-left, bottom-left, bottom-right; null when no page is found.
     */
    fun findCorners(src: Mat): List<Point>? {
        val scale = Math.min(1.0, DETECT_SIDE / Math.max(src.cols(), src.rows()))
        val gray = Mat()
        when (src.channels()) {
            4 -> Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY)
            3 -> Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGB2GRAY)
            else -> src.copyTo(gray)
        }
        if (scale < 1.0) Imgproc.resize(gray, gray, Size(), scale, scale, Imgproc.INTER_AREA)

        Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
        // Canny's thresholds follow the image: Otsu's split between page and ground is the high
        // one, half of it the low one.
        val edges = Mat()
        val otsu = Imgproc.threshold(gray, edges, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU)
        Imgproc.Canny(gray, edges, otsu * 0.5, otsu)
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))
        Imgproc.dilate(edges, edges, kernel)

        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        val minArea = gray.total() * MIN_AREA_FRACTION
        listOf(gray, edges, kernel, hierarchy).forEach { it.release() }

        var best: Array<Point>? = null
        var bestArea = minArea
        for (contour in contours) {
            val curve = MatOfPoint2f(*contour.toArray())
            val approx = MatOfPoint2f()
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true)
            val points = approx.toArray()
            if (points.size == 4) {
                val area = Imgproc.contourArea(approx)
                if (area > bestArea && Imgproc.isContourConvex(MatOfPoint(*points))) {
                    best = points
                    bestArea = area
                }
            }
            listOf(contour, curve, approx).forEach { it.release() }
        }
        val quad = best ?: return null
        val full = quad.map { Point(it.x / scale, it.y / scale) }

        // Top-left has the smallest x + y and bottom-right the largest; top-right has the smallest
        // y - x and bottom-left the largest.
        return listOf(
            full.minByOrNull { it.y - it.x }!!,
            full.minByOrNull { it.x + it.y }!!,
            full.maxByOrNull { it.y - it.x }!!,
            full.maxByOrNull { it.x + it.y }!!
        )
    }
}
