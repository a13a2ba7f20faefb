/*
 * Shows a row of arrow icons whose fades ripple along the row to signal a direction. init adds
 * five icons, turns them 180 degrees for right-to-left, and starts one endlessly repeating alpha
 * animator per icon. Each animator's start delay grows in the arrow direction. Animators are
 * cancelled on detach and started again on attach. Each init call appends five more icons and
 * animators.
 */
package com.selvefen.glo3d.automotive.capture.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import com.selvefen.glo3d.R
import java.util.LinkedList
import kotlin.math.roundToInt

class DirectionView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val ICON_SIZE = (34 * context.resources.displayMetrics.density).roundToInt()
    private val ICON_PADDING = (8 * context.resources.displayMetrics.density).roundToInt()
    private val ICON_COUNT = 5
    private val ANIMATION_DURATION = 1400.toLong()
    /**
     * 1400 / 5 gives 280 ms between neighbouring icons.
     */
    private val DELAY_START = ANIMATION_DURATION / ICON_COUNT

    private val icons = LinkedList<ImageView>()
    private val animators = LinkedList<ObjectAnimator>()

    init {
        orientation = HORIZONTAL
        setBackgroundResource(R.drawable.selector_btn_transparent)
    }

    fun init(isRightToLeft: Boolean) {
        for (i in 1..ICON_COUNT) {
            ImageView(context).apply {
                addView(this)

                layoutParams.apply {
                    width = ICON_SIZE
                    height = ICON_SIZE
                }

                adjustViewBounds = true
                setImageResource(R.drawable.ic_right_direction_white_24dp)
                (layoutParams as LayoutParams).gravity = Gravity.CENTER
                setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING)
                rotation = if (isRightToLeft) 180.0f else 0.0f

                icons.add(this)
            }
        }

        startAnimators(isRightToLeft)
    }

    private fun startAnimators(rtl: Boolean) {
        icons.forEachIndexed { index, imageView ->
            ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0.0f).apply {
                // Cancelled on detach and restarted on attach; hide() only changes visibility.
                repeatCount = ValueAnimator.INFINITE
                duration = ANIMATION_DURATION
                interpolator = AccelerateDecelerateInterpolator()
                // Example: left-to-right gives delays from 280 for index 0 up to 1400 for index 4,
                // and right-to-left reverses this. Either way, the fade starts at the end the
                // arrows point away from.
                startDelay = DELAY_START * if (rtl) (ICON_COUNT - index) else ((index) + 1)

                animators.add(this)
                start()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Cancelling on detach leaves the animators not started, so each one restarts here with
        // its start delay; any already running are left alone.
        animators.forEach { if (!it.isStarted) it.start() }
    }

    override fun onDetachedFromWindow() {
        animators.forEach { it.cancel() }
        super.onDetachedFromWindow()
    }

    fun hide() {
        // INVISIBLE keeps the row's space in the layout.
        visibility = INVISIBLE
    }

    fun show() {
        visibility = VISIBLE
    }
}
