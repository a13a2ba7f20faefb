/*
 * Draws a marker ring at one point. setPointerRadius sets its size and both stroke widths.
 * setCurrentPoint moves it. Nothing is drawn until the radius is above zero.
 */
package com.selvefen.glo3d.view.cp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.View

/**
 * Ring marking the picked point on the colour wheel: white with a thin dark edge so it shows on
 * both light and dark colours.
 */
class CustomColorPointer(context: Context) : View(context) {

    private val point = PointF()
    private var pointerRadius = 0f
    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0x99000000.toInt()
    }

    fun setPointerRadius(radius: Float) {
        pointerRadius = radius
        // Stroke widths grow with the radius. For example, radius 24 gives a white stroke of 8 and
        // an edge stroke of 3.
        whitePaint.strokeWidth = radius / 3f
        edgePaint.strokeWidth = radius / 8f
        invalidate()
    }

    fun setCurrentPoint(point: PointF) {
        // The point is copied into this view's own PointF, so the caller may reuse its object.
        this.point.set(point)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (pointerRadius <= 0f) return
        // A stroke is centred on its circle, so taking off half the width puts both rings' outer
        // edges at pointerRadius. The thin edge is drawn over the outside of the white band.
        val inner = pointerRadius - whitePaint.strokeWidth / 2f
        canvas.drawCircle(point.x, point.y, inner, whitePaint)
        canvas.drawCircle(point.x, point.y, pointerRadius - edgePaint.strokeWidth / 2f, edgePaint)
    }
}
