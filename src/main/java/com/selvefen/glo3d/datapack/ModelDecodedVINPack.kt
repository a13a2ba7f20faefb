/*
 * Tracks the state of a VIN decode request as read from Firebase. isDone and isFail classify the
 * status string. message is filled on read, but its getter is excluded, so it is not written back.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class ModelDecodedVINPack : DataPack() {
    var os: String? = ""
    var status: String? = ""
    var vin: String? = ""
    @get:Exclude
    var message: String? = ""
    var timestamp: Long? = null

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        os = tryParsString(snapshot.child("os").value)
        status = tryParsString(snapshot.child("status").value)
        vin = tryParsString(snapshot.child("vin").value)
        message = tryParsString(snapshot.child("message").value)
        timestamp = tryParsLong(snapshot.child("timestamp").value)
    }

    @Exclude
    override fun isValid() = true

    /**
     * Two packs are equal when their vin values match.
     */
    @Exclude
    override fun equals(other: Any?) = vin == (other as ModelDecodedVINPack).vin

    /**
     * A status of "exist", "done" or "success" counts as done. Only "error" counts as failed. Any
     * other value, such as an empty one, is neither done nor failed.
     */
    @get:Exclude
    val isDone get() = "exist" == status || "done" == status || "success" == status
    @get:Exclude
    val isFail get() = "error" == status
}
