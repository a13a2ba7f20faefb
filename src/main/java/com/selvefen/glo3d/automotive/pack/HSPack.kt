/*
 * Holds one hotspot setting parsed from a Firebase snapshot. Each missing string child is read as
 * an empty string, and equality compares id only.
 */
package com.selvefen.glo3d.automotive.pack

import com.selvefen.glo3d.datapack.DataPack
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class HSPack : DataPack() {
    var guidanceImageFullPath: String = ""
    @JvmField
    var isDisable: Boolean = false
    @JvmField
    var isHidden: Boolean = false
    var order: Int = 0
    var id: String = ""
    var textContent: String = ""

    @Exclude
    override fun isValid(): Boolean {
        return true
    }

    @Exclude
    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value, "")
        textContent = tryParsString(snapshot.child("textContent").value, "")
        guidanceImageFullPath =
            tryParsString(snapshot.child("guidanceImageFullPath").value, "")
        // A missing isDisable reads as true, the opposite of the false initial value, so a
        // snapshot without it disables the hotspot.
        isDisable = tryParsBool(snapshot.child("isDisable").value, true)
        isHidden = tryParsBool(snapshot.child("isHidden").value, false)
        // A missing order reads as 0.
        order = tryParsInt(snapshot.child("order").value, 0)
    }

    @Exclude
    override fun equals(other: Any?): Boolean {
        val hs = other as HSPack
        return this.id == hs.id
    }


}
