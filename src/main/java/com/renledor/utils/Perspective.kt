/*
 * Warps a four-cornered region of an image onto an upright rectangle with OpenCV, taking the image
 * either from a bitmap or from an existing Mat. Both public methods divide the corner points by
 * ratio to get source coordinates. They then ask getHWRatio for the region's width-to-height
 * proportion and size the output from the longer of the top and bottom edges. Last, they build and
 * apply a perspective transform. getHWRatio works on corners placed relative to the image centre
 * and falls back to plain edge lengths when the corners show no perspective.
 */
package com.renledor.utils

import android.graphics.Bitmap
import com.renledor.data.BoundingRect
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

object Perspective {

    fun getPerspectiveTransform(bitmap: Bitmap, boundingRect: BoundingRect, ratio: Double): Mat {
        val topLeft = boundingRect.topLeft
        val topRight = boundingRect.topRight
        val bottomLeft = boundingRect.bottomLeft
        val bottomRight = boundingRect.bottomRight
        val src_mat: Mat =
            Mat(4, 1, CvType.CV_32FC2)
        val dst_mat: Mat =
            Mat(4, 1, CvType.CV_32FC2)
        // Source corners are packed as top-left, bottom-left, bottom-right, top-right, because
        // getPerspectiveTransform pairs points by position and the destination corners follow the
        // same order.
        src_mat.put(
            0,
            0,
            topLeft.x / ratio,
            topLeft.y / ratio,
            bottomLeft.x / ratio,
            bottomLeft.y / ratio,
            bottomRight.x / ratio,
            bottomRight.y / ratio,
            topRight.x / ratio,
            topRight.y / ratio
        )
        // The returned value is width divided by height, so a value of 2 with a width of 300 gives
        // a height of 150.
        val ratioH_W = getHWRatio(
            topLeft,
            topRight,
            bottomLeft,
            bottomRight,
            bitmap.width,
            bitmap.height,
            ratio
        )
        var height: Double
        var width: Double
        // When the ratio comes out as positive infinity, the size falls back to the vertical gap
        // from top-left to bottom-left and the horizontal gap from top-left to top-right.
        if (ratioH_W == Double.POSITIVE_INFINITY) {
            height = bottomLeft.y - topLeft.y
            width = topRight.x - topLeft.x
        } else {
            // Width is the longer of the bottom and top edge lengths, measured from the corner
            // points as given rather than divided by ratio.
            width = max(
                sqrt(
                    (bottomRight.x - bottomLeft.x).pow(2.0) +
                            (bottomRight.y - bottomLeft.y).pow(2.0)
                ), sqrt(
                    (topRight.x - topLeft.x).pow(2.0) +
                            (topRight.y - topLeft.y).pow(2.0)
                )
            )
            height = width / ratioH_W
        }
        // Destination corners (0,0), (0,height), (width,height), (width,0) match the top-left,
        // bottom-left, bottom-right, top-right order of src_mat.
        dst_mat.put(0, 0, 0.0, 0.0, 0.0, height, width, height, width, 0.0)
        val M = Imgproc.getPerspectiveTransform(src_mat, dst_mat)

        val src = Mat()
        Utils.bitmapToMat(bitmap, src)
        // dst only serves as the output Mat, and warpPerspective gives it the size width by
        // height.
        val dst = src.clone()

        Imgproc.warpPerspective(src, dst, M, Size(width, height))
        return dst
    }

    /**
     * Follows the same steps as the bitmap version, but reads the image size for getHWRatio from
     * the Mat and warps a clone, so sourceMat itself is never written.
     */
    fun getPerspectiveTransform(sourceMat: Mat, boundingRect: BoundingRect, ratio: Double): Mat {
        val src = sourceMat.clone()
        val src_mat = Mat(4, 1, CvType.CV_32FC2)
        val dst_mat = Mat(4, 1, CvType.CV_32FC2)
        val topLeft = boundingRect.topLeft
        val topRight = boundingRect.topRight
        val bottomLeft = boundingRect.bottomLeft
        val bottomRight = boundingRect.bottomRight
        src_mat.put(
            0,
            0,
            topLeft.x / ratio,
            topLeft.y / ratio,
            bottomLeft.x / ratio,
            bottomLeft.y / ratio,
            bottomRight.x / ratio,
            bottomRight.y / ratio,
            topRight.x / ratio,
            topRight.y / ratio
        )
        val ratioHeightToWidth = getHWRatio(
            topLeft,
            topRight,
            bottomLeft,
            bottomRight,
            src.width(),
            src.height(),
            ratio
        )
        val bottomWidth = sqrt(
            (bottomRight.x - bottomLeft.x).pow(2.0) + (bottomRight.y - bottomLeft.y).pow(2.0)
        )
        val topWidth = sqrt(
            (topRight.x - topLeft.x).pow(2.0) + (topRight.y - topLeft.y).pow(2.0)
        )
        // Both lines share the infinity check: on infinity, width and height are axis-aligned
        // differences, and otherwise height is derived from width through the ratio.
        val width = if (ratioHeightToWidth == Double.POSITIVE_INFINITY) topRight.x - topLeft.x else max(bottomWidth, topWidth)
        val height = if (ratioHeightToWidth == Double.POSITIVE_INFINITY) bottomLeft.y - topLeft.y else width / ratioHeightToWidth
        dst_mat.put(0, 0, 0.0, 0.0, 0.0, height, width, height, width, 0.0)
        val M = Imgproc.getPerspectiveTransform(src_mat, dst_mat)
        val dst = src.clone()
        Imgproc.warpPerspective(src, dst, M, Size(width, height))
        return dst
    }

