/*
 * Callback pair reporting when an adjustment starts and its resulting Bitmap.
 */
package com.selvefen.glo3d.automotive.hotspotrep

import android.graphics.Bitmap

internal interface IAdjustmentCallback {
    fun onAdjustmentStart()
    fun onAdjustmentDone(result: Bitmap)
}
