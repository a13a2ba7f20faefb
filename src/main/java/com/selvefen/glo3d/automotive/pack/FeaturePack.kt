/*
 * Holds one feature entry read from a Firebase snapshot and can write a subset of it back as a
 * map. Fields marked with Exclude are left out of Firebase's own serialization and also out of
 * postValues. As a result, order, linkedHotspotReferenceId, chromeMappingKey, textContents and
 * isChecked stay local. isChecked is never filled here.
 */
package com.selvefen.glo3d.automotive.pack

import com.selvefen.glo3d.datapack.DataPack
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class FeaturePack : DataPack() {
    var id: String = ""
    var contentType: String = ""
    var filename: String = ""
    var textContent: String = ""
    @get:Exclude
    var order: Int = 0
    var featureType: String = ""
    var location: String = "exterior"
    var isActive: Boolean = true
    @get:Exclude
    var linkedHotspotReferenceId: String = ""
    @get:Exclude
    var isChecked: Boolean = false
    @get:Exclude
    var chromeMappingKey: String = ""
    @get:Exclude
    var textContents: HashMap<String, String> = HashMap()


    @Exclude
    override fun isValid(): Boolean {
        return true
    }

    @Exclude
    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value)
        featureType = tryParsString(snapshot.child("featureType").value)
        filename = tryParsString(snapshot.child("filename").value)
        contentType = tryParsString(snapshot.child("contentType").value)
        textContent = tryParsString(snapshot.child("textContent").value)
        order = tryParsInt(snapshot.child("order").value, 0)
        isActive = tryParsBool(snapshot.child("isActive").value, true)
        // The initial exterior value holds only until a fill, which replaces it with whatever
        // location parses to.
        location = tryParsString(snapshot.child("location").value)
        linkedHotspotReferenceId = tryParsString(snapshot.child("linkedHotspotReferenceId").value)
        chromeMappingKey = tryParsString(snapshot.child("chromeMappingKey").value)
        // Entries are added without clearing textContents, so repeated fills keep earlier keys and
        // overwrite matching ones.
        val contentIt = snapshot.child("textContents").children.iterator()
        while (contentIt.hasNext()) {
            val snapContent = contentIt.next()
            textContents.put(tryParsString(snapContent.key), snapContent.value.toString())
        }
    }

    @get:Exclude
    val postValues: HashMap<String, Any> get() {
        // Seven keys are written: id, contentType, filename, textContent, featureType, location
        // and isActive.
        val postValues = HashMap<String, Any>()
        postValues.put("id", id)
        postValues.put("contentType", contentType)
        postValues.put("filename", filename)
        postValues.put("textContent", textContent)
        postValues.put("featureType", featureType)
        postValues.put("location", location)
        postValues.put("isActive", isActive)
        return postValues
    }

    @Exclude
    override fun equals(other: Any?): Boolean {
        // Two features are equal when their ids match.
        val feature = other as FeaturePack
        return this.id == feature.id
    }

}
