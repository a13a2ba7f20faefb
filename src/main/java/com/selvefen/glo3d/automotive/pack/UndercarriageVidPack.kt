/*
 * Holds one undercarriage video record read from a Firebase Realtime Database snapshot and derives
 * a display status from it. fillFromDataSnapshot copies each child into the field of the same
 * name. getStatus reports a fixed waiting text while videoStatus is "capturing" and the processing
 * state otherwise, and isProcessDone checks that state for "done". Equality and hashing use id
 * alone, so records with the same id collapse in sets and maps.
 */
package com.selvefen.glo3d.automotive.pack

import com.selvefen.glo3d.datapack.DataPack
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class UndercarriageVidPack : DataPack() {
    var id: String = ""
    var os: String = ""
    var capturedDeviceId: String = ""
    var carType: String = ""
    var originalFileName: String = ""
    var videoFullPath: String = ""
    var videoStatus: String = ""
    var vin: String = ""
    var stockNumber: String = ""
    var thumbnailFullPath: String = ""
    var resultRemoveBgFullPath: String = ""
    var undercarriageProcessingState: String = ""
    var outputPath: String = ""
    var createTs: Long = 0
    @get:Exclude
    var actionRetryCount = 0

    @Exclude
    fun getVidFilename(): String {
        return originalFileName
    }

    @Exclude
    public override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value)
        os = tryParsString(snapshot.child("os").value)
        capturedDeviceId = tryParsString(snapshot.child("capturedDeviceId").value)
        carType = tryParsString(snapshot.child("carType").value)
        originalFileName = tryParsString(snapshot.child("originalFileName").value)
        videoFullPath = tryParsString(snapshot.child("videoFullPath").value)
        videoStatus = tryParsString(snapshot.child("videoStatus").value)
        vin = tryParsString(snapshot.child("vin").value)
        stockNumber = tryParsString(snapshot.child("stockNumber").value)
        createTs = tryParsLong(snapshot.child("createTs").value)
        thumbnailFullPath = tryParsString(snapshot.child("thumbnailFullPath").value)
        resultRemoveBgFullPath = tryParsString(snapshot.child("resultRemoveBgFullPath").value)
        outputPath = tryParsString(snapshot.child("outputPath").value)
        undercarriageProcessingState = tryParsString(snapshot.child("undercarriageProcessingState").value)
    }

    @Exclude
    fun isWaitingForUpload(): Boolean {
        return "capturing" == videoStatus
    }
    @Exclude
    fun getStatus(): String {
        // The capturing check comes first, so whatever undercarriageProcessingState holds is not
        // shown while videoStatus is "capturing".
        if (isWaitingForUpload()) {
            return "Waiting for upload"
        } else {
            return undercarriageProcessingState
        }
    }
    @Exclude
    fun isProcessDone(): Boolean {
        return "done" == undercarriageProcessingState
    }

    @Exclude
    override fun equals(other: Any?): Boolean {
        // Identity is by id alone; anything that is not an UndercarriageVidPack is not equal.
        return other is UndercarriageVidPack && id == other.id
    }

    @Exclude
    override fun hashCode(): Int {
        // Hashing id alone matches equals, so records that are equal share a hash code.
        return id.hashCode()
    }

    @Exclude
    public override fun isValid(): Boolean {
        // Every record counts as valid, even one with an empty id.
        return true
    }

    companion object {
        fun getFilename(path: String?): String {
            // For "a/b/v.mp4" this returns "v.mp4"; a path without "/" comes back whole because
            // lastIndexOf gives -1, and null yields an empty string.
            return if (path != null) {
                (path.substring((path.lastIndexOf("/") + 1)))
            } else ""
        }
    }
}
