/*
 * A FrameLayout that paints framing guides for its content: an optional white crosshair through
 * the centre, an optional rounded outline with an inner near-square, and a tilt indicator. Each
 * setup method sets margin fractions and the two line flags, then requests a layout. onMeasure
 * turns those fractions into padding, and onDraw reads the same fractions when it draws the
 * outline. updateHorizontalAngle supplies the tilt in degrees and triggers a redraw when it
 * changes enough. The crosshair and the tilt indicator share one Paint, so each of them resets its
 * width and colour before drawing.
 */
package com.selvefen.glo3d.photography.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils
import kotlin.math.abs

class GuidLineViewLayout : FrameLayout {
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    /**
     * Degrees either side of level within which no tilt indicator is drawn.
     */
    private val H_ANGLE_TOLERANCE = 3f
    /**
     * TOP, BOTTOM, LEFT and RIGHT are fractions of the view's height or width. They are used both
     * for padding in onMeasure and for the outline in drawBlueGuidanceOutLine.
     */
    private var TOP = .01f
    private var BOTTOM = .01f
    private var LEFT = .01f
    private var RIGHT = .01f
    /**
     * Last tilt angle in degrees, changed only through updateHorizontalAngle; values near 0 or
     * near 360 both count as level.
     */
    private var pinchAngle = 0f
    var hasBlueLine = true
    var hasWhiteLine = true
    var whiteLineColor = 0xFFCCCCCC.toInt()
    private val paintGuidLine: Paint = Paint()
    private val paintGridLine: Paint = Paint()
    private val bound: Rect = Rect()
    private val text = "Start from side of the car and try to keep the car on the centre at all time"
    /**
     * Configure No Line
     */
    fun setupNormal(isTeleLens: Boolean) {
        // With every margin at zero, onMeasure applies no padding, and only the tilt indicator can
        // still appear.
        TOP = 0f
        BOTTOM = 0f
        LEFT = 0f
        RIGHT = 0f
        hasBlueLine = false
        hasWhiteLine = false
        requestLayout()
    }

    /**
     * Configure vertical/horizontal lines without the blue outline
     */
    fun setupForOverallExterior(isTeleLens: Boolean) {
        TOP = 0.06f
        BOTTOM = 0.06f
        LEFT = 0.04f
        RIGHT = 0.04f
        hasBlueLine = false
        hasWhiteLine = true
        requestLayout()
    }

    /**
     *  Configure vertical/horizontal lines and the blue outline
     */
    fun setupForWalkAround(isTeleLens: Boolean) {
        TOP = 0.08f
        BOTTOM = 0.09f
        LEFT = 0.08f
        RIGHT = 0.08f
        hasBlueLine = true
        hasWhiteLine = true
        requestLayout()
    }

    fun setupForTurntable(isTeleLens: Boolean) {
        TOP = 0.08f
        BOTTOM = 0.08f
        LEFT = 0.08f
        RIGHT = 0.08f
        hasBlueLine = true
        hasWhiteLine = true
        requestLayout()
    }

    fun setupMultiImage(isUltraWide: Boolean) {
        // The ultra-wide case doubles every margin to 0.16; in both cases the outline is hidden
        // and the crosshair is shown.
        if(isUltraWide){
            TOP = 0.16f
            BOTTOM = 0.16f
            LEFT = 0.16f
            RIGHT = 0.16f
        }else{
            TOP = 0.08f
            BOTTOM = 0.08f
            LEFT = 0.08f
            RIGHT = 0.08f
        }
        hasBlueLine = false
        hasWhiteLine = true
        requestLayout()
    }
    /**
     * @param widthMeasureSpec Width
     * @param heightMeasureSpec Height
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setOutlineImagePadding(widthMeasureSpec, heightMeasureSpec)
    }
    /**
     * Set padding based on left, top and right; the bottom padding reuses top
     * @param widthMeasureSpec Width
     * @param heightMeasureSpec Height
     */
    private fun setOutlineImagePadding(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Sizes come from the measure specs, not from the measured dimensions; for example, a spec
        // width of 1080 with LEFT at 0.08 gives 86 px of left padding.
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        setPadding(
            (measuredWidth * LEFT).toInt(), (measuredHeight * TOP).toInt(),
            (measuredWidth * RIGHT).toInt(), (measuredHeight * TOP).toInt()
        )
    }

