/*
 * Single-method callback that receives a pressed key's code as an Int.
 */
package com.selvefen.glo3d.automotive.capture.utility

/**
 * Volume(Up-Down) button callback.
 */
interface IVolumeButtonListener {
    fun onVolumeButtonPressed(keyCode: Int)
}
