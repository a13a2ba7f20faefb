/*
 * Draws a pulsing filled circle for a hotspot. An animator set grows the circle's radius from half
 * the diameter to the full diameter while fading alpha from 1 to 0, repeating forever. The view
 * starts hidden. `startPrompting` and `stopPrompting` show or hide it and run or end the
 * animation, guarded by `mIsAnimating`. Callers size it with `getLayout` and place it with
 * `update`.
 */
package com.selvefen.glo3d.view.hotspot

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

import com.selvefen.glo3d.utils.GloColor

class HotspotPrompt(context: Context, diameter: Float, val color :String?) : View(context) {

    /**
     * The setter invalidates the view so each animator step redraws. The "radius" `ObjectAnimator`
     * reaches this value through the property's generated setter.
     */
    var radius: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    val TAG = "HotspotPrompt"

    /**
     * Paint for drawing
     */
    private var mPaint = Paint()

    /**
     * AnimatorSets
     */
    private var mAnimatorSet = AnimatorSet()

    /**
     * Flag
     */
    private var mIsAnimating = true

    /**
     * 动画时长
     */
    val DEFAULT_DURATION = 2000

    /**
     * 波纹类型
     */
    val RIPPLE_TYPE_FILL = "0"
    val RIPPLE_TYPE_STROKE = "1"

    /**
     * 相关属性
     */
    val MIN_R = toPx(diameter / 2)
    val MAX_R = toPx(diameter)
    val WIDTH = toPx(diameter * 2)
    /**
     * Example: diameter 20dp at density 2 gives MIN_R 20px, MAX_R 40px, WIDTH 80px and MARGIN (80
     * - 40) / 2 = 20px.
     */
    val MARGIN = (WIDTH - MAX_R) / 2
    val WIDTH_STROKE = toPx(0f)

    init {
        val colorInt = GloColor.parsGloColor(color)

        // The radius starts at the animation's start value, so the first frame matches the
        // animator.
        radius = MIN_R
        initializePaint(colorInt, RIPPLE_TYPE_FILL, WIDTH_STROKE)
        initializeAnimators(MIN_R, MAX_R, DEFAULT_DURATION)

        // This fixed alpha holds only until the alpha animator runs and overrides it.
        alpha = 0.7f

        // `mIsAnimating` starts true so this call gets past its guard and hides the view. If it
        // started false, the view would stay visible and `startPrompting` would be the only way
        // in.
        stopPrompting()
    }

    private fun toPx(dp: Float): Float {
        val scale = context.resources.displayMetrics.density
        return dp * scale
    }

    fun getLayout(): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(
                WIDTH.toInt(),
                WIDTH.toInt())
    }

    /**
     * 初始化画笔
     *
     * @param color
     * @param strokeWidth
     */
    private fun initializePaint(color: Int, name: String, strokeWidth: Float) {
        mPaint.color = color
        mPaint.isAntiAlias = true
        // Only the stroke type uses `strokeWidth`. The constructor passes the fill type, so
        // `WIDTH_STROKE` has no effect there.
        if (name == RIPPLE_TYPE_STROKE) {
            mPaint.style = Paint.Style.STROKE
            mPaint.strokeWidth = strokeWidth
        } else {
            mPaint.style = Paint.Style.FILL
            mPaint.strokeWidth = 0f
        }
    }

    /**
     * 初始化动画器
     */
    private fun initializeAnimators(startRadius: Float, endRadius: Float, duration: Int) {
        val rippleAnimator = ObjectAnimator.ofFloat(this, "radius", startRadius, endRadius)
        // Repeat is set on each child animator. The set's duration and interpolator then apply to
        // both children together.
        rippleAnimator.repeatCount = ValueAnimator.INFINITE
        val alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
        alphaAnimator.repeatCount = ValueAnimator.INFINITE
        mAnimatorSet.duration = duration.toLong()
        mAnimatorSet.interpolator = AccelerateDecelerateInterpolator()
        mAnimatorSet.playTogether(rippleAnimator, alphaAnimator)
    }

    /**
     * 开始动画
     */
    fun startPrompting() {
        // Calling start while already animating does nothing, so the animation is never restarted
        // midway.
        if (mIsAnimating) {
            return
        }
        visibility = View.VISIBLE
        mAnimatorSet.start()
        mIsAnimating = true
    }

    /**
     * 停止动画
     */
    fun stopPrompting() {
        if (!mIsAnimating) {
            return
        }
        // The animators are ended before the view is hidden.
        mAnimatorSet.end()
        visibility = View.INVISIBLE
        mIsAnimating = false
    }

    override fun onDraw(canvas: Canvas) {
        // The circle is centred on the view's own middle, not on the point passed to `update`.
        canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), radius, mPaint)
    }

    fun update(x: Float, y: Float) {
        // Example: with MARGIN 20px, `update(100, 100)` puts the view's top-left corner at (80,
        // 80).
        this.x = x - MARGIN
        this.y = y - MARGIN
    }

}
