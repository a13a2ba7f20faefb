/*
 * Draws one hotspot marker as a FrameLayout over a rotating parent view, placing it each frame
 * from the hotspot's stored per-frame position and, in edit mode, letting the user drag it to
 * rewrite that position. The constructor inflates the layout and builds the prompt; init must then
 * receive the container and parent, and goToEditMode must set cropRect before update's posted
 * runnable or a drag runs, since both read cropRect with !!. update maps stored left/top through
 * cropRect.getXY, rotates the result around the parent's pivot and moves or slides the view; the
 * drag listener reverses this with cropRect.getLT. Show and hide are scale animations that also
 * start and stop the prompt.
 */
package com.selvefen.glo3d.view.hotspot

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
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
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.HotspotPosPack
import com.selvefen.glo3d.utils.GloColor
import kotlin.math.roundToInt

class HotspotPoint2(context: Context, private val orgWidth: Float, private val orgHeight: Float, hotspotPack: HotspotPack)
    : FrameLayout(context) {

    var isNormalMode = true

    // Size
    private val crlc_hs = toPx(getDiameter()).toInt()
    private val crlc_tools = toPx(22F).roundToInt()
    private val line_small = toPx(8F).roundToInt()
    private val line_large = toPx(10F).roundToInt()
    /**
     * Edit-mode height stacks both tool circles, the hotspot circle and both lines; at density 2
     * that is 16 + 44 + 48 + 20 + 44 = 172 px, while the width is only one tool circle.
     */
    private val height_edit = line_small + crlc_tools + crlc_hs + line_large + crlc_tools
    private val width_edit = crlc_tools
    private val height_view = crlc_hs
    private val width_view = height_view

    // Variable
    val hotspotPack: HotspotPack
    var isShowing = false
    var isEditMode = false
    var hotspotPointListener: IHotspotPointListener? = null
    private lateinit var currentPosPack: HotspotPosPack
    /**
     * Runnables posted by update run on the looper of the thread that constructed this view.
     */
    private val mHandler = Handler()
    lateinit var mPrompt: HotspotPrompt
    private lateinit var mContainer: View
    private lateinit var mParent: View
    private var mRunnable : Runnable? = null
    /**
     * Parent rotation seen by the previous update; comparing against it decides whether to hide,
     * delay and jump, or slide.
     */
    private var prevOrientation = 0F
    private var currentFrameNo = 0
    var orientationChanged = false
    private var cropRect: CropRect? = null
    private var editRect: CropRect? = null
    private var h_margin = 0
    private var v_margin = 0

    // Views
    private lateinit var imgHotspot : ImageView
    private lateinit var imgMore : ImageView
    private lateinit var imgMove : ImageView
    private lateinit var vTopLine : View
    private lateinit var vBottomLine : View

    init {
        this.hotspotPack = hotspotPack
        LayoutInflater.from(context).inflate(R.layout.viewholder_hotspot_point, this)

        imgHotspot = findViewById<ImageView>(R.id.iv_hotspot_point)
        imgMore = findViewById<ImageView>(R.id.iv_hotspot_more)
        imgMove = findViewById<ImageView>(R.id.iv_hotspot_move)
        vTopLine = findViewById<View>(R.id.v_top_line)
        vBottomLine = findViewById<View>(R.id.v_bottom_line)

        setupContentType()

        mPrompt = HotspotPrompt(context, getDiameter(), hotspotPack.color)
    }

    fun setupContentType() { imgHotspot.setImageResource(hotspotPack.iconRes) }

    fun init(container: View, parent: View) {
        mContainer = container
        mParent = parent
        // Size difference between container and parent; the drag handler subtracts half of it to
        // move from container to parent coordinates.
        h_margin = mContainer.width - mParent.width
        v_margin = mContainer.height - mParent.height

        imgMore.visibility = View.GONE
        imgMove.visibility = View.GONE
        vTopLine.visibility = View.GONE
        vBottomLine.visibility = View.GONE

        // Size
        imgHotspot.layoutParams.height = crlc_hs
        imgHotspot.layoutParams.width = crlc_hs

        imgMore.layoutParams.height = crlc_tools
        imgMore.layoutParams.width = crlc_tools

        imgMove.layoutParams.height = crlc_tools
        imgMove.layoutParams.width = crlc_tools

        vTopLine.layoutParams.height = line_small
        vBottomLine.layoutParams.height = line_large

        layoutParams.height = height_view
        layoutParams.width = width_view

        // Starts at zero scale so the first show() grows it from nothing.
        scaleX = 0F
        scaleY = 0F
        // Clicks are ignored while hidden or shrinking, since isShowing turns false as soon as
        // hide starts.
        imgHotspot.setOnClickListener { if (isShowing) hotspotPointListener?.onPointClick(isEditMode, hotspotPack, currentFrameNo, prevOrientation, this@HotspotPoint2) }
        imgMore.setOnClickListener {
            hotspotPointListener?.onMoreClick(this@HotspotPoint2, hotspotPack, currentPosPack, currentFrameNo)
        }

        // Event coordinates are relative to imgMove, which travels with this view, so each move
        // re-bases baseHotspot to the new position. Example: down at (10,10) with the view at
        // (100,200); a move to (15,12) puts the view at (105,202), after which the same finger
        // reads (10,10) again and causes no further shift.
        imgMove.setOnTouchListener(object : View.OnTouchListener{
            var baseTouch = PointF()
            var baseHotspot = PointF()
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        baseTouch.set(event.x, event.y)
                        baseHotspot.set(x, y)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val moveHotspotY = baseHotspot.y + event.y - baseTouch.y
                        val moveHotspotX = baseHotspot.x + event.x - baseTouch.x
                        y = moveHotspotY
                        x = moveHotspotX
                        baseHotspot.set(x, y)

                        // Dragging is only reachable in edit mode, so the centre uses the
                        // edit-mode size.
                        val centerX = moveHotspotX + width_edit / 2.0F
                        val centerY = moveHotspotY + height_edit / 2.0F

                        // A dragged point is no longer new, so resetBg drops the highlight stroke.
                        currentPosPack.isNew = false
                        // Subtracting half the size difference gives the offset of a parent
                        // centred in the container; getLT then turns the parent-space point into
                        // stored left/top.
                        val adjustX = centerX - (mContainer.width - mParent.width) / 2F
                        val adjustY = centerY - (mContainer.height - mParent.height) / 2F
                        val lt = cropRect!!.getLT(mParent.width.toFloat(), mParent.height.toFloat(), adjustX, adjustY)
                        currentPosPack.left = lt.x.toDouble()
                        currentPosPack.top = lt.y.toDouble()
                        resetBg(currentPosPack.isNew, currentPosPack.isGhost)

                    }
                    MotionEvent.ACTION_UP -> {
                        hotspotPointListener?.onPointMoveFinished(hotspotPack, currentPosPack, currentFrameNo)
                    }
                }
                // Consuming every event keeps the rest of the gesture on imgMove.
                return true
            }
        })
        requestLayout()
    }

    /**
     * Reapplies the last edit rect so the mode change takes effect; leaving normal mode forces
     * edit off but keeps editRect for when normal mode returns.
     */
    fun changeState(isNormal : Boolean) {
        isNormalMode = isNormal
        goToEditMode(editRect)
    }

    /**
     * A null rect means view mode; cropRect then falls back to the full original size so update
     * can still map positions.
     */
    fun goToEditMode(cropRect: CropRect?) {
        isEditMode = cropRect != null && isNormalMode
        editRect = cropRect
        this@HotspotPoint2.cropRect = cropRect ?: CropRect(orgWidth.toInt(), orgHeight.toInt())

        if (isEditMode) {
            imgMove.visibility = View.VISIBLE
            imgMore.visibility = View.VISIBLE
            vTopLine.visibility = View.VISIBLE
            vBottomLine.visibility = View.VISIBLE

            (imgHotspot.layoutParams as LinearLayout.LayoutParams).leftMargin = (crlc_tools - crlc_hs) / 2

            layoutParams.height = height_edit
            layoutParams.width = width_edit
        } else {
            imgMove.visibility = View.GONE
            imgMore.visibility = View.GONE
            vTopLine.visibility = View.GONE
            vBottomLine.visibility = View.GONE

            (imgHotspot.layoutParams as LinearLayout.LayoutParams).leftMargin = 0

            layoutParams.height = height_view
            layoutParams.width = width_view
        }

        invalidate()
    }

    /**
     * Rotates p around c in screen coordinates with y pointing down; c = (0,0), p = (10,0) and 90
     * degrees gives (0,10), a clockwise turn on screen.
     */
    fun rotatePoint(cx : Float, cy : Float, px : Float, py : Float, angleDeg: Float): PointF {
        val angleRad = Math.PI * angleDeg / 180.0f
        val ptx = px - cx
        val pty = py - cy
        val x2 = ptx * Math.cos(angleRad) - pty * Math.sin(angleRad) + cx
        val y2 = ptx * Math.sin(angleRad) + pty * Math.cos(angleRad) + cy
        return PointF(x2.toFloat(), y2.toFloat())
    }

    fun update(frameNo: Int) {
        val rotation = mParent.rotation
        // True whenever the parent's rotation differs from the one seen at the previous update.
        orientationChanged = !(prevOrientation == rotation)
        val tempPosPack = hotspotPack.getPoint(frameNo)
        currentPosPack = tempPosPack
        currentFrameNo = frameNo
        when {
            // Negative left or top means no position on this frame; ghost points stay hidden
            // outside edit mode.
            tempPosPack.left < 0.0 || tempPosPack.top < 0.0 ||
                    currentPosPack.isGhost && !isEditMode -> {
                if (isShowing)
                    hide()
            }
            else -> {
                // Hiding here makes the posted runnable show the marker again at the new
                // orientation.
                if (isShowing && orientationChanged)
                    hide()
                // Cancels any pending placement so only the latest frame's position is applied.
                mRunnable?.apply { mHandler.removeCallbacks(this) }
                mRunnable = Runnable {
                    mParent.rotation = 0F
                    // getXY gives the unrotated point inside the parent, which is then rotated
                    // around the parent's pivot by its rotation to follow the rotated content.
                    val imgXY = cropRect!!.getXY(mParent.width.toFloat(), mParent.height.toFloat(), currentPosPack.left.toFloat(), currentPosPack.top.toFloat())
                    val adjustedF = rotatePoint(mParent.pivotX, mParent.pivotY, imgXY.x, imgXY.y, rotation)
                    mParent.rotation = rotation
                    // Adds the parent's offset and subtracts this view's pivot so the pivot, by
                    // default the view centre, lands on the point.
                    val moveX = adjustedF.x + mParent.x - pivotX
                    val moveY = adjustedF.y + mParent.y - pivotY
                    imgHotspot.rotation = rotation
                    mPrompt.update(moveX, moveY)
                    // After a rotation change the marker jumps while it is scaled out; otherwise
                    // it slides over 100 ms.
                    if (orientationChanged) {
                        x = moveX
                        y = moveY
                    } else {
                        animate()
                            .x(moveX)
                            .y(moveY)
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationRepeat(animation: Animator) {}
                                override fun onAnimationEnd(animation: Animator) {
                                    // The prompt resumes only when the marker is shown in normal
                                    // mode and not being edited.
                                    if (!isEditMode && isShowing && isNormalMode) mPrompt.startPrompting()
                                }
                                override fun onAnimationCancel(animation: Animator) {
                                    mPrompt.stopPrompting()
                                }
                                override fun onAnimationStart(animation: Animator) {
                                    mPrompt.stopPrompting()
                                }
                            })
                            .setDuration(100)
                    }

                    if (!isShowing)
                        show()
                }
                resetBg(currentPosPack.isNew, currentPosPack.isGhost)
                // Places at once when rotation is unchanged, otherwise 250 ms later, after the
                // hide started above.
                val animateTime = if (prevOrientation == rotation) 0L else 250L
                mHandler.postDelayed(mRunnable!!, animateTime)
                prevOrientation = rotation
            }
        }
    }

    private fun hide() {
        runAnimation(1F, 0F)
        mPrompt.stopPrompting()
    }

    private fun show() {
        runAnimation(0F, 1F)
        if (!isEditMode)
            mPrompt.startPrompting()
    }

    private fun runAnimation(from: Float, to: Float) {
        val set = AnimatorSet()
        set.playTogether(
                ObjectAnimator.ofFloat(this, SCALE_X, from, to),
                ObjectAnimator.ofFloat(this, SCALE_Y, from, to))
        set.interpolator = AccelerateInterpolator()
        set.start()
        // Set when the animation starts, so a shrinking marker already counts as hidden.
        isShowing = to > from
    }

    private fun resetBg(isNew: Boolean, isGhost: Boolean) {
        if (isNormalMode) {
            // Normal mode fills with the hotspot's own color; new points get a distinct stroke and
            // ghosts are drawn fainter.
            imgHotspot.background = getRoundedBG(
                color = GloColor.parsGloColor(hotspotPack.color, 0),
                pxRadius = toPx(24F),
                pxStrokeWidth = toPx(1F).roundToInt(),
                strokeColor = if (isNew) Color.parseColor("#FFFF7800") else Color.WHITE
            )
            alpha = if (isGhost) 0.3F else 0.7F
        } else {
            // Outside normal mode every marker gets the same fixed fill and half opacity.
            imgHotspot.background = getRoundedBG(
                    color = Color.parseColor("#FF787778"),
                    pxRadius = toPx(24F),
                    pxStrokeWidth = toPx(1F).roundToInt(),
                    strokeColor = Color.WHITE
            )
            alpha = 0.5F
        }
    }

    private fun getRoundedBG(color: Int, pxRadius: Float, pxStrokeWidth: Int, strokeColor: Int): GradientDrawable {
        val shape = GradientDrawable()
        shape.cornerRadius = pxRadius
        shape.setColor(color)
        shape.setStroke(pxStrokeWidth, strokeColor)
        return shape
    }

    private fun getDiameter() : Float { return 24F }
    /**
     * Converts dp to px with the screen density.
     */
    private fun toPx(dp: Float) = context.resources.displayMetrics.density * dp
}
