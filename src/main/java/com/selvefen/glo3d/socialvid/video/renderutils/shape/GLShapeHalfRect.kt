/*
 * A full-width quad anchored at the bottom whose height follows _length, with texture rows cropped
 * by the same value.
 */
package com.selvefen.glo3d.socialvid.video.renderutils.shape

class GLShapeHalfRect(width: Int, height: Int) : GLShapeFullRect(width, height) {
    override val coords: FloatArray
        get(){
            // At the default length 1.0 the top edge is at y 0; the length clamp of 0.5 to 1.5
            // keeps it between 0.5 and -0.5.
            return floatArrayOf(
                    -1f, -1f,
                    1f, -1f,
                    -1f, 1f-_length,
                    1f, 1f-_length)
        }

    override val texCoords: FloatArray
        get(){
            val bottom_length = _length / 4f
            return floatArrayOf(
                    0f, 0f + bottom_length,
                    1f, 0f + bottom_length,
                    0f, 1f - bottom_length,
                    1f, 1f - bottom_length)
        }

}
