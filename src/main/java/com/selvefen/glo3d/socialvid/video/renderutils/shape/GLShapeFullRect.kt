package com.selvefen.glo3d.socialvid.video.renderutils.shape

/**
 * Covers the whole target with the whole texture. Strip order is bottom-left, bottom-right,
 * top-left, top-right; the narrower rectangles extend this class.
 */
open class GLShapeFullRect(width: Int, height: Int) : GLShape(width, height) {
    override val coords: FloatArray
        get() = floatArrayOf(
                -1f, -1f,
                1f, -1f,
                -1f, 1f,
                1f, 1f)

    override val texCoords: FloatArray
        get() = floatArrayOf(
                0f, 0f,
                1f, 0f,
                0f, 1f,
                1f, 1f)
}
