package com.selvefen.glo3d.utils

import android.graphics.Color

/**
 * Colors are stored as "r,g,b" text, e.g. "97,97,97"; the result is opaque.
 */
object GloColor {

    /**
     * Falls back to the default hotspot gray (97,97,97) when the text is not a color.
     */
    @JvmStatic
    fun parsGloColor(rgb: String?): Int = parsGloColor(rgb, Color.rgb(97, 97, 97))

    /**
     * Falls back to defaultColor when the text is missing or not three numbers 0-255.
     */
    @JvmStatic
    fun parsGloColor(rgb: String?, defaultColor: Int): Int {
        val parts = rgb?.split(",")?.map { it.trim().toIntOrNull() } ?: return defaultColor
        if (parts.size != 3 || parts.any { it == null || it !in 0..255 }) return defaultColor
        return Color.rgb(parts[0]!!, parts[1]!!, parts[2]!!)
    }
}
