/*
 * Draws a car-scan guide: a thick oval inset a tenth of the view on each side, a thinner centered
 * circle inside it, and an instruction sentence running down the left margin.
 */
package com.selvefen.glo3d.activity.videoscan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.selvefen.glo3d.R

class AutomotiveGuidLineView @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
	
	private val paintLine = Paint()
	private val paintText = Paint()
	private val text = "Start from side of the car and try to keep the car on the centre at all time"
	private val bound = Rect()
	
	init {
		paintLine.isAntiAlias = true
		paintLine.style = Paint.Style.STROKE
		paintLine.color = Color.parseColor("#ff796eff")
		
		paintText.isAntiAlias = true
		paintText.color = Color.LTGRAY
		paintText.style = Paint.Style.FILL
		paintText.textSize = this.resources.getDimensionPixelSize(R.dimen.text_caption).toFloat()
		// Text and size are fixed, so the bounds are measured once here and reused on every draw.
		paintText.getTextBounds(text, 0, text.length, bound)
	}
	
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val width = this.width
		val height = this.height
		
		val centerX = width / 2f
		val marginY = height / 10f
		val marginX = width / 10f
		
		paintLine.strokeWidth = 6f
		canvas.drawOval(marginX, marginY, width - marginX, height - marginY, paintLine)
		
		paintLine.strokeWidth = 3f
		// For example, width 1000 gives marginX 100, centerX 500 and radius 390.
		canvas.drawCircle(centerX, height / 2f, centerX - (marginX + 10f), paintLine)
		
		canvas.save()
		
		// After a quarter turn the x axis points down and y points left, so y = -marginX/2 puts
		// the baseline half a margin in from the left edge.
		canvas.rotate(90f)
		canvas.drawText(text, (height - bound.width()).toFloat() / 2f, -1 * (marginX / 2f), paintText)
		canvas.restore()
	}
}
