package com.selvefen.glo3d.view.cp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.view.View

/**
 * Hue/saturation wheel inside the padding: hue runs counter-clockwise from red at three o'clock
 * (yellow-green at twelve, cyan at nine), saturation from white at the centre to full at the rim.
 * This is the layout CustomColorPickerView reads colours from.
 */
class CustomColorPalette(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val cx = paddingLeft + (w - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (h - paddingTop - paddingBottom) / 2f
        val radius = radius(w, h)
        if (radius <= 0f) return
        // Sweep gradients turn clockwise on screen, so the hues are listed in falling order.
        val hues = IntArray(7) { i -> Color.HSVToColor(floatArrayOf((360f - 60f * i) % 360f, 1f, 1f)) }
        val sweep = SweepGradient(cx, cy, hues, null)
        val whiteCentre = RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP)
        paint.shader = ComposeShader(sweep, whiteCentre, PorterDuff.Mode.SRC_OVER)
    }

    private fun radius(w: Int, h: Int): Float =
        minOf(w - paddingLeft - paddingRight, h - paddingTop - paddingBottom) / 2f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = radius(width, height)
        if (radius <= 0f) return
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        canvas.drawCircle(cx, cy, radius, paint)
    }
}
