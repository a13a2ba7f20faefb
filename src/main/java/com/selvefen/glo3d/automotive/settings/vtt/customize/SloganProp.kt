/*
 * Holds the slogan's text, style and placement on a canvas, and crops the matching band out of a
 * background bitmap. Its limits reuse the canvas fractions that the logo layout uses.
 */
package com.selvefen.glo3d.automotive.settings.vtt.customize

import android.graphics.Bitmap

import com.selvefen.glo3d.utils.GloColor

class SloganProp(val canvasWidth: Float, val canvasHeight: Float, val bg: Bitmap) {
    companion object {
        fun maxWidth(canvasWidth: Float): Float {
            return canvasWidth / 2
        }
        fun maxHeight(canvasHeight: Float):Float {
            return canvasHeight * 8.5f / 18 / 3
        }
    }

    var content = ""
    var fontColor: String? = "73,73,73"
        set(value) {
            field = value
        }

    /**
     * Recomputed from fontColor on every read.
     */
    val color get() = GloColor.parsGloColor(fontColor, 0)
    var fontName = SloganFont.Arial

    var isBold = false
    var isItalic = false

    private var baseTopMargin = 8.5f * canvasHeight / 18 / 6
    private var baseLeftRightMargin = canvasWidth / 4 + canvasWidth / 40
    /**
     * Half the canvas minus two canvas/40 gaps, e.g. 600 - 60 = 540 on a 1200-wide canvas, with
     * leftMargin at 300 + 30 = 330.
     */
    var width = maxWidth(canvasWidth).toInt() - (canvasWidth / 40 * 2).toInt()
    var height = maxHeight(canvasHeight).toInt()
    var topMargin = baseTopMargin.toInt()
    var leftMargin = baseLeftRightMargin.toInt()

    /**
     * Crops bg starting at a quarter of its width and bg.height * 8.5 / 18 / 6 down, at the
     * companion's max size. The region stays inside bg: the crop ends at 3/4 of the width.
     */
    val cropped: Bitmap get() {
        val scaledT = bg.width / 4f
        val scaledR = bg.height * 8.5f / 18 / 6
        val scaledW = maxWidth(bg.width.toFloat())
        val scaledH = maxHeight(bg.height.toFloat())
        return Bitmap.createBitmap(bg, scaledT.toInt(), scaledR.toInt(), scaledW.toInt(), scaledH.toInt())
    }
}
