/*
 * Describes one selectable language read from Firebase and falls back to English (United States)
 * when id or title is empty. Identity rests on id alone: equals and hashCode both use it, so sets
 * and maps treat packs with the same id as one language.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class LanguagePack : DataPack() {

    @Exclude
    var isActive = false

    @Exclude
    var order = 0

    var id = "usa"
    var title= "English (United States)"

    // The display title under the name callers sort by.
    @get:Exclude
    val name: String get() = title


    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value)
        isActive = tryParsBool(snapshot.child("isActive").value, false)
        // Passes 100 as the fallback value for a missing order.
        order = tryParsInt(snapshot.child("order").value, 100)
        title = tryParsString(snapshot.child("title").value)

        // These checks run after parsing, so an empty id or title from the snapshot restores the
        // class defaults.
        if (id.isEmpty()) id = "usa"
        if (title.isEmpty()) title = "English (United States)"
    }

    @Exclude
    override fun isValid() = true

    @Exclude
    override fun equals(other: Any?) = other is LanguagePack && id == other.id

    @Exclude
    override fun hashCode() = id.hashCode()
}