    // Estimates the real aspect ratio of the quadrilateral, correcting for perspective distortion
    private fun getHWRatio(
        topLeft: Point,
        topRight: Point,
        bottomLeft: Point,
        bottomRight: Point,
        width: Int,
        height: Int,
        ratio: Double
    ): Double {
        // Corners are first scaled by ratio and then shifted so the image centre becomes the
        // origin, which the projective formulas below take as the principal point.
        val x1 = topLeft.x / ratio
        val y1 = topLeft.y / ratio
        val x2 = topRight.x / ratio
        val y2 = topRight.y / ratio
        val x3 = bottomLeft.x / ratio
        val y3 = bottomLeft.y / ratio
        val x4 = bottomRight.x / ratio
        val y4 = bottomRight.y / ratio
        val centerX = width / 2.0f
        val centerY = height / 2.0f
        val x_1 = x1 - centerX
        val x_2 = x2 - centerX
        val x_3 = x3 - centerX
        val x_4 = x4 - centerX
        val y_1 = y1 - centerY
        val y_2 = y2 - centerY
        val y_3 = y3 - centerY
        val y_4 = y4 - centerY

        // These cross-product terms yield k2 and k3, the factors that tie the top-right and
        // bottom-left corners to the other two, and both equal 1 when the corners form a
        // parallelogram with no perspective.
        val distortFactor =
            (y_1 - y_4) * x_3 - (x_1 - x_4) * y_3 + x_1 * y_4 - y_1 * x_4
        val dy3Factor = (y_1 - y_4) * x_2 - (x_1 - x_4) * y_2 + x_1 * y_4 - y_1 * x_4

        val k2 = dy3Factor / ((y_3 - y_4) * x_2 - (x_3 - x_4) * y_2 + x_3 * y_4 - y_3 * x_4)
        val k3 = distortFactor / ((y_2 - y_4) * x_3 - (x_2 - x_4) * y_3 + x_2 * y_4 - y_2 * x_4)

        // Estimates the squared focal length; when k2 or k3 is 1 the denominator is zero and the
        // result is not finite, which the check at the end handles for the case where both are 1.
        val f_squared_raw =
            -((k2 * y_3 - y_1) * (k3 * y_2 - y_1) + (k2 * x_3 - x_1) * (k3 * x_2 - x_1)) /
                    ((k2 - 1) * (k3 - 1))
        // Compares the top edge with the left edge after back-projecting both with that focal
        // length, giving width over height.
        val whRatio = sqrt(
            ((k3 - 1).pow(2.0) + (k3 * y_2 - y_1).pow(2.0) / f_squared_raw + (k3 * x_2 - x_1).pow(2.0) / f_squared_raw) /
                    ((k2 - 1).pow(2.0) + (k2 * y_3 - y_1).pow(2.0) / f_squared_raw + (k2 * x_3 - x_1).pow(2.0) / f_squared_raw)
        )
        var whRatioFinal = whRatio
        // Without perspective, the ratio is the top edge length over the left edge length; for
        // example, top-right 300 units right of top-left and bottom-left 150 units below it gives
        // sqrt(90000 / 22500) = 2.
        if (k3 == 1.0 && k2 == 1.0) {
            val y21 = y_2 - y_1;
            val y23 = y_3 - y_1;
            val x21 = x_2 - x_1;
            val x23 = x_3 - x_1;
            whRatioFinal = sqrt(
                ((x21.pow(2.0) + y21.pow(2.0)) /
                        (x23.pow(2.0) + y23.pow(2.0)))
            )
        }
        return whRatioFinal
    }

}
