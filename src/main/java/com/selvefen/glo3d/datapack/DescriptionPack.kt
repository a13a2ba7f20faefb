/*
 * Holds one text description (id, title, content) and whether it is the default, read from a
 * Firebase snapshot with empty or false fallbacks passed for each child.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class DescriptionPack : DataPack() {
    var id = ""
    @JvmField
    var isDefault = false
    var title = ""
    var content = ""

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        isDefault = tryParsBool(snapshot.child("isDefault").value, false)
        id = tryParsString(snapshot.child("id").value, "")
        title = tryParsString(snapshot.child("title").value, "")
        content = tryParsString(snapshot.child("content").value, "")
    }

    @Exclude
    override fun isValid(): Boolean = true
}
