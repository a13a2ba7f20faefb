/*
 * The shape choices that GLShape.instanceOf maps to concrete shape classes.
 */
package com.selvefen.glo3d.socialvid.video.renderutils.shape

enum class GLShapes {
    NULL,
    FULL_RECT, HALF_RECT, SMALL_RECT, CIRCLE
}
