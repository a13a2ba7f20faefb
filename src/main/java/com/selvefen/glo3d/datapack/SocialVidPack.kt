/*
 * Models one social video or image record that is stored in Firebase and read back field by field
 * from a snapshot. The record keeps both a raw filename and an optional processed one. The
 * excluded getters derive from these the file to show, the consent image, the thumbnail and a
 * short link, without being written back as stored fields.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class SocialVidPack : DataPack() {

    /**
     * id starts as an empty string rather than null, unlike most fields here.
     */
    var id: String = ""
    var type: String? = null
    var stockNumber: String? = null
    var createTimestamp: Long = 0L
    var filename: String? = null
    var processedFilename: String? = null
    var modelId: String? = null
    var year: String? = null
    var make: String? = null
    var model: String? = null
    var name: String? = null
    @JvmField
    var isAutoShare: Boolean = false
    var order: Int = 0
    var aiTitle: String? = null
    var aiDescription: String? = null
    @JvmField
    var isUploaded: Boolean = false
    var aiTag: String? = null
    var vin: String? = null
    var contentType: String? = null
    var shortId: String? = null
    var note: String? = null

    /**
     * A null snapshot passes null to every tryPars call, so each field takes whatever those
     * helpers give for a missing value. The order of assignments does not matter, since no field
     * reads another.
     */
    override fun fillFromDataSnapshot(dataSnapshot: DataSnapshot?) {
        type = tryParsString(dataSnapshot?.child("type")?.value)
        stockNumber = tryParsString(dataSnapshot?.child("stockNumber")?.value)
        createTimestamp = tryParsLong(dataSnapshot?.child("createTimestamp")?.value)
        note = tryParsString(dataSnapshot?.child("note")?.value)
        filename = tryParsString(dataSnapshot?.child("filename")?.value)
        processedFilename = tryParsString(dataSnapshot?.child("processedFilename")?.value)
        id = tryParsString(dataSnapshot?.child("id")?.value)
        modelId = tryParsString(dataSnapshot?.child("modelId")?.value)
        year = tryParsString(dataSnapshot?.child("year")?.value)
        make = tryParsString(dataSnapshot?.child("make")?.value)
        model = tryParsString(dataSnapshot?.child("model")?.value)
        name = tryParsString(dataSnapshot?.child("name")?.value)
        isAutoShare = tryParsBool(dataSnapshot?.child("isAutoShare")?.value, false)
        aiTitle = tryParsString(dataSnapshot?.child("aiTitle")?.value)
        aiDescription = tryParsString(dataSnapshot?.child("aiDescription")?.value)
        isUploaded = tryParsBool(dataSnapshot?.child("isUploaded")?.value, false)
        order = tryParsInt(dataSnapshot?.child("order")?.value)
        aiTag = tryParsString(dataSnapshot?.child("aiTag")?.value)
        vin = tryParsString(dataSnapshot?.child("vin")?.value)
        contentType = tryParsString(dataSnapshot?.child("contentType")?.value)
        shortId = tryParsString(dataSnapshot?.child("shortId")?.value)
    }

    @get:Exclude
    val finalFilename: String? get() {
        // The processed name wins only when it is non-blank. So "" or "  " falls back to the raw
        // filename.
        if (processedFilename != null && !processedFilename!!.isBlank()) {
            return processedFilename
        } else {
            return filename
        }
    }

    @get:Exclude
    val consentFilename: String get() {
        // "a.mp4" becomes "consent_a.jpg", and names without ".mp4" only gain the prefix.
        return "consent_" + filename?.replace(".mp4", ".jpg")
    }

    @get:Exclude
    val fileLink: String get() {
        // Appends shortId to a fixed base path.
        return "https://short-links.example/v/" + shortId
    }

    @get:Exclude
    val thumbFilename: String? get() {

        // An image is its own thumbnail. Other content uses processedFilename when set. A null or
        // empty value falls back to the raw filename, and a blank one does not. "a.mp4" becomes
        // "thumb_a.jpg".
        return if (contentType == SocialType.HappyCustomerPic.contentType) {
            filename
        } else if (!processedFilename.isNullOrEmpty()) {
            "thumb_" + processedFilename?.replace(".mp4", ".jpg")
        } else {
            "thumb_" + filename?.replace(".mp4", ".jpg")
        }
    }

    /**
     * Every record counts as valid, since no field is checked.
     */
    @Exclude
    override fun isValid(): Boolean {
        return true
    }

}
