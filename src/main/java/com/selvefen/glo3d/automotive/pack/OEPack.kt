/*
 * Holds one entry parsed from a Firebase snapshot with its id, two flags and two orderings;
 * equality compares id only.
 */
package com.selvefen.glo3d.automotive.pack

import com.selvefen.glo3d.datapack.DataPack
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class OEPack : DataPack() {
    var id: String = ""
    var order: Int = 0
    var displayOrder: Int = 0
    @JvmField
    var isHidden: Boolean = false
    @JvmField
    var isDisable: Boolean = false
    /**
     * isCaptured, outputOrder and file are never read from the snapshot and, being excluded, are
     * not written by Firebase either. They only hold state set on the object at run time.
     */
    @get:Exclude
    var isCaptured: Boolean = false
    @get:Exclude
    var outputOrder: Int = 0
    @get:Exclude
    var file: String? = null

    @Exclude
    override fun isValid(): Boolean {
        return true
    }

    @Exclude
    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value, "")
        isDisable = tryParsBool(snapshot.child("isDisable").value, false)
        isHidden = tryParsBool(snapshot.child("isHidden").value, false)
        order = tryParsInt(snapshot.child("order").value, 0)
        displayOrder = tryParsInt(snapshot.child("displayOrder").value, 0)
    }

    @Exclude
    override fun equals(other: Any?): Boolean {
        val oe = other as OEPack
        return this.id == oe.id
    }

}
