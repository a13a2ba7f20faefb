/*
 * A TextureView whose measured size, once camera parameters are supplied, replaces the size asked
 * for by its parent. The replacement is computed from the preview size, the screen size and the
 * output aspect ratio. setAspectRatio must run first: it reads the display metrics, stores the
 * three values and requests a new layout. onMeasure then hands those values to calcActualViewSize.
 */
package com.selvefen.glo3d.photography.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Size
import android.view.TextureView
import com.selvefen.glo3d.photography.PhotoCamParams
import com.selvefen.glo3d.photography.cam.calcActualViewSize

class AspectRatioTextureView : TextureView {
    constructor(context:Context): this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int):
            super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?):this(context, attrs, 0)
    /**
     * Output aspect ratio from the camera parameters; it stays 0.0 until setAspectRatio runs.
     */
    private var aspectRatio: Double = 0.0
    private var actualSize:Size = Size(0, 0)
    private var deviceSize: Size = Size(0, 0)
    /**
     * Store the device size, the output aspect ratio and the preview size used when measuring
     */
    fun setAspectRatio(activity:Activity,cp: PhotoCamParams, isLand: Boolean) {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        deviceSize = Size(metrics.widthPixels, metrics.heightPixels)
        aspectRatio =  cp.outputAspectRatio
        // In landscape the preview size is kept as is; in portrait width and height are swapped,
        // so a 1920x1080 preview becomes 1080x1920.
        actualSize = if (isLand)  Size(cp.previewSize.width, cp.previewSize.height)
        else  Size(cp.previewSize.height, cp.previewSize.width)
        requestLayout()
    }
    /**
     * @param widthMeasureSpec Width
     * @param heightMeasureSpec Height
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Until setAspectRatio has supplied a non-zero preview size, the size from the measure
        // specs set by super.onMeasure is kept.
        if (actualSize.width == 0 || actualSize.height == 0) return
        val size = calcActualViewSize(actualSize, deviceSize, aspectRatio)
        setMeasuredDimension(size.width, size.height)
    }
}
