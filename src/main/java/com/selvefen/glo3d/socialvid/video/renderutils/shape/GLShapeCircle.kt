/*
 * Builds a filled ellipse as a triangle fan of 102 vertices: a center vertex, 100 rim points and a
 * repeat of the first rim point. The geometry scales with _radius and sits near the bottom of clip
 * space. The texture coordinates cut an ellipse centered in the texture that does not change with
 * the radius.
 */
package com.selvefen.glo3d.socialvid.video.renderutils.shape

import android.opengl.GLES20

class GLShapeCircle (width:Int, height:Int) : GLShape(width, height) {
    init {
        glDrawArraysMode = GLES20.GL_TRIANGLE_FAN
    }

    override val coords: FloatArray
        get() {
            val triangle_cnt = 100
            // With aspectRatio 1.78 (1080 wide, 1920 tall), x reaches about 0.765 at the default
            // radius, the same 413 pixels that the 0.43 y extent covers.
            val x_scale = if (aspectRatio > 1f) aspectRatio / 1f else 1f
            val y_scale = if (aspectRatio > 1f) 1f else aspectRatio

            val res = FloatArray(2 * (1 + triangle_cnt + 1))

            val x_offset = 0f
            // With y_scale 1 the lowest rim point lands at -0.9; the default radius 0.43 puts the
            // center at -0.47.
            val y_offset = _radius - 1f + 0.1f

            res[0] = x_offset                                                       // X1
            res[1] = y_offset                                                       // Y1, respect to aspect ratio
            for (i in 0 until triangle_cnt) {
                val angle_rates = i.toDouble() / triangle_cnt

                res[(i + 1) * 2 + 0] = (_radius * Math.cos(angle_rates * Math.PI * 2f) * x_scale).toFloat() + x_offset  // X_i
                res[(i + 1) * 2 + 1] = (_radius * Math.sin(angle_rates * Math.PI * 2f) * y_scale + y_offset).toFloat()  // Y_i
            }

            // The closing vertex equals the angle-0 rim point, so the last fan triangle meets the
            // first.
            res[res.count() - 2] = res[2]                                                                                // X1
            res[res.count() - 1] = res[3]                                                                                // Y1, respect to aspect ratio

            return res

        }

    override val texCoords: FloatArray
        get() {
            val triangle_cnt = 100
            // With aspectRatio 1.78 the sampled ellipse spans u from 0 to 1 but v only from about
            // 0.22 to 0.78.
            val x_scale = if (aspectRatio > 1f) 1f else aspectRatio
            val y_scale = if (aspectRatio > 1f) 1f / aspectRatio else 1f

            val res = FloatArray(2 * (1 + triangle_cnt + 1))

            val x_offset = 0.5f
            val y_offset = 0.5f

            res[0] = x_offset                                                       // X1
            res[1] = y_offset                                                       // Y1, respect to aspect ratio
            for (i in 0 until triangle_cnt) {
                val angle_rates = i * (2.0 * Math.PI) / triangle_cnt

                res[(i + 1) * 2 + 0] = 0.5f * Math.cos(angle_rates).toFloat() * x_scale + x_offset  // X_i
                res[(i + 1) * 2 + 1] = 0.5f * Math.sin(angle_rates).toFloat() * y_scale + y_offset  // Y_i
            }

            res[res.count() - 2] = res[2]  // X1
            res[res.count() - 1] = res[3]  // Y1, respect to aspect ratio

            return res
        }
}
