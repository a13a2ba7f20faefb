/*
 * Fits a logo into a slot whose size limits come from the canvas size, places it with margins, and
 * can render it tilted toward one side. The init block sets the size and margins once from the
 * logo's aspect ratio. getScaledPerspective then scales the logo to that size and passes it to
 * perspectiveTransformation.
 */
package com.selvefen.glo3d.automotive.settings.vtt.customize

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF

class LRLogoProp(val logo: Bitmap, val canvasWidth: Float, val canvasHeight: Float) {


    companion object {
        /**
         * For a 1200x540 canvas this returns "260*85px": maxWidth is 300 - 40 and maxHeight is 540
         * * 8.5 / 18 / 3.
         */
        fun optimumSize(canvasWidth: Float, canvasHeight: Float): String {
            return "${maxWidth(canvasWidth).toInt()}*${maxHeight(canvasHeight).toInt()}px"
        }
        fun maxWidth(canvasWidth: Float):Float {
            return canvasWidth / 4 - canvasWidth / 30
        }
        fun maxHeight(canvasHeight: Float):Float {
            return canvasHeight * 8.5f / 18 / 3
        }
    }

    private var baseTopMargin = 8.5f * canvasHeight / 18 / 6
    private var baseLeftRightMargin = canvasWidth / 30

    private var maxWidth = maxWidth(canvasWidth)
    private var maxHeight = maxHeight(canvasHeight)
    /**
     * The width if the height filled maxHeight, keeping the aspect ratio; nominateHeight is the
     * height if the width filled maxWidth.
     */
    private var nominateWidth = maxHeight / logo.height * logo.width
    private var nominateHeight = maxWidth / logo.width * logo.height

    fun getScaledPerspective(fromRight: Boolean): Bitmap {
        return perspectiveTransformation(Bitmap.createScaledBitmap(logo, width, height, true), fromRight)!!
    }

    var height: Int
    var width: Int

    var topMargin: Int
    var leftMargin: Int
    var rightMargin: Int
    /**
     * LRlogo's left margin is decided from right to left just like slogan.
     * */
    var leftMarginToRight: Int

    init {
        // The logo fits to height unless that overflows the width. With limits 260 and 85, a
        // 200x100 logo becomes 170x85 and a 1000x100 logo becomes 260x26.
        if (nominateWidth <= maxWidth) {
            height = maxHeight.toInt()
            width = nominateWidth.toInt()
        } else {
            height = nominateHeight.toInt()
            width = maxWidth.toInt()
        }
        // Centers the logo in the maxHeight band; for 260x26 on a 540-high canvas, 42.5 + 29.5
        // gives 72.
        topMargin = (baseTopMargin + (maxHeight - height) / 2).toInt()
        leftMargin = baseLeftRightMargin.toInt()
        rightMargin = baseLeftRightMargin.toInt()
        // The left edge for right alignment, e.g. 1200 - 260 - 40 = 900.
        leftMarginToRight = (canvasWidth - width - rightMargin).toInt()
    }

    /**
     * Perspective transformation of the logo, tilted for the right or the left side.
     * */
    fun perspectiveTransformation(bitmap: Bitmap?, fromRight: Boolean): Bitmap? {
        if(bitmap == null) return null
        var originWidth = (bitmap.width).toFloat()
        var paddingHeight = (bitmap.height).toFloat()
        // On the chosen side, the top corner drops by a twelfth of the height and the bottom
        // corner rises by twice that, which shortens that edge.
        val outerPadding = paddingHeight / 12

        val pre1 = if (fromRight) PointF(0f,0f) else PointF(0f, outerPadding)
        val pre2 = if (fromRight) PointF(originWidth, outerPadding) else PointF(originWidth, 0f)
        val pre3 = if (fromRight) PointF(0f,paddingHeight) else PointF(0f, paddingHeight - outerPadding*2)
        val pre4 = if(fromRight) PointF(originWidth, paddingHeight - outerPadding*2) else PointF(originWidth, paddingHeight)

        val bmpMatrix = Matrix()
        val src = floatArrayOf(
                0f, 0f,
                bitmap.width.toFloat(), 0f,
                bitmap.width.toFloat(), bitmap.height.toFloat(),
                0f, bitmap.height.toFloat()
        )

        // This follows the src corner order, so pre4 is bottom-right and pre3 is bottom-left.
        val dst = floatArrayOf(
            pre1.x, pre1.y,
            pre2.x, pre2.y,
            pre4.x, pre4.y,
            pre3.x, pre3.y
        )
        bmpMatrix.setPolyToPoly(src, 0, dst, 0, 4)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, bmpMatrix, true)
    }
}
