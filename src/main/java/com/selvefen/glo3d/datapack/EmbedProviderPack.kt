/*
 * Holds an embed provider's title, startWith text and active flag from Firebase; isValid reports
 * the active flag, so an inactive provider counts as invalid.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class EmbedProviderPack : DataPack() {
    var title: String? = null
    var startWith: String? = null
    @JvmField
    var isActive = false

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        isActive = tryParsBool(snapshot.child("isActive").value, false)
        startWith = tryParsString(snapshot.child("startWith").value)
        title = tryParsString(snapshot.child("title").value)
    }

    @Exclude
    override fun isValid(): Boolean = isActive
}
