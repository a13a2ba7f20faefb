/*
 * Holds one main frame of a model, read from Firebase and written back through postValues under
 * the same four keys. frameNumber maps the id's angle name to an index.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class ModelMainFramePack : DataPack() {

    var id = ""
    var filename = ""
    var frame = 0
    var order = 0 // from db

    @Exclude
    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value, "")
        filename= tryParsString(snapshot.child("filename").value, "")
        // The fallback for frame is -1, while order falls back to 0.
        frame = tryParsInt(snapshot.child("frame").value, -1)
        order = tryParsInt(snapshot.child("order").value, 0)
    }

    @Exclude
    override fun isValid() = true

    /**
     * A new map is built on every access from the current field values.
     */
    @get:Exclude
    val postValues: HashMap<String, Any>
        get() = hashMapOf(
            "id" to id,
            "filename" to filename,
            "frame" to frame,
            "order" to order
        )

    /**
     * Angle ids step by 45 degrees, so the index is degrees / 45. For example, "angle_135" gives
     * 3. Any other id, including an empty one, gives 0, the same as "angle_0".
     */
    @get:Exclude
    val frameNumber: Int
        get() = when (id) {
            "angle_0" -> 0
            "angle_45" -> 1
            "angle_90" -> 2
            "angle_135" -> 3
            "angle_180" -> 4
            "angle_225" -> 5
            "angle_270" -> 6
            "angle_315" -> 7
            else -> 0
        }
}
