package com.selvefen.glo3d.photography

/**
 * Called once per captured image, whether or not it was saved.
 */
interface ImageSaverListener {
    /**
     * Called after a captured image has been handled
     * @param filepath Path of the file the image was written to
     * @param frameNumber Frame number that has been saved
     * @param isSucceed Whether operation is executed successfully
     */
    fun onCapturedImageSaved(filepath: String, frameNumber: Int, isSucceed: Boolean)
}
