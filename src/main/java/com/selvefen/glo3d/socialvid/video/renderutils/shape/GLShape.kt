/*
 * Holds the clip-space vertex and texture coordinates of one shape for GLES20 drawing. Subclasses
 * build coords and texCoords from the shared _radius, _length and aspectRatio. The constructor and
 * adjustSize turn those arrays into vertexBuffer and texBuffer, which callers pair with
 * vertexStride, texStride, vertexCount and glDrawArraysMode. instanceOf picks the subclass for a
 * GLShapes value.
 */
package com.selvefen.glo3d.socialvid.video.renderutils.shape

import android.opengl.GLES20

import com.selvefen.glo3d.socialvid.video.renderutils.GlUtil

import java.nio.FloatBuffer

abstract class GLShape(val width:Int, val height:Int){
    protected var _radius = 0.43f
    protected var _length = 1.0f
    private val SIZEOF_FLOAT = 4

    var glDrawArraysMode = GLES20.GL_TRIANGLE_STRIP

    /**
     * Height over width, so a view 1080 wide and 1920 tall gives about 1.78.
     */
    internal val aspectRatio = height.toFloat() / width

    val coordsPerVertex = 2
    val vertexStride = coordsPerVertex * SIZEOF_FLOAT

    /**
     * Calls the subclass's coords getter during base construction, so that getter may only use
     * properties declared above this line.
     */
    var vertexBuffer: FloatBuffer = GlUtil.createFloatBuffer(coords)
    var vertexCount = coords.size / coordsPerVertex

    var texBuffer: FloatBuffer = GlUtil.createFloatBuffer(texCoords)
    val texStride = 2 * SIZEOF_FLOAT

    /**
     * Starting at 18 keeps snapping off until the value first leaves the band around the default.
     */
    private var _radius_tries = 18
    private var _length_tries = 18

    internal abstract val coords: FloatArray
    internal abstract val texCoords: FloatArray

    // Values landing near the default snap to it, for at most 18 steps in a row
    open fun adjustSize(step: Float) {
        val min_radius = 0.2f
        val max_radius = 0.8f
        val default_radius = 0.43f

        val new_radius = (_radius + step).coerceAtMost(max_radius).coerceAtLeast(min_radius)
        // Example: with tries at 0, radius 0.39 and step 0.01, the new value 0.40 snaps to 0.43,
        // and further 0.01 steps stay at 0.43 until 18 snaps have happened.
        if (new_radius >= 0.4f && new_radius <= 0.46f && _radius_tries < 18) {
            _radius = default_radius
            _radius_tries++
        } else {
            _radius = new_radius

            if (new_radius < 0.4f || new_radius > 0.46f)
                _radius_tries = 0
        }

        val min_length = 0.5f
        val max_length = 1.5f
        val default_length = 1.0f

        // Length moves opposite to radius, so a positive step grows the radius and shrinks the
        // length.
        val new_length = (_length - step).coerceAtMost(max_length).coerceAtLeast(min_length)
        if (new_length >= 0.9f && new_length <= 1.1f && _length_tries < 18) {
            _length = default_length
            _length_tries++
        }
        else {
            _length = new_length

            if (new_length < 0.9f || new_length > 1.1f)
                _length_tries = 0
        }

        // The buffers are rebuilt because the subclass getters read the updated _radius and
        // _length.
        vertexBuffer = GlUtil.createFloatBuffer(coords)
        vertexCount = coords.size / coordsPerVertex
        texBuffer = GlUtil.createFloatBuffer(texCoords)
    }

    companion object {

        fun instanceOf(width: Int, height: Int, shape: GLShapes): GLShape {
                val new_shape = when (shape) {
                GLShapes.NULL ->             GLShapeDummy(width, height)
                GLShapes.SMALL_RECT ->       GLShapeSmallRect(width, height)
                GLShapes.HALF_RECT ->        GLShapeHalfRect(width, height)
                GLShapes.CIRCLE ->           GLShapeCircle(width, height)
                GLShapes.FULL_RECT ->        GLShapeFullRect(width, height)
                else ->                      GLShapeFullRect(width, height)
            }
                return new_shape
        }
    }
}
