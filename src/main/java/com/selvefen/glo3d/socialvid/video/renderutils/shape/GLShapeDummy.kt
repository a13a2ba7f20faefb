package com.selvefen.glo3d.socialvid.video.renderutils.shape

/**
 * No vertices, so nothing is drawn: the camera given this shape is hidden.
 */
class GLShapeDummy(width: Int, height: Int) : GLShape(width, height) {
    override val coords: FloatArray
        get() = FloatArray(0)

    override val texCoords: FloatArray
        get() = FloatArray(0)
}
