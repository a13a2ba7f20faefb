/*
 * Callback that receives the path of a file an ImageSaver has finished writing.
 */
package com.selvefen.glo3d.automotive.exteriorhs

interface ImageSaverListener {
    fun onImageSaved(filename:String)
}
