package com.selvefen.glo3d.automotive.settings.vtt.adjustment

import android.graphics.Bitmap

/**
 * A generic callback interface for the result of adjusting processing.
 */
interface VTAdjustmentCallback {

    /**
     * Method is executed before [VTAdjustmentTask] starts adjusting the image.
     */
    fun onAdjustmentStart()

    /**
     * Method is executed after [VTAdjustmentTask] has executed to return filtered [Bitmap].
     *
     * @param result Filtered [Bitmap]
     */
    fun onAdjustmentDone(result: Bitmap)
}
