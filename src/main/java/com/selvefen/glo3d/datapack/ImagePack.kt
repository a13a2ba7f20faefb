/*
 * Holds an image reference read from Firebase, with an active flag and a transparency level that
 * trans converts into an alpha value.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class ImagePack: DataPack() {
    var fullPath: String? = null
    @JvmField
    var isActive = false
    var transparency = 0

    @Exclude
    override fun isValid() = true

    /**
     * Each transparency step removes 10 percent of the opacity on a 0–255 scale. For example, 0
     * gives 255, and 3 gives 70*255/100 = 178 after integer division.
     */
    val trans: Int
    get() = (100 - transparency * 10) * 255 / 100

    override fun fillFromDataSnapshot(snapshot: DataSnapshot?) {
        fullPath = tryParsString(snapshot?.child("fullPath")?.value)
        isActive = tryParsBool(snapshot?.child("isActive")?.value, false)
        transparency = tryParsInt(snapshot?.child("transparency")?.value)
    }
}
