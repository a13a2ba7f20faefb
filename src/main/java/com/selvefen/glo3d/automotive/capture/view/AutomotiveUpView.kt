/*
 * Draws a round top-down indicator: a centred car image, a dark circle with a red rim, a green dot
 * on the rim for the user's position and, when drawVision is set, segment lines. The setters turn
 * Angle.accurateDegree into degrees, store the result in userAngle or carAngle and invalidate. The
 * car heading is applied to ivCar as its rotation, either directly or through a RotateAnimation
 * laid over that rotation. onDraw reads userAngle, carAngle, segmentCount and drawVision on each
 * pass. The car starts at 180 degrees when PrefManager reports right-hand drive, and setCarFace
 * can change this later.
 */
package com.selvefen.glo3d.automotive.capture.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.capture.sensor.Angle
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.extension.ToPx
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class AutomotiveUpView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * Canvas angles start at the positive x axis and grow clockwise, so 90 puts the user dot at
     * the bottom of the circle.
     */
    private val DEFAULT_ROTATION = 90.0f
    private val WIDGET_RADIUS = (120 * context.resources.displayMetrics.density).roundToInt()
    private val IMAGE_RADIUS = (74 * context.resources.displayMetrics.density).roundToInt()
    private val IMAGE_PADDING = (16 * context.resources.displayMetrics.density).roundToInt()

    private val PX3 = 3.0f.ToPx(context)
    private val PX25 = 2.5f.ToPx(context)
    private val PX2 = 2.0f.ToPx(context)
    private val PX1 = 1.0f.ToPx(context)

    private val paintBorder = Paint().apply {
        color = ContextCompat.getColor(context, R.color.red)
        style = Paint.Style.STROKE
        strokeWidth = 1.0f.ToPx(context)
    }

    private val paintBackground = Paint().apply {
        color = ContextCompat.getColor(context, R.color.black_trans)
        style = Paint.Style.FILL
    }

    private val paintUser = Paint().apply {
        color = ContextCompat.getColor(context, R.color.green)
        style = Paint.Style.FILL
        strokeWidth = PX2
    }

    private val paintVision = Paint().apply {
        color = ContextCompat.getColor(context, R.color.drawColor5)
        style = Paint.Style.FILL
        strokeWidth = PX1
    }

    var userCircleRadius = 4.0f
    private var userAngle = DEFAULT_ROTATION
    /**
     * 180 for right-hand drive, otherwise 0; setCarAngle and reset measure from it.
     */
    var defaultCarRotation = 0.0f
    var carAngle = defaultCarRotation

    private val ivCar = ImageView(context)

    var segmentCount = 0
    var drawVision = false

    init {
        // A FrameLayout skips onDraw by default; without this call the circle and dot would not be
        // drawn.
        setWillNotDraw(false)

        val prefManager = PrefManager(context)
        prefManager.currentVerticalSettings.isRightHandDrive.let {
            defaultCarRotation = if (it) 180.0f else 0.0f
            carAngle = defaultCarRotation
        }

        addView(ivCar)

        // Must follow addView, which gives ivCar its layout params; this@run is MATCH_PARENT.
        LayoutParams.MATCH_PARENT.run {
            ivCar.layoutParams.apply {
                width = this@run
                height = this@run
            }
        }

        ivCar.apply {
            adjustViewBounds = true
            rotation = carAngle
            setImageResource(R.drawable.ic_car_top_view)
            (layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
            setPadding(IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING, IMAGE_PADDING)
        }
    }

    fun setTopViewIcon(url: String?) {
        Glide.with(context)
            .load(StorageRef.getInstance().getImageUrl(url))
            .error(R.drawable.ic_car_top_view)
            .into(ivCar)
    }

    fun setCarFace(isRightHandDrive: Boolean) {
        defaultCarRotation = if (isRightHandDrive) 180.0f else 0.0f
        carAngle = defaultCarRotation
        ivCar.rotation = carAngle
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val xCenter = width / 2.toFloat()
        val yCenter = height / 2.toFloat()

        // Example: width 600 px and IMAGE_PADDING 48 px (density 3) give a radius of 276. Height
        // is not used, so the circle is sized to the width.
        val circleRadius = (width - IMAGE_PADDING) / 2.toFloat()

        canvas.drawCircle(xCenter, yCenter, circleRadius, paintBackground)
        canvas.drawCircle(xCenter, yCenter, circleRadius, paintBorder)

        val xUser = xCenter + cos(Math.toRadians(userAngle.toDouble())) * circleRadius
        val yUser = yCenter + sin(Math.toRadians(userAngle.toDouble())) * circleRadius

        if (drawVision) {
            val centualCarAngle = carAngle.toDouble()
            // Example: segmentCount 8 gives 45-degree steps, while segmentCount 0 gives Infinity
            // and the loop does not run.
            val segmentAngle = 360 / (segmentCount.toDouble())

            for (i in 0 until segmentCount) {
                val lineAngle = (segmentAngle * i) % 360
                val lineAngleRad = Math.toRadians(lineAngle)
                // carAngle only picks the line style; lineAngle places each line. With carAngle 0
                // and 8 segments, 0 and 90 get solid spokes and 45 and 135 get dashed spokes. With
                // 12 segments, 30 and 60 get short ticks.
                val lineAngleCentual = lineAngle + centualCarAngle

                if (lineAngleCentual % 90 == 0.0) {
                    val x = xCenter + cos(lineAngleRad) * circleRadius
                    val y = yCenter + sin(lineAngleRad) * circleRadius

                    paintVision.pathEffect = null
                    paintVision.strokeWidth = PX1

                    canvas.drawLine(x.toFloat(), y.toFloat(), xCenter, yCenter, paintVision)
                } else if (lineAngleCentual % 45 == 0.0) {
                    val x = xCenter + cos(lineAngleRad) * circleRadius
                    val y = yCenter + sin(lineAngleRad) * circleRadius

                    paintVision.pathEffect = DashPathEffect(floatArrayOf(10.0f, 20.0f), 0.0f)
                    paintVision.strokeWidth = PX1
                    canvas.drawLine(x.toFloat(), y.toFloat(), xCenter, yCenter, paintVision)
                } else {
                    // A short tick that straddles the rim, reaching PX25 inside and PX25 outside
                    // it.
                    val xStart = xCenter + cos(lineAngleRad) * (circleRadius - PX25)
                    val yStart = yCenter + sin(lineAngleRad) * (circleRadius - PX25)

                    val xEnd = xCenter + cos(lineAngleRad) * (circleRadius + PX25)
                    val yEnd = yCenter + sin(lineAngleRad) * (circleRadius + PX25)

                    paintVision.pathEffect = null
                    paintVision.strokeWidth = PX2

                    canvas.drawLine(xEnd.toFloat(), yEnd.toFloat(), xStart.toFloat(), yStart.toFloat(), paintVision)
                }
            }

            canvas.drawLine(xUser.toFloat(), yUser.toFloat(), xCenter, yCenter, paintUser)

        }

        // Drawn last so the dot sits above any segment lines.
        canvas.drawCircle(xUser.toFloat(), yUser.toFloat(), userCircleRadius.ToPx(context), paintUser)
    }

    /**
     * Example: accurateDegree 30 gives 120 when isRightToLeft, otherwise 360 - 30 + 90 = 420,
     * which cos and sin treat as 60.
     */
    fun setUserAngle(angle: Angle, isRightToLeft: Boolean) {
        userAngle = if (isRightToLeft) {
            angle.accurateDegree + DEFAULT_ROTATION
        } else {
            360.0f - (angle.accurateDegree) + DEFAULT_ROTATION
        }

        invalidate()
    }

    fun startRotating(rtl: Boolean) {
        stopRotating()
        val dir = if (rtl) 1 else -1
        // The animation runs from carAngle - ivCar.rotation to one full turn beyond that, relative
        // to ivCar.rotation, which stays unchanged. For example, with both at 0 and rtl true it
        // turns from 0 to 360 every 5 s.
        val angle = (dir * 360.0f) + carAngle
        val rotate = RotateAnimation(
            carAngle - ivCar.rotation,
            angle - ivCar.rotation,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5f,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5f
        )
        rotate.duration = 5000
        rotate.interpolator = LinearInterpolator()
        rotate.repeatCount = Animation.INFINITE
        ivCar.startAnimation(rotate)
        // carAngle grows by a full turn on each call and is not wrapped. stopRotating removes the
        // animation, and the image falls back to ivCar.rotation.
        carAngle = angle
    }

    fun stopRotating() {
        ivCar.clearAnimation()
    }

    fun setCarAngle(angle: Angle, isRightToLeft: Boolean) {
        stopRotating()
        // Example: accurateDegree 30 with defaultCarRotation 0 gives 330 when not right-to-left.
        // The right-to-left branch is not wrapped, so 350 plus 180 gives 530.
        carAngle = if (isRightToLeft) {
            angle.accurateDegree + defaultCarRotation
        } else {
            (360.0f - (angle.accurateDegree) + defaultCarRotation) % 360.0f
        }

        ivCar.rotation = carAngle
        invalidate()
    }

    fun rotateCarAngle(angle: Angle) {
        stopRotating()
        // Example: carAngle 330 and accurateDegree 60 give a target of 30. The animation starts 60
        // degrees behind, at the old heading of 330, and turns to 30 over 700 ms.
        val targetAngle = (carAngle + angle.accurateDegree) % 360.0f
        val rotate = RotateAnimation(
            -angle.accurateDegree,
            0.0f,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5f,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5f
        )
        rotate.duration = 700
        rotate.interpolator = LinearInterpolator()
        rotate.repeatCount = 0
        // Set before the animation starts, so its relative from and to values are offsets from the
        // new rotation.
        ivCar.rotation = targetAngle
        ivCar.startAnimation(rotate)
        carAngle = targetAngle
        invalidate()
    }

    fun reset() {
        userAngle = DEFAULT_ROTATION
        carAngle = defaultCarRotation
        ivCar.rotation = carAngle
        stopRotating()

        invalidate()
    }
}
