/*
 * Mutable holder for one vehicle capture; every field starts as null, zero, false or an empty list
 * until callers fill it in.
 */
package com.selvefen.glo3d.automotive

import com.selvefen.glo3d.datapack.HotspotPack

class AutomotivePack {
    var vinNumber:String? = null
    var videoFilename:String? = null

    var hotspots:ArrayList<HotspotPack> = ArrayList()
    var carKindPack:CarKindPack? = null
    var frameRate:Int = 0
    var defaultLatitude = 0f
    var defaultLongitude = 0f
    var isAutoAlign = false
    var timeOfAngle: TimeOfAngle? = null
}
