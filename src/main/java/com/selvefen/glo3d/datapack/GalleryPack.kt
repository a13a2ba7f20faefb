/*
 * Holds one gallery item read from a Firebase snapshot and turns it back into a map for writing.
 * fillFromDataSnapshot reads each field by its child key. postValues emits those same eight keys,
 * so a written map reads back into the same fields. The companion constants name the contentType
 * values an item can carry.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class GalleryPack : DataPack() {

    var id: String? = ""
    var textContent: String? = ""
    var contentType: String? = ""
    var filename: String? = ""
    var youtubeId: String? = ""
    /**
     * JvmField makes this a public field rather than a getter and setter pair.
     */
    @JvmField
    var isHidden: Boolean? = false
    var galleryType: String? = ""
    var category: String? = ""

    @Exclude
    override fun isValid() = true

    @Exclude
    override fun equals(other: Any?) = id == (other as GalleryPack).id

    /**
     * A new map is built on every access, so changing the returned map does not touch this pack.
     */
    @get:Exclude
    val postValues: HashMap<String, Any?> get() = hashMapOf(
        "id" to id,
        "textContent" to textContent,
        "contentType" to contentType,
        "filename" to filename,
        "youtubeId" to youtubeId,
        "isHidden" to isHidden,
        "galleryType" to galleryType,
        "category" to category
    )
    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value)
        textContent = tryParsString(snapshot.child("textContent").value)
        contentType = tryParsString(snapshot.child("contentType").value)
        filename = tryParsString(snapshot.child("filename").value)
        youtubeId = tryParsString(snapshot.child("youtubeId").value)
        // Passes false as the fallback, so a missing isHidden child leaves the item visible.
        isHidden = tryParsBool(snapshot.child("isHidden").value, false)
        galleryType = tryParsString(snapshot.child("galleryType").value)
        category = tryParsString(snapshot.child("category").value)
    }

    companion object {
        const val GALLERY_CONTENT_TYPE_IMAGE = "image"
        const val GALLERY_CONTENT_TYPE_SPHERE = "sphere"
        const val GALLERY_CONTENT_TYPE_PLANE = "plane"
        const val GALLERY_CONTENT_TYPE_VIDEO = "video"
        const val GALLERY_CONTENT_TYPE_YT_VIDEO = "youtubeVideo"
        const val GALLERY_CONTENT_TYPE_AUDIO = "audio"
        const val GALLERY_CONTENT_TYPE_EMBED = "embed"
        const val GALLERY_CONTENT_TYPE_PDF = "pdf"
    }
}
