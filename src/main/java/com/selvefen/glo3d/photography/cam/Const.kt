package com.selvefen.glo3d.photography.cam

/**
 * Upper bounds that getMaxPreviewSize clamps each display side to.
 */
object Const {
    /**
     * Max preview width
     */
    const val MAX_PREVIEW_WIDTH = 1920

    /**
     * Max preview height
     */
    const val MAX_PREVIEW_HEIGHT = 1080
}
