/*
 * Stores a position as top and left coordinates that round-trip through Firebase. The constructors
 * set the position plus optional isNew and isGhost flags. Those flags are excluded from
 * serialization and stay local. postValue writes only the two coordinates.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class HotspotPosPack : DataPack {
    var top = 0.0
    var left = 0.0

    @get:Exclude
    var isNew = false
    
    @get:Exclude
    var isGhost = false

    constructor(top: Double, left: Double) {
        this.top = top
        this.left = left
    }
    constructor(top: Double, left: Double, isNew: Boolean) {
        this.top = top
        this.left = left
        this.isNew = isNew
    }
    constructor(top: Double, left: Double, isNew: Boolean, isGhost: Boolean) {
        this.top = top
        this.left = left
        this.isNew = isNew
        this.isGhost = isGhost
    }

    @Exclude
    override fun isValid() = true

    /**
     * Reading clears isNew but leaves isGhost as it was. A null snapshot passes null values into
     * the parsers.
     */
    override fun fillFromDataSnapshot(snapshot: DataSnapshot?) {
        top = tryParsDouble(snapshot?.child("top")?.value)
        left = tryParsDouble(snapshot?.child("left")?.value)
        isNew = false
    }

    @get:Exclude
    val postValue: Map<String, Any>
    get() = hashMapOf(
        "top" to top,
        "left" to left
    )
}
