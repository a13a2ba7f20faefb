/*
 * Draws a translucent disc with a red rim around a top-view car image, and marks the user's
 * position as a small green dot on the rim. The dot's place comes from angle, in canvas degrees
 * where 0 points right and 90 points down. setAngle turns a sensor Angle into this value, and
 * reset puts the dot back at 90. Both call invalidate, so onDraw repaints with the new angle.
 */
package com.selvefen.glo3d.automotive.capture.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.CarKindPack
import com.selvefen.glo3d.automotive.capture.sensor.Angle
import com.selvefen.glo3d.utils.PrefManager
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Rotational view that shows user's current position from sensor.
 */
class UserPositionView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * 90 degrees puts the dot straight below the centre.
     */
    private val DEFAULT_ROTATION = 90F
    private val USER_RADIUS = context.resources.displayMetrics.density * 3F
    private val WIDGET_RADIUS = (120 * context.resources.displayMetrics.density).roundToInt()
    private val IMAGE_RADIUS = (74 * context.resources.displayMetrics.density).roundToInt()
    private val IMAGE_PADDING = (16 * context.resources.displayMetrics.density).roundToInt()

    var angle = DEFAULT_ROTATION

    private val paintBorder: Paint
    private val paintBackground: Paint

    private val paintUser: Paint

    init {
        paintBorder = Paint().apply {
            color = ContextCompat.getColor(context, R.color.red)
            style = Paint.Style.STROKE
            strokeWidth = context.resources.displayMetrics.density * 1F
        }

        paintBackground = Paint().apply {
            color = ContextCompat.getColor(context, R.color.black_trans)
            style = Paint.Style.FILL
        }

        paintUser = Paint().apply {
            color = ContextCompat.getColor(context, R.color.green)
            style = Paint.Style.FILL
        }

        setWillNotDraw(false)

        val iv = ImageView(context)
        this.addView(iv)
        iv.layoutParams.width = IMAGE_RADIUS
        iv.layoutParams.height = IMAGE_RADIUS
        iv.adjustViewBounds = true
        // The car image keeps its drawn direction when the saved origin matches ORIGIN_USA and is
        // turned half a turn otherwise.
        iv.rotation = if (PrefManager(context).carTypeOrigin == CarKindPack.ORIGIN_USA) 0f else 180f
        iv.setImageResource(R.drawable.ic_car_top_view)
        (iv.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
        iv.setPadding(IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val cX = width / 2F
        val cY = height / 2F
        // The radius comes from width alone, leaving half of IMAGE_PADDING free on each side. The
        // circle is centred vertically but not fitted to the height.
        val r = (width - IMAGE_PADDING) / 2F

        canvas.drawCircle(cX, cY, r, paintBackground)
        canvas.drawCircle(cX, cY, r, paintBorder)
        canvas.drawCircle(
            (cX + r * cos(Math.toRadians(angle.toDouble()))).toFloat(),
            (cY + r * sin(Math.toRadians(angle.toDouble()))).toFloat(),
            USER_RADIUS, paintUser
        )
    }

    /**
     * With a rounded value of 30, right to left gives 120 degrees. Otherwise it gives 420, which
     * cos and sin treat as 60, so the dot moves the opposite way round.
     */
    fun setAngle(angle: Angle, isRightToLeft: Boolean) {
        if (isRightToLeft) {
            this.angle = angle.round() + DEFAULT_ROTATION
        } else {
            this.angle = 360F - angle.round() + DEFAULT_ROTATION
        }

        this@UserPositionView.invalidate()
    }

    fun reset() {
        this@UserPositionView.angle = DEFAULT_ROTATION
        this@UserPositionView.invalidate()
    }

}
