/*
 * Shows a row of arrow icons that fade from opaque to clear over and over, each starting later
 * than the last, so the fade sweeps across the row. The layout stays empty until init is called.
 * init builds the icons, turns them to point left or right and starts their animators, and each
 * call adds another full row. hide and show only switch visibility, so the animators keep running
 * while the view is hidden.
 */
package com.selvefen.glo3d.automotive.capture.camera.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import com.selvefen.glo3d.R
import java.util.LinkedList
import kotlin.math.roundToInt

/**
 * View with moving arrow inside indicating direction.
 *
 * @property DELAY_START Delay between icon animation start.
 */
class DirectionView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val ICON_SIZE = (34 * context.resources.displayMetrics.density).roundToInt()
    private val ICON_PADDING = (8 * context.resources.displayMetrics.density).roundToInt()
    private val ICON_COUNT = 5
    private val ANIMATION_DURATION = 1400L
    /**
     * With 5 icons and 1400 ms, each icon starts 280 ms after its neighbour.
     */
    private val DELAY_START = ANIMATION_DURATION / ICON_COUNT

    private val icons = LinkedList<ImageView>()

    init {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundResource(R.drawable.selector_btn_transparent)
    }

    fun init(isRightToLeft: Boolean) {
        for (i in 1..ICON_COUNT) {
            val v = ImageView(context)
            this.addView(v)
            // Layout params exist only after addView, which supplies LinearLayout params; that is
            // also why the cast below succeeds.
            v.layoutParams.width = ICON_SIZE
            v.layoutParams.height = ICON_SIZE
            v.adjustViewBounds = true
            v.setImageResource(R.drawable.ic_right_direction_white_24dp)

            val p = v.layoutParams as LinearLayout.LayoutParams
            p.gravity = Gravity.CENTER

            v.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING)
            v.rotation = if (isRightToLeft) 180f else 0f

            this.icons.add(v)
        }

        startAnimators(isRightToLeft)
    }

    private fun startAnimators(isRightToLeft: Boolean) {
        for ((index, icon) in this.icons.withIndex()) {
            val anim = ObjectAnimator.ofFloat(icon, "alpha", 1f, 0f)
            anim.repeatCount = ValueAnimator.INFINITE
            anim.duration = ANIMATION_DURATION
            anim.interpolator = AccelerateDecelerateInterpolator()
            // Left to right, index 0 waits 280 ms and index 4 waits 1400 ms. Right to left the
            // order flips, so the sweep follows the arrows.
            anim.startDelay =
                DELAY_START * (if (isRightToLeft) ICON_COUNT - index else index + 1)
            anim.start()
        }
    }

    /**
     * Hides the view.
     */
    fun hide() {
        this.visibility = View.INVISIBLE
    }

    /**
     * Shows the view.
     */
    fun show() {
        this.visibility = View.VISIBLE
    }


}
