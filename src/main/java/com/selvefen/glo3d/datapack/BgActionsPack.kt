/*
 * Holds one flag read from a Firebase snapshot, telling whether removing glass is disabled; the
 * flag starts true and the pack is always considered valid.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class BgActionsPack : DataPack() {
    @Exclude
    override fun isValid(): Boolean = true

    @JvmField
    var isRemoveGlassDisabled = true

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        isRemoveGlassDisabled = tryParsBool(snapshot.child(IS_REMOVE_GLASS_DISABLE).value, true)
    }

    companion object {
        const val IS_REMOVE_GLASS_DISABLE = "isRemoveGlassDisabled"
    }
}
