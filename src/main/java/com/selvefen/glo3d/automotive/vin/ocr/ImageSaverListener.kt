/*
 * Callback that receives the path of a saved image.
 */
package com.selvefen.glo3d.automotive.vin.ocr

interface ImageSaverListener {
    fun onImageSaved(filename: String)
}
