package com.renledor.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.renledor.data.BoundingRect

/**
 * Overlay on the camera preview outlining the page found in the latest frame; draws nothing while
 * boundingRect is null. Corners are in this view's pixels.
 */
class ScanView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var boundingRect: BoundingRect? = null
        set(value) {
            field = value
            invalidate()
        }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(70, 33, 150, 243)
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = Color.rgb(33, 150, 243)
    }

    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = boundingRect ?: return
        path.reset()
        path.moveTo(rect.topLeft.x.toFloat(), rect.topLeft.y.toFloat())
        path.lineTo(rect.topRight.x.toFloat(), rect.topRight.y.toFloat())
        path.lineTo(rect.bottomRight.x.toFloat(), rect.bottomRight.y.toFloat())
        path.lineTo(rect.bottomLeft.x.toFloat(), rect.bottomLeft.y.toFloat())
        path.close()
        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, strokePaint)
    }
}
