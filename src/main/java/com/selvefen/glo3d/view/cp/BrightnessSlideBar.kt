package com.selvefen.glo3d.view.cp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.selvefen.glo3d.R

/**
 * Brightness bar for CustomColorPickerView: a gradient from black on the left to the picked hue
 * and saturation at full brightness on the right, with a selector marking the brightness. The
 * assembled colour is the picker's hue and saturation at the selector's brightness.
 */
class BrightnessSlideBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bar = RectF()
    private var selector: Drawable? = null
    private var picker: CustomColorPickerView? = null

    private var hue = 0f
    private var saturation = 0f
    /** Brightness 0..1 at the selector. */
    private var position = 1f

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.BrightnessSlideBar, defStyleAttr, 0)
        borderPaint.color = a.getColor(R.styleable.BrightnessSlideBar_borderColor_BrightnessSlider, Color.LTGRAY)
        borderPaint.strokeWidth = a.getDimension(
            R.styleable.BrightnessSlideBar_borderSize_BrightnessSlider, resources.displayMetrics.density
        )
        selector = a.getDrawable(R.styleable.BrightnessSlideBar_selector_BrightnessSlider)
        a.recycle()
    }

    fun attachColorPickerView(picker: CustomColorPickerView) {
        this.picker = picker
    }

    /**
     * Takes hue and saturation from the picker's colour. A colour below full brightness also moves
     * the selector to its brightness; a full-brightness colour, as the wheel gives, leaves the
     * selector where it is. Black keeps the earlier hue.
     */
    fun notifyColor() {
        val color = picker?.getColor() ?: return
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        if (hsv[2] > 0f) {
            hue = hsv[0]
            saturation = hsv[1]
        }
        if (hsv[2] < 1f) position = hsv[2]
        invalidate()
    }

    fun assembleColor(): Int = Color.HSVToColor(floatArrayOf(hue, saturation, position))

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                val half = height / 2f
                val span = width - 2 * half
                position = if (span > 0) ((event.x - half) / span).coerceIn(0f, 1f) else 1f
                invalidate()
                picker?.updateColorFromBrightness(assembleColor())
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The selector is as tall as the bar, so the bar keeps half its height clear at each end.
        val half = height / 2f
        val inset = borderPaint.strokeWidth / 2f
        bar.set(inset, height / 4f, width - inset, height * 3 / 4f)
        barPaint.shader = LinearGradient(
            bar.left, 0f, bar.right, 0f,
            Color.BLACK, Color.HSVToColor(floatArrayOf(hue, saturation, 1f)), Shader.TileMode.CLAMP
        )
        val corner = bar.height() / 2f
        canvas.drawRoundRect(bar, corner, corner, barPaint)
        canvas.drawRoundRect(bar, corner, corner, borderPaint)

        val x = half + position * (width - 2 * half)
        val knob = selector
        if (knob != null) {
            knob.setBounds((x - half).toInt(), 0, (x + half).toInt(), height)
            knob.draw(canvas)
        } else {
            knobPaint.style = Paint.Style.FILL
            knobPaint.color = Color.WHITE
            canvas.drawCircle(x, half, half - inset, knobPaint)
            canvas.drawCircle(x, half, half - inset, borderPaint)
        }
    }
}
