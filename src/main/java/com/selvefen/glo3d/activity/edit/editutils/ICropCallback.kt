/*
 * Callbacks reporting start, progress counts and finish of cropping.
 */
package com.selvefen.glo3d.activity.edit.editutils

import android.view.View

interface ICropCallback {
    fun onStartCrop()
    fun onFinishCrop(nextTab: View)
    fun onProgressCrop(total: Int, cropped: Int)
}
