/*
 * Holds a feature category and its features parsed from a Firebase snapshot; fillFromDataSnapshot
 * builds one FeaturePack per child of featureList, in snapshot order.
 */
package com.selvefen.glo3d.automotive.pack

import com.selvefen.glo3d.datapack.DataPack
import com.google.firebase.database.DataSnapshot

class FeatureCategoryPack : DataPack() {
    var updateTimestamp: Int = 1
    var id: String = ""
    var order: Int = 0
    var title: String = ""
    @JvmField
    var isActive: Boolean = true
    var featureList = ArrayList<FeaturePack>()

    override fun isValid(): Boolean {
        return true
    }

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value)
        isActive = tryParsBool(snapshot.child("isActive").value, true)
        order = tryParsInt(snapshot.child("order").value, 0)
        title = tryParsString(snapshot.child("title").value)
        // A missing timestamp reads as 0, although a fresh object starts at 1.
        updateTimestamp = tryParsInt(snapshot.child("updateTimestamp").value, 0)
        // The list is replaced rather than appended to, so filling the same object twice does not
        // duplicate features.
        featureList = ArrayList<FeaturePack>()
        val features = snapshot.child("featureList").children.iterator()
        while(features.hasNext()) {
            val snapFeature = features.next()
            val featureItem = FeaturePack()
            featureItem.fillFromDataSnapshot(snapFeature)
            featureList.add(featureItem)
        }
    }
}
