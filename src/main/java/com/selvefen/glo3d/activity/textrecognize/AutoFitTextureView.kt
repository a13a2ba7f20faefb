package com.selvefen.glo3d.activity.textrecognize

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.widget.RelativeLayout

/**
 * A [TextureView] that can be adjusted to a specified aspect ratio.
 */
class AutoFitTextureView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : TextureView(context, attrs, defStyle) {

    private var ratioWidth = 0
    private var ratioHeight = 0

    /**
     * Sets the layout size of this view: the width is [displayWidth] and the height is
     * [displayWidth] scaled by the ratio of the longer side to the shorter side.
     *
     * @param displayWidth Width of the view in pixels
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    fun setAspectRatio(displayWidth: Int, width: Int, height: Int) {
        require(width >= 0 && height >= 0) { "Size can't be negative" }
        // Height is displayWidth times the longer side over the shorter, so 4:3 or 3:4 at width
        // 1080 both give 1080*4/3 = 1440 (integer division truncates).
        if (width > height) {
            updateTextureViewSize(displayWidth, width * displayWidth / height)
        } else {
            updateTextureViewSize(displayWidth, height * displayWidth / width)
        }
    }

    private fun updateTextureViewSize(viewWidth: Int, viewHeight: Int) {
        // Replaces any existing layout params, dropping margins or rules set in XML.
        layoutParams = RelativeLayout.LayoutParams(viewWidth, viewHeight)
    }

}