    /**
     * @param canvas Canvas to draw on
     */
    override fun onDraw(canvas: Canvas) {
        // A ViewGroup draws its children after onDraw, so these guides end up beneath any child
        // views.
        super.onDraw(canvas)
        if(hasWhiteLine){
            drawWhiteGridLine(canvas)
        }
        if(hasBlueLine){
            drawBlueGuidanceOutLine(canvas)
        }
        drawHorizontalGuidanceLine(canvas)
    }

    // Draws a tilt indicator rotated by the current angle, shifting from yellow to orange as the tilt grows
    private fun drawHorizontalGuidanceLine(canvas: Canvas) {
        // Angles above 180 are folded to their distance from 360, so 350 and 10 both become 10.
        // The colour blend fraction is that angle divided by 10, capped at 1: 5 degrees is halfway
        // and 10 or more is full orange.
        if (pinchAngle > H_ANGLE_TOLERANCE && pinchAngle < 360 - H_ANGLE_TOLERANCE) {
            val angle = if(pinchAngle <= 180) pinchAngle else 360f - pinchAngle
            val startColor = Color.parseColor("#FFEB3B")
            val endColor = Color.parseColor("#FF5722")
            val cX = width / 2f
            val cY = height / 2f
            // The line is half the view width long, centred, and rotated about the centre by the
            // raw angle rather than the folded one.
            val radius = cX / 2f
            paintGridLine.strokeWidth = 6f
            paintGridLine.color =
                ColorUtils.blendARGB(startColor, endColor, (angle/10).coerceAtMost(1f))
            // save and restore keep the rotation from affecting later drawing on the canvas.
            canvas.save()
            canvas.rotate(pinchAngle, cX, cY)
            canvas.drawLine(cX - radius, cY, cX + radius, cY, paintGridLine)
            canvas.restore()
        }
    }

    private fun drawWhiteGridLine(canvas: Canvas) {
        // paintGridLine is also used by the tilt indicator, so its width and colour are set again
        // on every call.
        paintGridLine.strokeWidth = 4f
        paintGridLine.color = whiteLineColor
        canvas.drawLine(0f, (height / 2).toFloat(), width.toFloat(), (height / 2).toFloat(), paintGridLine)
        canvas.drawLine((width / 2).toFloat(), 0f, (width / 2).toFloat(), height.toFloat(), paintGridLine)
    }

    // Outer rounded rect inside the margins plus a centred inner square as high as the outer one
    private fun drawBlueGuidanceOutLine(canvas: Canvas) {
        // LEFT and RIGHT scale the width, TOP and BOTTOM the height. For example, at 1000x600 with
        // margins of 0.08, top and bottom are 48, the inner side is 504 and smallLeft is 248. The
        // inner shape is then inset a further 8 px top and bottom.
        val left = width*LEFT
        val right = width*RIGHT
        val top = height*TOP
        val bottom = height*BOTTOM
        val smallEdge = height-top-bottom
        val smallLeft = (width-smallEdge) / 2f
        paintGuidLine.color = Color.parseColor("#796eff")
        paintGuidLine.strokeWidth = 6f
        canvas.drawRoundRect(left, top, width-right, height-bottom, 25f, 25f, paintGuidLine)
        paintGuidLine.strokeWidth = 3f
        canvas.drawRoundRect(smallLeft, top + 8, width-smallLeft, height-bottom - 8, 25f, 25f, paintGuidLine)
    }

    fun updateHorizontalAngle(angle: Float) {
        // Changes of 1 degree or less are ignored to avoid redraws. The comparison uses raw
        // values, so a move from 359.5 to 0.5 counts as a large change.
        if (abs(pinchAngle - angle) > 1) {
            pinchAngle = angle
            invalidate()
        }
    }

    init {
        // paintGuidLine draws the rounded rectangles, so it needs the stroke style to keep them
        // hollow; anti-aliasing smooths their corners.
        paintGuidLine.isAntiAlias = true
        paintGuidLine.style = Paint.Style.STROKE
        // A layout with no background skips onDraw unless drawing is turned on.
        setWillNotDraw(false)
    }
}
