package com.selvefen.glo3d.automotive.capture.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

/**
 * Automatically resize the frame according to the preview aspect ratio.
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    private var ratioWidth = 0
    private var ratioHeight = 0

    /**
     * Sets the aspect ratio for this view.
     *
     * The size of the view will be measured based on the ratio calculated from the parameters.
     * Note that the actual sizes of parameters do not matter, but only the ratio of width to height.
     *
     * @param width  Relative horizontal size.
     * @param height Relative vertical size.
     */
    fun setAspectRatio(width: Int, height: Int) {
        require(width >= 0 && height >= 0) { "Size cannot be negative." }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        // A zero in either ratio term means no ratio has been set, so the view takes the full spec
        // size and the divisions below are never reached.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height)
        } else {
            // Fit the ratio inside the spec by shrinking one side. For example, ratio 3:4 in a
            // 1080x1920 spec gives 1920*3/4 = 1440 > 1080, so height becomes 1080*4/3 = 1440.
            // Integer division truncates.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }
        }
    }

}
