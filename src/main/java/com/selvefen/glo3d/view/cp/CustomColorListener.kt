package com.selvefen.glo3d.view.cp

/**
 * Callback interface to listen for color changes
 */
interface CustomColorListener {
    /**
     * Receives the chosen color both as an Int and as hex text.
     */
    fun onColorSelected(color: Int, colorHex: String)
}
