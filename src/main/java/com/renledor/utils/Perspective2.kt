/*
 * Turns a four-cornered region of a bitmap into an upright rectangle whose size is the average of
 * its opposite side lengths. transformPerspective first hands the corners to fromPoints2 and then
 * reads them back to build source points, output size and destination points. The corner order in
 * toMat and in computeDestinationShapeCoordsMat must therefore stay matched.
 */
package com.renledor.utils

import android.graphics.Bitmap
import com.renledor.data.BoundingRect
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.sqrt

object Perspective2 {

    /**
     * The returned Mat is new and belongs to the caller, while the intermediate image Mat is
     * released before returning.
     */
    fun transformPerspective(sourceImage: Bitmap, boundingRect: BoundingRect, ratio: Double): Mat {
        // fromPoints2 gets the corners as top-right, top-left, bottom-left, bottom-right, with
        // ratio as both of its last arguments; it runs before any corner is read, so its effect on
        // boundingRect decides every later step.
        boundingRect.fromPoints2(arrayListOf(
            boundingRect.topRight,
            boundingRect.topLeft,
            boundingRect.bottomLeft,
            boundingRect.bottomRight
        ), ratio, ratio)
        val imageMat = sourceImage.toMat()
        val sourceCoordinates = boundingRect.toMat()
        val destinationSize = computeDestinationImageSize(boundingRect)
        val destinationImageMat = Mat.zeros(destinationSize, imageMat.type())
        val destinationCoordinates = computeDestinationShapeCoordsMat(destinationImageMat)
        val perspectiveTransform =
            Imgproc.getPerspectiveTransform(sourceCoordinates, destinationCoordinates)
        Imgproc.warpPerspective(imageMat, destinationImageMat, perspectiveTransform, destinationSize)
        imageMat.release()
        return destinationImageMat
    }

    private fun computeDestinationImageSize(boundingRect: BoundingRect): Size {
        val widthA = calculateDistance(boundingRect.topLeft, boundingRect.topRight)
        val widthB = calculateDistance(boundingRect.bottomLeft, boundingRect.bottomRight)
        val heightA = calculateDistance(boundingRect.topLeft, boundingRect.bottomLeft)
        val heightB = calculateDistance(boundingRect.topRight, boundingRect.bottomRight)

        // Averages opposite sides, so a top of 400 and a bottom of 380 give a width of 390.
        return Size((widthA + widthB) / 2, (heightA + heightB) / 2)
    }

    private fun calculateDistance(point1: Point, point2: Point): Double {
        return sqrt((point2.x - point1.x) * (point2.x - point1.x) + (point2.y - point1.y) * (point2.y - point1.y))
    }

    private fun computeDestinationShapeCoordsMat(imageMat: Mat): MatOfPoint2f {
        // The order top-left, top-right, bottom-left, bottom-right matches BoundingRect.toMat,
        // since getPerspectiveTransform pairs points by index.
        val destinationCoords = arrayOf(
            Point(0.0, 0.0),
            Point(imageMat.cols().toDouble(), 0.0),
            Point(0.0, imageMat.rows().toDouble()),
            Point(imageMat.cols().toDouble(), imageMat.rows().toDouble())
        )
        val destinationCoordsMat = MatOfPoint2f()
        destinationCoordsMat.fromArray(*destinationCoords)

        return destinationCoordsMat
    }

    private fun BoundingRect.toMat(): MatOfPoint2f {
        val matOfPoint = arrayOf(
            this.topLeft,
            this.topRight,
            this.bottomLeft,
            this.bottomRight,
        )
        return MatOfPoint2f().apply { fromArray(*matOfPoint) }
    }

    private fun Bitmap.toMat(): Mat {
        val mat = Mat()
        Utils.bitmapToMat(this, mat)
        return mat
    }
}
