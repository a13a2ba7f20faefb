/*
 * Draws a vertical track in which a device image slides along a rail over an undercarriage picture
 * while a scan overlay sweeps that picture. startScanning runs two timed animations of the same
 * length in seconds: an ObjectAnimator on gloverView's translationY, and a ValueAnimator in
 * UndercarriageImageView that grows scannedValue from 0 to the view height. isStartFromFront is
 * shared by the outer and inner views, and it picks both the glover's target end and the direction
 * in which onDraw paints the overlay. goToFront and goToRear park the glover at one end over 750
 * ms, set that flag and clear the overlay.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.extension.ToPx

class UnderCrgView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private val undercarriageImageView: UndercarriageImageView
    private var gloverView: GloverView
    /**
     * Read by UndercarriageImageView.onDraw; set by startScanning, goToFront and goToRear.
     */
    private var isStartFromFront = false

    init {
        undercarriageImageView = UndercarriageImageView(context, attrs).apply {
            adjustViewBounds = true
            setImageResource(R.drawable.img_undercarriage_bg2)
            addView(this)

            // SRC_IN keeps the image's alpha but replaces its colour, so every visible pixel
            // becomes one flat tint.
            setColorFilter(0xFF0000EE.toInt(), PorterDuff.Mode.SRC_IN)
            (layoutParams as LayoutParams).apply {
                width = LayoutParams.WRAP_CONTENT
                height = LayoutParams.MATCH_PARENT
                gravity = Gravity.CENTER
            }
        }

        ImageView(context).apply {
            adjustViewBounds = true
            setImageResource(R.drawable.img_undercarriage_rail)
            addView(this)

            (layoutParams as LayoutParams).apply {
                width = LayoutParams.WRAP_CONTENT
                height = LayoutParams.MATCH_PARENT
                gravity = Gravity.CENTER
            }
        }

        // Added last so it draws above the background and rail; only horizontal gravity is set, so
        // its vertical place comes from translationY.
        gloverView = GloverView(context).apply {
            this@UnderCrgView.addView(this)
            (layoutParams as LayoutParams).apply {
                width = LayoutParams.WRAP_CONTENT
                height = LayoutParams.WRAP_CONTENT
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
    }

    fun stopScanning() {
        mGloverAnimator?.cancel()
        gloverView.stopScanning()
        undercarriageImageView.scanStopped()
    }

    /**
     * railDuration is in seconds, and the method reads height and gloverView.height, so layout
     * must be done first. With isStartFromFront the target is height - gloverView.height; for
     * example, height 800 and glover 100 give 700. Otherwise the target is 0, and ofFloat with one
     * value animates from the current translationY.
     */
    fun startScanning(railDuration: Int, isStartFromFront: Boolean) {
        this.isStartFromFront = isStartFromFront
        gloverView.startScanning()
        undercarriageImageView.scanStarted(railDuration)
        val y = if (this.isStartFromFront) {
            (height - gloverView.height)
        } else {
            0
        }
        mGloverAnimator = ObjectAnimator.ofFloat(
                gloverView,
                "translationY",
                (y).toFloat()
        ).apply {
            duration = railDuration * 1000L
            start()
        }
    }

    /**
     * Returns the animation length in milliseconds so the caller can wait for it; this animator
     * isn't stored, so stopScanning can't cancel it.
     */
    fun goToRear(): Long {
        val y = (height - gloverView.height)
        ObjectAnimator.ofFloat(
                gloverView,
                "translationY",
                (y).toFloat()
        ).apply {
            duration = 750
            start()
        }
        isStartFromFront = false
        gloverView.invalidate()
        undercarriageImageView.reset()
        return 750
    }

    fun goToFront(): Long {
        ObjectAnimator.ofFloat(
                gloverView,
                "translationY",
                (0).toFloat()
        ).apply {
            duration = 750
            start()
        }
        isStartFromFront = true
        gloverView.invalidate()
        undercarriageImageView.reset()
        return 750
    }

    /**
     * Holds only the scanning move, which stopScanning cancels.
     */
    private var mGloverAnimator: ObjectAnimator? = null

    inner class UndercarriageImageView(context: Context, attrs: AttributeSet) :
            AppCompatImageView(context, attrs) {
        private val shaderHeight = ToPx(18f, context)
        private val paint = Paint()
        private val paintShader = Paint()
        private var scannedValue = 0f
        private var valueAnimator: ValueAnimator? = null

        init {
            paint.isAntiAlias = true
            paint.color = Color.parseColor("#C5EAEAEA")
            paint.style = Paint.Style.FILL
            paintShader.style = Paint.Style.FILL
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // scannedValue runs from 0 to height; for example, height 1000 and scannedValue 300
            // give scannedValue1 = 700.
            val scannedValue1 = (height - scannedValue)
            val topY = scannedValue1 - shaderHeight
            // From the front, the grey cover spans scannedValue to the bottom (300..1000) and the
            // band runs down from 300 by shaderHeight. Otherwise the cover spans the top to 700
            // and the band runs up from 700 to topY. In both cases y0 is the scan edge, where the
            // gradient starts with fillColorTop.
            val (y0, y1) = if (this@UnderCrgView.isStartFromFront) {
                val result1 = scannedValue
                val result2 = height.toFloat()
                canvas.drawRect(0f, result1, width.toFloat(), result2, paint)
                Pair(result1, result1 + shaderHeight)
            } else {
                val result1 = scannedValue1
                val result2 = 0f
                canvas.drawRect(result2, result2, width.toFloat(), result1, paint)
                Pair(scannedValue1, topY)
            }
            val fillColorTop = 0xFF08C00B.toInt()
            val fillColorBottom = 0x0008C00B
            // Rebuilt on each draw because its end points follow scannedValue; CLAMP repeats the
            // end colours beyond the band.
            val linearGradientShader: Shader =
                LinearGradient(0f, y0, 0f, y1, fillColorTop, fillColorBottom, Shader.TileMode.CLAMP)
            paintShader.shader = linearGradientShader
            canvas.drawRect(0f, y0, width.toFloat(), y1, paintShader)
        }

        /**
         * The sweep's end is the height at the time of the call; each frame stores the value and
         * invalidates to redraw the overlay.
         */
        fun scanStarted(duration: Int) {
            valueAnimator = ValueAnimator.ofFloat(0f, height.toFloat()).apply {
                startDelay = 0
                this.duration = (duration * 1000L)
                interpolator = LinearInterpolator()
                addUpdateListener {
                    scannedValue = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }

        /**
         * Cancelling leaves scannedValue where it stopped, so the partial overlay stays until
         * reset().
         */
        fun scanStopped() {
            valueAnimator?.cancel()
        }

        fun reset() {
            scannedValue = 0f
            invalidate()
        }
    }

    inner class GloverView(context: Context) : FrameLayout(context) {

        private val ivGlover = ImageView(context).apply {
            adjustViewBounds = true
            setImageResource(R.drawable.img_glover_device)
            addView(this)

            (layoutParams as LayoutParams).apply {
                width = LayoutParams.WRAP_CONTENT
                height = LayoutParams.WRAP_CONTENT
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }

        private val ivGloverLed = ImageView(context).apply {
            adjustViewBounds = true
            setImageResource(R.drawable.img_glover_led)
            addView(this)

            // The LED starts hidden.
            visibility = View.INVISIBLE
            (layoutParams as LayoutParams).apply {
                width = LayoutParams.WRAP_CONTENT
                height = LayoutParams.WRAP_CONTENT
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }

        internal fun startScanning() {
            AnimationUtils.blink(ivGloverLed)
        }

        internal fun stopScanning() {
            ivGloverLed.clearAnimation()
        }
    }
}
