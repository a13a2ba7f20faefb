/*
 * Callback pair that signals an adjustment has started and delivers its resulting bitmap.
 */
package com.selvefen.glo3d.automotive.exteriorhs

import android.graphics.Bitmap

interface IAdjustmentCallback {
    fun onAdjustmentStart()
    fun onAdjustmentDone(result: Bitmap)
}
