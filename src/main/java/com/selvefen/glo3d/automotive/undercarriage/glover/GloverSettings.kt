/*
 * Holds the saved rail duration, the Glover device and the camera device. isValid requires a named
 * Glover and a camera with both a name and a pin.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

data class GloverSettings (
        var railDuration:Int = 120,
        var glover: RemoteDevice = RemoteDevice("GLOVER", null, ""),
        var camera: RemoteDevice = RemoteDevice("", null, "")){

        fun isValid():Boolean{
                return glover.name.isNotEmpty() && camera.name.isNotEmpty() && camera.pin.isNotEmpty()
        }
}
