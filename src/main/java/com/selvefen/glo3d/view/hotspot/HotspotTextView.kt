/*
 * A dark, rounded, padded floating label that shows a hotspot's text or a media action caption
 * over a parent ViewGroup, and opens the hotspot's content when tapped. show() fills the text
 * through setupContent, then waits for a layout pass with a nonzero measured size before
 * afterMeasuredd caps the width, clamps the position inside the parent and scales the label in.
 * Visibility is driven by the scale animations: growing sets VISIBLE at its start, and shrinking
 * sets INVISIBLE at its end. The view must be attached with addTo before show, since setupContent
 * writes layoutParams and afterMeasuredd reads the parent's size.
 */
package com.selvefen.glo3d.view.hotspot

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import kotlin.properties.Delegates

class HotspotTextView(context: Context) :  LinearLayout(context) {

    val textView = TextView(context)
    /**
     * These Delegates.notNull fields are assigned only in afterMeasuredd, so reading any of them
     * before the first placement throws IllegalStateException.
     */
    var parentWidth by Delegates.notNull<Int>()
    var parentHeight by Delegates.notNull<Int>()
    var viewWidth by Delegates.notNull<Int>()
    var viewHeight by Delegates.notNull<Int>()

    //init
    init {
        this.orientation = VERTICAL
        val color = Color.parseColor("#c5000000")
        val strokeColor = Color.parseColor("#00000000")
        // The corner radius is 4dp and the stroke is zero-width and fully transparent, so only the
        // fill shows.
        background = getRoundedBG(color, toPx(4f), 0, strokeColor)
        addView(textView)
        //other
        textView.setTextColor(Color.parseColor("#ffffff"))
        val p = toPx(4f).toInt()
        val pH = toPx(8f).toInt()
        setPadding(pH, p, pH, p)
        // This instant shrink leaves the label at scale 0, and its end callback makes it INVISIBLE
        // until the first show.
        getAnimation(1f, 0f).apply { duration = 0 }.start()
        // The large elevation draws the label above siblings with a lower elevation.
        elevation = 10000.toFloat()
    }

    fun addTo(parent: ViewGroup) {
        parent.addView(this)
        // The parent's addView supplies layoutParams, so they can only be overwritten after
        // adding.
        layoutParams.width = LayoutParams.WRAP_CONTENT
        layoutParams.height = LayoutParams.WRAP_CONTENT
    }

