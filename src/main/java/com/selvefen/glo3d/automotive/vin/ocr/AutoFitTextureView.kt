/*
 * A TextureView that shrinks its measured size to match a requested width-to-height ratio inside
 * the space its parent offers. setAspectRatio stores the ratio and asks for a new layout pass, and
 * onMeasure applies the stored ratio on each measure.
 */
package com.selvefen.glo3d.automotive.vin.ocr

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

class AutoFitTextureView (konText: Context, attr: AttributeSet? = null, defStyle: Int = 0) : TextureView(konText, attr, defStyle){

    constructor(ctx: Context) : this(ctx, null, 0)

    constructor(ctx: Context, attrSet: AttributeSet?) : this(ctx, attrSet, 0)

    private var ratioWidth = 0
    private var ratioHeight = 0

    /**
     * Установка видимых границ текстуры.
     *
     * @param width  Соотношение ширины. Не может быть отрицательным.
     * @param height Соотношение высоты. Не может быть отрицательным.
     */
    fun setAspectRatio(width: Int, height: Int) {
        require(!(width < 0 || height < 0)) { "Size cannot be negative." }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // A zero in either term means no ratio is set, so the view takes the full offered size;
        // this check also keeps the divisions below from dividing by zero.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height)
        } else {
            // Example: offered 1080x1920 with ratio 3:4 gives 1920*3/4=1440, wider than 1080, so
            // the view measures 1080x1440; integer division truncates.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }
        }
    }
}
