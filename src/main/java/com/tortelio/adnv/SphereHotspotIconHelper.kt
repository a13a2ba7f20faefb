/*
 * Draws hotspot marker bitmaps and wraps them in the panorama library's image and hotspot types.
 * getIcon layers three things on one canvas: a filled circle in the hotspot's color, a thin white
 * ring and the vector icon. getPLImage and getPLHotspot both call getIcon. getPLHotspot also sizes
 * the marker from the current camera field of view, so markers made after a zoom come out at a
 * different size.
 */
package com.tortelio.adnv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.utils.GloColor
import com.tortelio.PLImage
import com.tortelio.PLView
import com.tortelio.hotspots.PLHotspot

class SphereHotspotIconHelper(val context: Context, val plView: PLView) {

    /**
     * Собираем иконку маркера на основе данных Hotspot
     *
     * @param hotspotPack Hotspot
     * @return иконка маркера
     */
    fun getIcon(hotspotPack: HotspotPack): Bitmap {
        val fillPaint = Paint().apply {
            style = Paint.Style.FILL
            color = GloColor.parsGloColor(hotspotPack.color, 0)
            isAntiAlias = true
        }
        val strokePaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f.toPx()
            color = Color.WHITE
            isAntiAlias = true
        }

        // Sizes are given in dp and scaled by screen density; at density 2 the marker is 64 px
        // square and the ring inset is 0.6 px.
        val width = 32f.toPx()
        val offset = 0.3f.toPx()
        val bitmap = Bitmap.createBitmap(width.toInt(), width.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawOval(RectF(0f, 0f, width, width), fillPaint)

        val bitmapResource = getBitmapFromVectorDrawable(context, hotspotPack.iconRes)
        // apply sets the shared stroke paint to 0.5 dp before drawing, so the ring uses that width
        // and not the 4 dp set earlier.
        canvas.drawOval(RectF(offset, offset, width - offset, width - offset), strokePaint.apply { strokeWidth = 0.5f.toPx() })
        // The icon is drawn at its own intrinsic size from a 4 dp inset; a 24 dp icon fills the
        // circle with equal 4 dp margins.
        canvas.drawBitmap(bitmapResource, 4f.toPx(), 4f.toPx(), strokePaint)
        return bitmap
    }

    private fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableId)!!
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The bounds must match the bitmap, or the drawable would draw nothing or be clipped.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun getPLImage(hotspotPack: HotspotPack): PLImage {
        val bitmap = getIcon(hotspotPack)
        return PLImage(bitmap, false)
    }

    fun getPLHotspot(identifier: Long, hotspotPack: HotspotPack): PLHotspot {
        val bitmap = getIcon(hotspotPack)
        val plImage = PLImage(bitmap, false)
        // The divisor is 8000 dp converted to px. For example, at density 2 with a field of view
        // of 90, it is 90 / 4000 = 0.0225, used for both width and height.
        val horizontalWidth = plView.panorama.camera.fov / 8000f.toDp()
        val verticalWidth = horizontalWidth
        return PLHotspot(identifier, plImage, hotspotPack.latitude, hotspotPack.longitude, horizontalWidth, verticalWidth).apply {
            // Attaches the source pack so code that handles hotspot clicks can read it back from
            // the hotspot.
            data = hotspotPack
        }
    }

    private fun Float.toPx() = this * plView.resources.displayMetrics.density

    private fun Float.toDp() = this / plView.resources.displayMetrics.density
}
