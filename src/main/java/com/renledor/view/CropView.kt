package com.renledor.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import com.renledor.data.BoundingRect
import org.opencv.core.Point

/**
 * The photo with the page outline over it. Dragging near a corner moves that corner, kept inside
 * the view. Corners are in this view's pixels.
 */
class CropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    var boundingRect = BoundingRect()
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density

    /** How far from a corner, in pixels, a touch still grabs it. */
    private val touchRadius = 40 * density
    private val handleRadius = 12 * density

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.rgb(33, 150, 243)
    }

    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(160, 33, 150, 243)
    }

    private val path = Path()

    /** The corner being dragged: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; -1 none. */
    private var dragged = -1

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val corners = corners()
        path.reset()
        path.moveTo(corners[0].x.toFloat(), corners[0].y.toFloat())
        for (i in 1..3) path.lineTo(corners[i].x.toFloat(), corners[i].y.toFloat())
        path.close()
        canvas.drawPath(path, linePaint)
        corners.forEach { canvas.drawCircle(it.x.toFloat(), it.y.toFloat(), handleRadius, handlePaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragged = -1
                var nearest = touchRadius.toDouble()
                corners().forEachIndexed { i, p ->
                    val d = Math.hypot(p.x - event.x, p.y - event.y)
                    if (d <= nearest) {
                        nearest = d
                        dragged = i
                    }
                }
                if (dragged >= 0) parent?.requestDisallowInterceptTouchEvent(true)
                return dragged >= 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragged < 0) return false
                val p = Point(
                    event.x.coerceIn(0f, width.toFloat()).toDouble(),
                    event.y.coerceIn(0f, height.toFloat()).toDouble()
                )
                when (dragged) {
                    0 -> boundingRect.topLeft = p
                    1 -> boundingRect.topRight = p
                    2 -> boundingRect.bottomRight = p
                    else -> boundingRect.bottomLeft = p
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasDragging = dragged >= 0
                dragged = -1
                return wasDragging
            }
        }
        return super.onTouchEvent(event)
    }

    private fun corners() = arrayOf(
        boundingRect.topLeft, boundingRect.topRight, boundingRect.bottomRight, boundingRect.bottomLeft
    )
}
