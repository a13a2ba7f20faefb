package com.selvefen.glo3d.view.cp

/**
 * The colour as "#AARRGGBB", e.g. opaque red gives "#FFFF0000".
 */
fun formatColor(color: Int): String = String.format("#%08X", color)
