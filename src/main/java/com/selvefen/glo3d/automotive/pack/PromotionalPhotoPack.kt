/*
 * Holds one promotional photo record read from a Firebase Realtime Database snapshot.
 * fillFromDataSnapshot copies child values into the fields and takes order from the snapshot's
 * key. isValid requires both fullPath and id to be non-empty, and filename derives the file name
 * from fullPath.
 */
package com.selvefen.glo3d.automotive.pack

import com.selvefen.glo3d.datapack.DataPack
import com.selvefen.glo3d.firebase.AuthRef
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class PromotionalPhotoPack : DataPack() {
    var id: String = ""
    var order: Int = 0
    var fullPath: String = ""
    @JvmField
    var isDisabled: Boolean = true
    var title: String = ""

    @Exclude
    public override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value)
        fullPath = tryParsString(snapshot.child("fullPath").value)
        isDisabled = tryParsBool(snapshot.child("isDisabled").value, false)
        title = tryParsString(snapshot.child("title").value)
        order = tryParsInt(snapshot.key, 0)
    }

    @Exclude
    public override fun isValid(): Boolean {
        return fullPath.isNullOrEmpty() == false &&
                id.isNullOrEmpty() == false
    }

    @get:Exclude
    val filename: String
        get() {
            try {
                // For "a/b/c.jpg" the last slash is at index 3, so the result is "c.jpg"; a path
                // with no slash gives lastIndexOf -1 and comes back whole.
                return fullPath.substring((fullPath.lastIndexOf("/") + 1))
            } catch (e: Exception) {
                return id + ".jpg"
            }
        }

    companion object {
        fun getFullPath(filename: String?): String {
            return "UserFiles/" + AuthRef.getInstance().userId + "/" + filename
        }
    }

    @Exclude
    override fun equals(other: Any?): Boolean {
        return id == (other as PromotionalPhotoPack).id
    }
}
