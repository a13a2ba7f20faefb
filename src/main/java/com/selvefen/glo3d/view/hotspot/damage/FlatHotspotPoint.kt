/*
 * Shows one hotspot marker over a rotatable parent view, placed from the pack's left/top through a
 * CropRect and turned with the parent's rotation. init must run first, since it stores the
 * container and parent views and sets sizes and listeners. goToEditMode must then run to set
 * cropRect, because both the drag handler and update's deferred runnable dereference it. update
 * hides the marker when needed, then posts a runnable that computes the rotated position, moves or
 * slides there, and scales the marker back in. In edit mode the taller layout shows move and more
 * tools, and dragging writes the new left/top back into pack.
 */
package com.selvefen.glo3d.view.hotspot.damage

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.FlatHotspotPack
import com.selvefen.glo3d.datapack.HotspotPosPack
import com.selvefen.glo3d.utils.GloColor
import com.selvefen.glo3d.utils.extension.round4
import com.selvefen.glo3d.view.hotspot.CropRect
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@SuppressLint("ViewConstructor")
class FlatHotspotPoint(
    context: Context,
    private val orgWidth: Float,
    private val orgHeight: Float,
    val pack: FlatHotspotPack
): FrameLayout(context) {

    /**
     * Pixel sizes rounded once at construction from dp using the screen density.
     */
    private val crlc_hs = toPx(24f).roundToInt()
    private val crlc_tools = toPx(22f).roundToInt()
    private val line_small = toPx(8f).roundToInt()
    private val line_large = toPx(10f).roundToInt()

    /**
     * Edit-mode height stacks two tool icons, both connector lines and the hotspot circle; at
     * density 2 that is 44 + 16 + 48 + 20 + 44 = 172 px.
     */
    private val height_edit = crlc_tools + line_small + crlc_hs + line_large + crlc_tools
    private val width_edit = crlc_tools

    private val height_view = crlc_hs
    private val width_view = crlc_hs

    private val mHandler = Handler()
    private var mRunnable: Runnable? = null
    private lateinit var mContainer: View
    private lateinit var mParent: View
    private var h_margin = 0
    private var v_margin = 0

    var mListener: IFlatHotspotPointListener? = null
    private var isEditMode = false
    private var isShowing = false
    var orientationChanged = false
    private var cropRect: CropRect? = null
    /**
     * Parent rotation recorded at the end of each update; it is compared on the next call and
     * passed to onPointClick.
     */
    private var prevOrientation: Float = 0f
    /**
     * Snapshot taken in update; the drag handler reads it, so a drag before the first update would
     * throw.
     */
    private lateinit var currentPosPack: HotspotPosPack

    private var imgHotspot: ImageView
    private var imgMore: ImageView
    private var imgMove: ImageView
    private var vTopLine: View
    private var vBottomLine: View


    init {
        LayoutInflater.from(context).inflate(R.layout.viewholder_hotspot_point, this)

        imgHotspot = findViewById(R.id.iv_hotspot_point)
        imgMore = findViewById(R.id.iv_hotspot_more)
        imgMove = findViewById(R.id.iv_hotspot_move)
        vTopLine = findViewById(R.id.v_top_line)
        vBottomLine = findViewById(R.id.v_bottom_line)

        setupContentType()
    }

    fun setupContentType() {
        imgHotspot.setImageResource(pack.iconRes)
    }

    /**
     * Needs this view to already have layout params (to be added to a parent), because it writes
     * height and width into them directly.
     */
    fun init(container: View, parent: View) {
        mContainer = container
        mParent = parent
        h_margin = mContainer.width - mParent.width
        v_margin = mContainer.height - mParent.height
        val point = this

        imgMore.visibility = View.GONE
        imgMove.visibility = View.GONE
        vTopLine.visibility = View.GONE
        vBottomLine.visibility = View.GONE

        imgHotspot.layoutParams.also {
            it.height = crlc_hs
            it.width = crlc_hs
        }

        imgMore.layoutParams.also {
            it.height = crlc_tools
            it.width = crlc_tools
        }

        imgMove.layoutParams.also {
            it.height = crlc_tools
            it.width = crlc_tools
        }


        vTopLine.layoutParams.also {
            it.height = line_small
        }

        vBottomLine.layoutParams.also {
            it.height = line_large
        }


        layoutParams.also {
            it.height = height_view
            it.width = width_view
        }

        // Starts fully shrunk so that the first show() grows it from nothing.
        scaleX = 0f
        scaleY = 0f

        imgHotspot.setOnClickListener {
            // Taps are ignored while the marker is hidden or shrinking.
            if (!isShowing) return@setOnClickListener
            mListener?.onPointClick(isEditMode, point.pack, prevOrientation, point)
        }

        imgMore.setOnClickListener {
            mListener?.onMoreClick(point, point.pack)
        }

        imgMove.setOnTouchListener(object : OnTouchListener {
            var baseTouch = PointF()
            var baseHotspot = PointF()

            override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
                when(motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        baseTouch.set(motionEvent.x, motionEvent.y)
                        // x and y here are this marker's own position; the touch coordinates are
                        // local to imgMove.
                        baseHotspot.set(x, y)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val newY = baseHotspot.y + motionEvent.y - baseTouch.y
                        val newX = baseHotspot.x + motionEvent.x - baseTouch.x
                        y = newY
                        x = newX
                        // Because imgMove moves with the marker, each MOVE's offset from the DOWN
                        // point is the step since the last move, so the base position is advanced
                        // every time.
                        baseHotspot.set(x, y)

                        // Turns the new top-left into the marker's centre in parent coordinates;
                        // with a container 1000 px wide and a parent 800 px wide, 100 px is
                        // subtracted.
                        val centerX = newX + width_edit/2f - (mContainer.width  - mParent.width )/2f
                        val centerY = newY + height_edit/2f - (mContainer.height - mParent.height)/2f

                        // cropRect is set by goToEditMode, which must have run before a drag.
                        val leftTop = cropRect!!.getLT(
                            mParent.width.toFloat(),
                            mParent.height.toFloat(),
                            centerX,
                            centerY
                        )

                        pack.left = leftTop.x.toDouble().round4
                        pack.top = leftTop.y.toDouble().round4
                        resetBg(currentPosPack.isNew, currentPosPack.isGhost)
                    }
                    MotionEvent.ACTION_UP -> {
                        mListener?.onPointMoveFinished(pack)
                    }
                }
                // Consuming every event keeps MOVE and UP events coming to this listener.
                return true
            }
        })

        requestLayout()
    }

    /**
     * A null cropRect means view mode, with a CropRect built from orgWidth and orgHeight; a
     * non-null one enters edit mode.
     */
    fun goToEditMode(cropRect: CropRect?) {
        isEditMode = cropRect != null
        this.cropRect = cropRect ?: CropRect(orgWidth.toInt(), orgHeight.toInt())

        if (isEditMode) {
            imgMove.visibility = View.VISIBLE
            imgMore.visibility = View.VISIBLE
            vTopLine.visibility = View.VISIBLE
            vBottomLine.visibility = View.VISIBLE

            (imgHotspot.layoutParams as LinearLayout.LayoutParams).also {
                // The hotspot is wider than the tool column, so this margin is negative; at
                // density 2 it is (44 - 48) / 2 = -2 px.
                it.leftMargin = (crlc_tools - crlc_hs)/2
            }

            layoutParams.also {
                it.height = height_edit
                it.width = width_edit
            }
        } else {
            imgMove.visibility = View.GONE
            imgMore.visibility = View.GONE
            vTopLine.visibility = View.GONE
            vBottomLine.visibility = View.GONE

            (imgHotspot.layoutParams as LinearLayout.LayoutParams).also {
                it.leftMargin = 0
            }

            layoutParams.also {
                it.height = height_view
                it.width = width_view
            }
        }

        invalidate()
    }

    /**
     * Standard 2D rotation about the pivot; with y pointing down, positive degrees turn clockwise,
     * so (10, 0) about (0, 0) by 90° gives about (0, 10).
     */
    fun rotatePoint(
        pivotX: Float,
        pivotY: Float,
        x: Float,
        y: Float,
        degrees: Float
    ): PointF {
        val angle = degrees * Math.PI / 180.0f
        val cosd = cos(angle)
        val sind = sin(angle)
        val x_trans: Double = (x - pivotX) * cosd - sind * (y - pivotY) + pivotX
        val y_trans: Double = (x - pivotX) * sind + cosd * (y - pivotY) + pivotY
        return PointF(x_trans.toFloat(), y_trans.toFloat())
    }

    fun update() {
        val orientation = mParent.rotation
        orientationChanged = (prevOrientation != orientation)
        currentPosPack = HotspotPosPack(pack.top, pack.left)

        // In view mode a visible marker is always shrunk first so it re-grows at its new spot; in
        // edit mode only an orientation change hides it.
        if (!isEditMode) {
            if (isShowing || orientationChanged)
                hide()
        } else if (isShowing && orientationChanged) {
            hide()
        }

        // Cancels any pending placement so that only the latest update's runnable runs.
        if (mRunnable != null)
            mHandler.removeCallbacks(mRunnable!!)

        val point = this

        mRunnable = Runnable {
            // The parent's rotation is cleared while the unrotated position is computed, then
            // restored right after.
            mParent.rotation = 0f
            val orgPoint = cropRect!!.getXY(mParent.width.toFloat(), mParent.height.toFloat(), pack.left.toFloat(), pack.top.toFloat())

            // Rotates that position about the parent's pivot by the parent's rotation, so the
            // marker follows the rotated content.
            val rotatedPoint = rotatePoint(
                mParent.pivotX,
                mParent.pivotY,
                orgPoint.x,
                orgPoint.y,
                orientation
            )

            mParent.rotation = orientation

            // Adds the parent's offset and subtracts this view's pivot, so the pivot lands on the
            // computed spot.
            val fx: Float = (rotatedPoint.x + mParent.x) - pivotX
            val fy: Float = (rotatedPoint.y + mParent.y) - pivotY

            // After an orientation change the marker is hidden, so it jumps into place; otherwise
            // it slides there over 100 ms.
            if (orientationChanged) {
                x = fx
                y = fy
            } else {
                animate()
                    .x(fx)
                    .y(fy)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            if (!isEditMode && isShowing) {
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    .setDuration(100L)
            }
            if (!isShowing) show()
        }

        resetBg(currentPosPack.isNew, currentPosPack.isGhost)

        // Runs at once when the rotation is unchanged, and 250 ms later after it changes.
        mHandler.postDelayed(mRunnable!!, if (prevOrientation == orientation) 0L else 250L)
        // Recorded right away, before the posted runnable runs.
        prevOrientation = mParent.rotation
    }

    private fun hide() {
        runAnimation(1f, 0f)
    }

    private fun show() {
        runAnimation(0f, 1f)
    }

    /**
     * Scales X and Y together between from and to.
     */
    private fun runAnimation(from: Float, to: Float) {
        val animatorSet = AnimatorSet().also {
            it.playTogether(
                ObjectAnimator.ofFloat(
                    this,
                    View.SCALE_X,
                    from,
                    to
                ),
                ObjectAnimator.ofFloat(
                    this,
                    View.SCALE_Y,
                    from,
                    to
                )
            )
            it.interpolator = AccelerateInterpolator()
        }
        animatorSet.start()
        // isShowing changes as soon as the animation starts, so the tap guard and update see the
        // target state.
        isShowing = (to > from)
    }

    private fun resetBg(isNew: Boolean, isGhost: Boolean) {
        val circle = GloColor.parsGloColor(pack.color, 0)
        val circleStrokeWidth = toPx(1f).roundToInt()
        // New points get a fixed accent stroke, and all others a white one.
        val circleStrokeColor = if (isNew) Color.parseColor("#FFFF7800") else Color.WHITE
        // The 24dp radius is at least half of the 24dp hotspot side, so the corners meet as a full
        // circle.
        val circleRadius = toPx(24f)
        imgHotspot.background = getRoundedBG(circle, circleRadius, circleStrokeWidth, circleStrokeColor)
        // Fades the whole marker: 0.3 for ghost points, 0.7 otherwise.
        alpha = if (isGhost) .3f else .7f
    }

    private fun getRoundedBG(colorFillCircle: Int, circleRadius: Float, strokeSize: Int, strokeColor: Int): GradientDrawable {
        val shape = GradientDrawable()
        shape.cornerRadius = circleRadius
        shape.setColor(colorFillCircle)
        shape.setStroke(strokeSize, strokeColor)
        return shape
    }

    /**
     * Converts dp to px with the display density; at density 2.5, 24dp is 60 px.
     */
    private fun toPx(dp: Float): Float {
        return dp*context.resources.displayMetrics.density
    }
}
