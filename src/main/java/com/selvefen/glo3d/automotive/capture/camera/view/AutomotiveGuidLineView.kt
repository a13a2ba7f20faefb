/*
 * Draws a capture guide over its children: a light gray cross through the centre, an oval inset by
 * 10% of each side, and a thinner circle centred just inside the oval's top and bottom. While
 * measuring, it also pads itself by 10% of the given size, so children keep the same inset.
 */
package com.selvefen.glo3d.automotive.capture.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout

class AutomotiveGuidLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val paintGuidLine = Paint()
    private val paintGridLine = Paint()
    private val text = "Start from side of the car and try to keep the car on the centre at all time"
    private val bound = Rect()

    init {
        paintGuidLine.isAntiAlias = true
        paintGuidLine.style = Paint.Style.STROKE
        paintGuidLine.color = Color.parseColor("#ff796eff")
        // A layout with no background skips onDraw unless drawing is turned on.
        setWillNotDraw(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)

        val topPadding = (h * 10f / 100f).toInt()
        val leftPadding = (w * 10f / 100f).toInt()

        // Padding is set after super.onMeasure has already measured the children, so they see it
        // on a later measure pass. onDraw ignores padding and uses the full width and height.
        setPadding(leftPadding, topPadding, leftPadding, topPadding)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paintGridLine.strokeWidth = 2.5f
        paintGridLine.color = Color.LTGRAY

        val CenterY = 0 + height / 2
        val CenterX = 0 + width / 2


        canvas.drawLine(0F, CenterY.toFloat(), width * 1F, CenterY.toFloat(), paintGridLine)
        canvas.drawLine(CenterX.toFloat(), 0F, CenterX.toFloat(), height * 1F, paintGridLine)

        val h = height / 2F
        val w = width / 2F

        val y = height * 10f / 100f
        val x = width * 10f / 100f
        // For example, a height of 1000 gives h 500 and y 100, so r is 396. The circle then sits 4
        // px inside the oval, which spans y 100 to 900.
        val r = h - (y + 4)
        paintGuidLine.strokeWidth = 6F
        canvas.drawOval(x, y, width - x, height - y, paintGuidLine)
        paintGuidLine.strokeWidth = 3F
        canvas.drawCircle(w, h, r, paintGuidLine)
    }


}