    //afterMeasured
    private fun View.afterMeasured(f: () -> Unit) {
        // The listener removes itself at the first layout where both measured sizes are positive,
        // so f runs once per call, and zero-size passes are skipped.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (measuredWidth > 0 && measuredHeight > 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    f()
                }
            }
        })
    }

    //setup hotspot content
    private fun setupContent(modelPack: ModelPack, hotspotPack: HotspotPack) {
        textView.text = ""
        requestLayout()
        val textContent = hotspotPack.textContent ?: ""
        // media content types show only the action label, without the text
        var content = ""
        var postFix: String? = null
        var mContent = SpannableString(textContent)
        // A non-empty urlContent gives " More...", but any matching content type below replaces
        // it.
        if (!TextUtils.isEmpty(hotspotPack.urlContent)) postFix = " More..."
        // For pdf, video and audio, content stays empty, so only the caption shows; image, sphere
        // and other types keep the text.
        if ("pdf" == hotspotPack.contentType) postFix = " View PDF "
        else if ("youtubeVideo" == hotspotPack.contentType || "video" == hotspotPack.contentType) postFix = " Watch Video "
        else if ("audio" == hotspotPack.contentType) postFix = " Play Audio "
        else {
            if ("image" == hotspotPack.contentType) postFix = " Show Image "
            else if ("sphere" == hotspotPack.contentType) postFix = " Show Panorama "
            content = textContent
        }
        // The span starts at content.length, so the joining space and the caption are gray and
        // drawn at 0.9 size; for "Engine" with image, the span covers "  Show Image " from index
        // 6.
        if (postFix != null) {
            mContent = SpannableString("$content $postFix")
            mContent.setSpan(ForegroundColorSpan(Color.parseColor("#a9a9a9")), content.length, mContent.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            mContent.setSpan(RelativeSizeSpan(0.9f), content.length, mContent.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = mContent
        textView.setOnClickListener {
            hide()
            // The label is hidden before the content opens, so it does not remain over that
            // content.
            HotspotContentManager(context, modelPack, hotspotPack).showContent(false)
        }
        // Each label is measured at its own width again; afterMeasuredd caps it once measured.
        layoutParams.width = LayoutParams.WRAP_CONTENT
        requestLayout()
    }

    //show
    fun show(modelPack: ModelPack, hotspotPack: HotspotPack, rotate: Float, anchorX: Float, anchorY: Float) {
        setupContent(modelPack, hotspotPack)
        afterMeasured {
            afterMeasuredd(hotspotPack, rotate, anchorX, anchorY)
        }
    }

    //show
    fun show(modelPack: ModelPack, hotspotPack: HotspotPack, rotate: Float, anchor: View) {
        setupContent(modelPack, hotspotPack)
        afterMeasured {
            // The anchor's pivot point is turned into the parent's coordinates through its x and
            // y.
            afterMeasuredd(hotspotPack, rotate, anchor.x + anchor.pivotX, anchor.y + anchor.pivotY)
        }
    }

    //position and show
    fun afterMeasuredd(hotspotPack: HotspotPack, rotate: Float, anchorX: Float, anchorY: Float) {
        // The parent must be a View that has been measured; a zero size puts the cap at 0.
        parentWidth = (parent as View).measuredWidth
        parentHeight = (parent as View).measuredHeight

        // When rotated, the label's length runs along the parent's height. The cap uses integer
        // math: 1000 / 3 * 2 = 666. A capped label is measured again at that width, so the
        // position below uses its wrapped size.
        val max = if (rotate == 0f) parentWidth else parentHeight
        if (measuredWidth > max / 3 * 2) {
            layoutParams.width = max / 3 * 2
            // The height is UNSPECIFIED, so wrapped lines can make the label taller.
            measure(MeasureSpec.makeMeasureSpec(max / 3 * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        }
        requestLayout()

        viewWidth = measuredWidth
        viewHeight = measuredHeight

        //Calculate position
        var x = anchorX - viewWidth / 2f
        var y = anchorY - viewHeight / 2f

        //Fit width / height
        if (rotate == 0f) {
            // On overflow, the label shifts so its right edge ends 2px inside: with parentWidth
            // 1000, x 900 and width 200, x becomes 798. The later coerceAtLeast wins when the
            // label is wider than the parent.
            if (parentWidth - x < viewWidth) x -= (viewWidth - (parentWidth - x) + 2f)
            if (parentHeight - y < viewHeight) y -= (viewHeight - (parentHeight - y) + 4f)
            x = x.coerceAtLeast(2f)
            y = y.coerceAtLeast(2f)
        } else {
            // These bounds treat the label as turned a quarter turn about its centre, so its
            // on-screen box is offset by (viewWidth - viewHeight)/2. With a width of 300 and a
            // height of 60, y ≥ 122 keeps the visible top at 2. The lower bounds come last and win
            // on conflict.
            y = y.coerceAtMost(parentHeight - ((viewWidth) - (viewWidth - viewHeight) / 2f) + 2)
            y = y.coerceAtLeast((viewWidth - viewHeight) / 2f + 2)
            x = x.coerceAtMost(parentWidth - ((viewWidth) - (viewWidth - viewHeight) / 2f) - 2)
            x = x.coerceAtLeast(((viewWidth - viewHeight) / 2f - 2) * -1)
        }
        //set
        this.x = x
        this.y = y
        this.rotation = rotate
        // onAnimationStart makes the label VISIBLE before it grows.
        getAnimation(0f, 1f).start()
    }

    //hide
    fun hide() {
        // An already hidden label is skipped, but a hide during a running shrink starts another
        // shrink.
        if (visibility != View.INVISIBLE) {
            getAnimation(1f, 0f).start()
        }
    }

    //getAnimation
    private fun getAnimation(from: Float, to: Float): AnimatorSet {
        // No pivot is set, so scaling happens about the view's centre, and the duration is the
        // default.
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            ObjectAnimator.ofFloat(this, View.SCALE_X, from, to),
            ObjectAnimator.ofFloat(this, View.SCALE_Y, from, to)
        )
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                // The direction comes from comparing from and to, so one listener serves both show
                // and hide.
                if (from > to) visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                if (from < to) visibility = View.VISIBLE
            }
        })
        animatorSet.interpolator = AccelerateInterpolator()
        return animatorSet
    }

    //getRoundedBG
    private fun getRoundedBG(color: Int, pxRadius: Float, pxStrokeWidth: Int, strokeColor: Int): GradientDrawable {
        return GradientDrawable().also {
            it.cornerRadius = pxRadius
            it.setColor(color)
            it.setStroke(pxStrokeWidth, strokeColor)
        }
    }

    //toPx
    private fun toPx(dp: Float): Float {
        // Converts dp to px; at a density of 2.0, 4dp becomes 8px.
        return dp * context.resources.displayMetrics.density
    }
}
