/*
 * Callback that receives the picture path once ImageSaver has finished.
 */
package com.selvefen.glo3d.activity.textrecognize

interface ImageSaverListener {
    fun onImageSaved(filename: String)
}
