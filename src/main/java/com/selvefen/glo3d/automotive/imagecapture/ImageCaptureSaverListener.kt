/*
 * Result callbacks for a saved capture, each passing the file's name.
 */
package com.selvefen.glo3d.automotive.imagecapture

interface ImageCaptureSaverListener {
    fun onImageSaved(filename: String)
    fun onImageSaveFailed(filename: String)
}
