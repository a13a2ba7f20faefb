/*
 * Applies a linear brightness and contrast change to an OpenCV matrix and keeps the latest result
 * in mat.
 */
package com.renledor.utils

import org.opencv.core.Mat

class BrightnessAndContrastController(var brightness: Double, var contrast: Double) {

    var mat: Mat? = null


    fun setBrightness(sourceMat: Mat, value: Double): Mat {
        this.brightness = value
        val newMat = process(sourceMat)
        mat = newMat
        return newMat
    }

    fun setContrast(sourceMat: Mat, value: Double): Mat {
        this.contrast = value
        val newMat = process(sourceMat)
        mat = newMat
        return newMat
    }

    /**
     * Works on a copy so the source stays unchanged; each element becomes contrast times its value
     * plus brightness, and -1 keeps the source depth. Because both setters start again from
     * sourceMat, edits do not compound.
     */
    private fun process(sourceMat: Mat): Mat {
        val dstMat = Mat()
        sourceMat.copyTo(dstMat)
        dstMat.convertTo(dstMat, -1, contrast, brightness)
        return dstMat
    }

}
