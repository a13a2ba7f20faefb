/*
 * Draws a four-by-four guide grid over the view: light gray center lines at 2.5 px and thinner
 * gray quarter lines at 1 px.
 */
package com.selvefen.glo3d.activity.videoscan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class GridLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
	: View(context, attrs, defStyle) {
	
	private val paint = Paint()
	
	init {
		paint.isAntiAlias = true
		paint.style = Paint.Style.STROKE
	}
	
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val width = this.width
		val height = this.height
		
		paint.strokeWidth = 2.5f
		paint.color = Color.LTGRAY
		// Positions use integer division before conversion, so odd sizes round down: height 1001
		// puts the center line at 500.
		canvas.drawLine(0f, (height / 2).toFloat(), width.toFloat(), (height / 2).toFloat(), paint)
		canvas.drawLine((width / 2).toFloat(), 0f, (width / 2).toFloat(), height.toFloat(), paint)
		
		paint.strokeWidth = 1f
		paint.color = Color.GRAY
		canvas.drawLine(0f, (height / 4).toFloat(), width.toFloat(), (height / 4).toFloat(), paint)
		// Three quarters is taken from the truncated quarter, e.g. height 1001 gives 250 * 3 =
		// 750, not 750.75.
		canvas.drawLine(0f, (height / 4) * 3f, width.toFloat(), (height / 4) * 3f, paint)
		
		canvas.drawLine((width / 4).toFloat(), 0f, (width / 4).toFloat(), height.toFloat(), paint)
		canvas.drawLine((width / 4) * 3f, 0f, (width / 4) * 3f, height.toFloat(), paint)
		
	}
}
