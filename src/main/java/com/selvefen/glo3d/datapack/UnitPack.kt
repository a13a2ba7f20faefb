/*
 * Describes a unit by id, symbol and title, loaded from a snapshot, with short and full display
 * strings. Identity rests on id alone. equals and hashCode both use it, so two packs with the same
 * id match even when their symbols or titles differ.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class UnitPack : DataPack() {

    /**
     * Read from the snapshot but excluded from what Firebase writes.
     */
    @get:Exclude
    var isDefault: Boolean = false

    var id: String? = ""
    var symbol: String = ""
    var title: String = ""

    override fun fillFromDataSnapshot(dataSnapshot: DataSnapshot) {
        id = tryParsString(dataSnapshot.child("id").value)
        isDefault = tryParsBool(dataSnapshot.child("isDefault").value, false)
        symbol = tryParsString(dataSnapshot.child("symbol").value)
        title = tryParsString(dataSnapshot.child("title").value)
    }

    @Exclude
    override fun isValid(): Boolean {
        // A unit is valid only when both id and symbol are non-empty, while title may be empty.
        return (id != null) && (symbol != null) && (id!!.isNotEmpty()) && (symbol.isNotEmpty())
    }

    @Exclude
    fun toShortString(): String {
        return symbol
    }

    @Exclude
    fun toFullString(): String {
        // A title of "Meter" with symbol "m" gives "Meter(m)".
        return "$title($symbol)"
    }

    @Exclude
    override fun equals(other: Any?): Boolean {
        return (other is UnitPack) && (id == other.id)
    }

    @Exclude
    override fun hashCode(): Int {
        // A null id hashes to 0, which agrees with equals treating two null ids as equal.
        return id?.hashCode() ?: 0
    }
}
