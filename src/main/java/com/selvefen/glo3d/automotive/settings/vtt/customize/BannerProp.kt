package com.selvefen.glo3d.automotive.settings.vtt.customize

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF

/**
 * Sizes a banner to fit a box 70% of the canvas wide and 10% high, placed 87% down and 15% in from
 * the left. The box is centred and the banner's aspect ratio is kept.
 */
class BannerProp(val banner: Bitmap, val canvasWidth: Float, val canvasHeight: Float) {
    private var baseTopMargin = 87f * canvasHeight / 100f
    private var baseLeftRightMargin = 15f * canvasWidth / 100f
    private var maxWidth = maxWidth(canvasWidth)
    private var maxHeight = maxHeight(canvasHeight)
    /**
     * Width the banner would have if scaled to fill maxHeight. For a 1000x500 canvas and a 400x100
     * banner this is 50/100*400 = 200.
     */
    private var nominateWidth = (maxHeight / banner.height) * banner.width
    /**
     * Height the banner would have if scaled to fill maxWidth. Both values depend on maxWidth and
     * maxHeight being assigned on the lines above first.
     */
    private var nominateHeight = (maxWidth / banner.width) * banner.height
    var height: Int
    var width: Int
    var topMargin: Int
    var leftMargin: Int


    val scaledPerspective: Bitmap
        get() {
            // The !! cannot fail here because the argument is never null.
            return perspectiveTransformation(Bitmap.createScaledBitmap(banner, width, height, true))!!
        }

    /**
     * Menerapkan transformasi perspektif pada [bitmap].
     * Mengembalikan null jika [bitmap] null.
     */
    fun perspectiveTransformation(bitmap: Bitmap?): Bitmap? {
        bitmap ?: return null

        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()

        // Mendapatkan -per 4 sudut- titik koordinat mana saja yang akan dijadikan ujung-ujung gambar hasil transformasi
        //
        // Titik bawah-kiri digeser ke kanan sejauh margin, dan titik bawah-kanan digeser ke kiri
        // sejauh dua kali margin.
        val margin = h / 12f

        val a = PointF(0f, 0f)
        val d = PointF(w, 0f)
        // The bottom edge is narrowed unevenly: margin from the left, twice the margin from the
        // right.
        val b = PointF(margin, h)
        val c = PointF(w - margin * 2, h)

        val matrix = Matrix()

        val sourcePoints = floatArrayOf(
                0f, 0f,
                bitmap.width.toFloat(), 0f,
                bitmap.width.toFloat(), bitmap.height.toFloat(), // nilai ini bukan c di atas, tapi jumlah pixel bitmap banner dari bawah ke atas
                0f, bitmap.height.toFloat())

        val destinationPoints = floatArrayOf(
                a.x, a.y,
                d.x, d.y,
                c.x, c.y,
                b.x, b.y)

        // The matrix maps the full rectangle onto the narrowed shape. Both arrays list corners in
        // the same order: top-left, top-right, bottom-right, bottom-left.
        matrix.setPolyToPoly(sourcePoints, 0, destinationPoints, 0, 4)

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }


    init {
        /**
         * Properti [topMargin] dan [leftMargin] dikombinasikan dengan [baseTopMargin] dan [baseLeftRightMargin].
         */
        height = if (nominateWidth <= maxWidth) {
            // gunakan maxHeight sebagai height
            maxHeight.toInt()
        } else {
            nominateHeight.toInt()
        }
        // Centres the banner vertically in the box. With the example above, height = 50 gives
        // topMargin = 435.
        topMargin = (baseTopMargin + ((maxHeight - height) / 2)).toInt()

        width = if (nominateWidth <= maxWidth) {
            // jika nominate width <= maxWidth maka width sesuai nominateWidth
            nominateWidth.toInt()
        } else {
            maxWidth.toInt()
        }
        // With width 200 in a 700-wide box, leftMargin = 150 + 250 = 400.
        leftMargin = (baseLeftRightMargin + ((maxWidth - width) / 2)).toInt()
    }


    /**
     * Static helper methods
     */
    companion object {
        fun optimumSize(canvasWidth: Float, canvasHeight: Float): String {
            // For a 1000x500 canvas this gives "700*50px".
            return "${maxWidth(canvasWidth).toInt()}*${maxHeight(canvasHeight).toInt()}px"
        }

        fun maxWidth(canvasWidth: Float): Float {
            return (70f * canvasWidth / 100f)
        }

        fun maxHeight(canvasHeight: Float): Float {
            return (10f * canvasHeight / 100f)
        }
    }
}
