/*
 * Draws a circular hue and saturation wheel with a draggable pointer and turns touch positions
 * into colors. Hue comes from the angle around the center, saturation from the distance to it, and
 * brightness from an optional attached BrightnessSlideBar. Touches flow through update, which gets
 * the wheel color, lets the slider supply the final color, notifies the listener and moves the
 * pointer. setColor runs the reverse mapping, from color to pointer position, without notifying
 * the listener. The center and radius are set in onSizeChanged, so positions are only meaningful
 * after layout.
 */
package com.selvefen.glo3d.view.cp

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.setPadding
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class CustomColorPickerView : FrameLayout {

    companion object {
        const val COLOR_POINTER_RADIUS_DP = 8.0f
    }

    private var centerX = 0F
    private var centerY = 0F
    private var radius = 0F
    private var mCustomColorPointer: CustomColorPointer
    /**
     * The pointer radius is 8 dp in pixels, for example 22 px at a density of 2.75. It is ready
     * before the constructor bodies run, which pad the palette by it.
     */
    private var pointerRadiusPx = COLOR_POINTER_RADIUS_DP * resources.displayMetrics.density
    private var brightnessSlider: BrightnessSlideBar? = null
    /**
     * Holds the last color, including brightness. It is reapplied in onSizeChanged so the pointer
     * is repositioned after a resize.
     */
    private var currentColor = Color.MAGENTA
    private val currentPoint = PointF()
    private var mCustomColorListener: CustomColorListener? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val paletteView = CustomColorPalette(context)
        // The inset of one pointer radius leaves room for the pointer to sit on the wheel's rim
        // without being clipped.
        paletteView.setPadding(pointerRadiusPx.toInt())
        addView(paletteView, params)
        mCustomColorPointer = CustomColorPointer(context)
        mCustomColorPointer.setPointerRadius(pointerRadiusPx)
        addView(mCustomColorPointer, params)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val paletteView = CustomColorPalette(context)
        paletteView.setPadding(pointerRadiusPx.toInt())
        addView(paletteView, params)
        mCustomColorPointer = CustomColorPointer(context)
        mCustomColorPointer.setPointerRadius(pointerRadiusPx)
        addView(mCustomColorPointer, params)
    }

    /**
     * Forces a square view using the smaller side, for example 1080×800 becomes 800×800 exactly.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val size = width.coerceAtMost(height)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val width = w - paddingLeft - paddingRight
        val height = h - paddingTop - paddingBottom
        // The wheel radius is half the shorter side minus the pointer radius, for example 800 / 2
        // − 22 = 378 px. A negative result leaves the previous center unchanged.
        radius = width.coerceAtMost(height) * 0.5f - pointerRadiusPx
        if (radius < 0) {
            return
        }
        centerX = width * 0.5f
        centerY = height * 0.5f
        setColor(currentColor)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            // ACTION_UP is handled as well, so the release point is the last color reported.
            // Returning true keeps the MOVE events coming.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                update(event)
                true
            }
            else -> {
                super.onTouchEvent(event)
            }
        }
    }

    private fun update(event: MotionEvent) {
        val eventX = event.x
        val eventY = event.y
        currentColor = getColorAtPoint(eventX, eventY)
        updateBrightnessSlider()
        pickColor(currentColor)
        updateSelector(eventX, eventY)
    }

    fun updateColorFromBrightness(color: Int) {
        currentColor = color
        pickColor(currentColor)
    }

    private fun updateBrightnessSlider() {
        brightnessSlider?.notifyColor()
        // Replaces the full-value wheel color with the slider's assembled color. With no slider
        // attached, the color becomes black.
        currentColor = brightnessSlider?.assembleColor() ?: Color.BLACK
    }

    // Hue comes from the angle around the center, saturation from the distance to it
    private fun getColorAtPoint(eventX: Float, eventY: Float): Int {
        val x = eventX - centerX
        val y = eventY - centerY
        val c = sqrt(x * x + y * y.toDouble())
        val hsv = FloatArray(3) { 0f }
        // atan2(y, -x) plus 180 gives degrees on screen axes, where y grows downward. For example,
        // a point straight left of the center gives hue 180, and a point straight below it gives
        // 270.
        hsv[0] = (atan2(y.toDouble(), -x.toDouble()) / Math.PI * 180f).toFloat() + 180
        // Saturation is distance over radius, clamped to 0..1, so touches outside the wheel give
        // full saturation. Value is fixed at 1 here because the slider applies brightness.
        hsv[1] = (c / radius).toFloat().coerceAtMost(1f).coerceAtLeast(0f)
        hsv[2] = 1F
        return Color.HSVToColor(hsv)
    }

    fun getColor(): Int {
        return currentColor
    }

    fun setColor(color: Int) {
        val hsv = FloatArray(3) { 0f }
        Color.colorToHSV(color, hsv)
        // Reverses getColorAtPoint. Hue 270 at saturation 0.5 gives an angle of 3π/2 and lands at
        // radius × 0.5 below the center. The color's brightness does not affect the position.
        val d = hsv[1] * radius
        val a = (hsv[0] / 180 * Math.PI).toFloat()
        val eventX = (d * cos(a.toDouble()) + centerX).toFloat()
        val eventY = (-d * sin(a.toDouble()) + centerY).toFloat()
        updateSelector(eventX, eventY)
        currentColor = color
        updateBrightnessSlider()
    }

    private fun updateSelector(eventX: Float, eventY: Float) {
        var x = eventX - centerX
        var y = eventY - centerY
        val r = sqrt(x * x + y * y.toDouble())
        // Pulls points outside the wheel back onto its rim along the same ray, for example a point
        // at distance 2r is scaled by one half.
        if (r > radius) {
            x *= radius / r.toFloat()
            y *= radius / r.toFloat()
        }
        currentPoint.x = x + centerX
        currentPoint.y = y + centerY
        mCustomColorPointer.setCurrentPoint(currentPoint)
    }

    private fun pickColor(color: Int) {
        mCustomColorListener?.onColorSelected(color, formatColor(color))
    }

    fun setColorListener(listener: (Int, String) -> Unit) {
        mCustomColorListener = object : CustomColorListener {
            override fun onColorSelected(color: Int, colorHex: String) {
                listener.invoke(color, colorHex)
            }
        }
    }

    fun attachBrightnessSlider(brightnessSlider: BrightnessSlideBar) {
        this.brightnessSlider = brightnessSlider
        brightnessSlider.attachColorPickerView(this)
        brightnessSlider.notifyColor()
    }
}
