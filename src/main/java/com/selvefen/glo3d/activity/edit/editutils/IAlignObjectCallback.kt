/*
 * Callbacks reporting start, progress counts and finish of object alignment.
 */
package com.selvefen.glo3d.activity.edit.editutils

interface IAlignObjectCallback {
    fun onStartAlignObject()
    fun onFinishAlignObject()
    fun onProgressAlignObject(total: Int, cropped: Int)
}
