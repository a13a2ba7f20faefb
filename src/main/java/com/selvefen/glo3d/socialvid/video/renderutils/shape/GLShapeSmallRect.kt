/*
 * A fixed, centered quad near the bottom that ignores _radius and _length and samples the texture
 * with a 10% inset on each side.
 */
package com.selvefen.glo3d.socialvid.video.renderutils.shape

class GLShapeSmallRect(width: Int, height: Int) : GLShapeFullRect(width, height) {
    /**
     * With aspectRatio 1.78 the first vertex pair sits at y -0.1, above the pair at -0.9.
     */
    override val coords: FloatArray
        get() = floatArrayOf(
                -0.45f, -1f + aspectRatio * 0.45f + 0.1f,
                0.45f, -1f + aspectRatio * 0.45f + 0.1f,
                -0.45f, -0.9f,
                0.45f, -0.9f)

    override val texCoords: FloatArray
        get() = floatArrayOf(0.1f, 0.1f,
                0.9f, 0.1f,
                0.1f, 0.9f,
                0.9f, 0.9f)

}
