/*
 * Callbacks reporting the start and finish of a rotation.
 */
package com.selvefen.glo3d.activity.edit.editutils

interface IRotateCallback {
    fun onStartRotate()
    fun onFinishedRotate()
}
