/*
 * File entry with type and path, whose frame defaults to zero.
 */
package com.selvefen.glo3d.dto

data class UpFile(var type: String, var path:String, var frame:Int = 0)
