/*
 * A collapsible card that shows four capture-mode icons and one representative icon. Tapping the
 * representative icon toggles between expanded and collapsed. Tapping a mode icon reports that
 * mode to the listener, copies its icon to the representative and collapses the card. Expanding
 * and collapsing animate the card's layout height, and they swap whether the representative icon
 * or the Back icon is shown.
 */
package com.selvefen.glo3d.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.selvefen.glo3d.R

class CaptureModeButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    CardView(context, attrs, defStyleAttr) {

    enum class CaptureMode {
        Front, Back, PicPic, HalfHalf
    }

    private var mListener: ((mode: CaptureMode) -> Unit)? = null
    private val buttons = HashMap<CaptureMode, ImageView>()
    /**
     * Starts true, so the first tap on the representative icon collapses the card instead of
     * expanding it.
     */
    private var isExpanded = true

    private lateinit var buttonsContainer: LinearLayout
    private lateinit var ivRep: ImageView

    init {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.capture_mode_buttons, this)
        buttonsContainer = view.findViewById(R.id.buttons_container)
        ivRep = view.findViewById(R.id.iv_rep)
        buttons[CaptureMode.Back] = view.findViewById(R.id.iv_back)
        buttons[CaptureMode.Front] = view.findViewById(R.id.iv_front)
        buttons[CaptureMode.HalfHalf] = view.findViewById(R.id.iv_half_half)
        buttons[CaptureMode.PicPic] = view.findViewById(R.id.iv_pic_to_pic)
        ivRep.setOnClickListener {
            if (isExpanded)
                collapse()
            else
                expand()
        }
        CaptureMode.values().forEach { mode ->
            buttons[mode]?.setOnClickListener {
                mListener?.invoke(mode)
                // The clicked view's drawable becomes the representative icon, so the chosen mode
                // stays visible after collapsing.
                ivRep.setImageDrawable((it as ImageView).drawable)
                collapse()
            }
        }
    }

    fun setListener(listener: (cm: CaptureMode) -> Unit) {
        mListener = listener
    }

    private fun expand() {
        isExpanded = true
        val initialHeight = height
        // Re-measures so that measuredHeight holds the height the content asks for; its difference
        // from the current height is the distance to grow.
        this.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        val distanceToExpand = measuredHeight - initialHeight

        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                layoutParams.height =
                    (initialHeight + distanceToExpand * interpolatedTime).toInt()
                requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        // The duration in milliseconds equals the distance in pixels, so growing by 300px takes
        // 300ms.
        animation.duration = distanceToExpand.toLong()
        startAnimation(animation)
        ivRep.visibility = GONE
        buttons[CaptureMode.Back]?.visibility = View.VISIBLE
    }

    fun collapse() {
        isExpanded = false
        val initialHeight = measuredHeight
        val distanceToCollapse = initialHeight - ivRep.height
        // Returns early when the card is no taller than the icon; isExpanded is still set to false
        // and the visibilities are left unchanged.
        if (distanceToCollapse <= 0)
            return
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                layoutParams.height = (initialHeight - distanceToCollapse * interpolatedTime).toInt()
                requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        animation.duration = distanceToCollapse.toLong()
        startAnimation(animation)
        ivRep.visibility = VISIBLE
        buttons[CaptureMode.Back]?.visibility = View.INVISIBLE
    }

    fun setSelectedMode(mode: CaptureMode) {
        // All four modes are put into buttons in init, so the lookup finds an ImageView; only the
        // icon changes, and the listener is not called.
        val button = buttons[mode] as ImageView
        ivRep.setImageDrawable(button.drawable)
        ivRep.visibility = View.VISIBLE
    }

}
