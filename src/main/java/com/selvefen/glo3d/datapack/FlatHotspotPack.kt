/*
 * Models a hotspot placed at top/left coordinates, with content of some type, an optional parent,
 * and a display colour and icon. fillFromDataSnapshot reads it from Firebase, and postValues
 * builds the map to write back using the same keys. iconRes picks a drawable from either the icon
 * name or the content type. The client-only fields take part in neither direction.
 */
package com.selvefen.glo3d.datapack

import android.text.TextUtils
import com.selvefen.glo3d.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

@Suppress("PropertyName")
class FlatHotspotPack : DataPack() {

    var id: String? = ""

    var textContent: String? = ""
    var contentType: String? = ""
    var filename: String? = ""

    var parentId: String? = ""

    @JvmField
    var isHidden: Boolean = false

    var top: Double = 0.0
    var left: Double = 0.0

    /**
     * The colour is kept as one comma-separated string of three numbers.
     */
    var color: String? = "97,97,97"
    var icon: String? = ""

    // for client usage
    @Exclude var urlContent: String? = ""
    /**
     * Neither field is read in fillFromDataSnapshot nor written in postValues.
     */
    @Exclude var youtubeId: String? = ""

    // Java-style accessors used from Kotlin; each reaches the property of the same name.
    @JvmName("kGetColor") fun getColor(): String? = color
    @JvmName("kSetColor") fun setColor(value: String?) { color = value }
    @JvmName("kGetIcon") fun getIcon(): String? = icon
    @JvmName("kSetIcon") fun setIcon(value: String?) { icon = value }
    @JvmName("kGetFilename") fun getFilename(): String? = filename

    @Exclude
    override fun isValid(): Boolean = true

    /**
     * Builds a fresh map on every access, with the same keys that fillFromDataSnapshot reads.
     */
    @get:Exclude
    val postValues: HashMap<String, Any?> get() {
        val result = HashMap<String, Any?>()

        result["id"] = id
        result["textContent"] = textContent
        result["contentType"] = contentType
        result["filename"] = filename
        result["parentId"] = parentId

        result["isHidden"] = isHidden
        result["top"] = top
        result["left"] = left

        result["color"] = color
        result["icon"] = icon

        return result
    }

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value)
        textContent = tryParsString(snapshot.child("textContent").value)
        contentType = tryParsString(snapshot.child("contentType").value)
        filename = tryParsString(snapshot.child("filename").value)

        isHidden = tryParsBool(snapshot.child("isHidden").value, false)
        top = tryParsDouble(snapshot.child("top").value, 0.0)
        left = tryParsDouble(snapshot.child("left").value, 0.0)

        color = tryParsString(snapshot.child("color").value)
        icon = tryParsString(snapshot.child("icon").value)

        parentId = tryParsString(snapshot.child("parentId").value)
    }

    @Exclude
    override fun equals(other: Any?): Boolean = id == (other as FlatHotspotPack).id

    /**
     * With no icon name, the content type decides. For "text" and for unknown types, the result is
     * ic_bold_add_white_24dp while textContent is empty and ic_hs_sms_white_24dp once it has text.
     */
    @get:Exclude
    val iconRes: Int get() = if (TextUtils.isEmpty(icon)) {
        when (contentType) {
            "text" -> if (TextUtils.isEmpty(textContent)) R.drawable.ic_bold_add_white_24dp else R.drawable.ic_hs_sms_white_24dp
            "audio" -> R.drawable.ic_hs_volume_up_white_24dp
            "video" -> R.drawable.ic_hs_videocam_white_24dp
            "youtubeVideo" -> R.drawable.ic_hs_videocam_white_24dp
            "pdf" -> R.drawable.ic_hs_picture_as_pdf_white_24dp
            "image" -> R.drawable.ic_hs_image_white_24dp
            "sphere" -> R.drawable.ic_hs_360_white_24dp
            "embed" -> R.drawable.ic_hs_web_white_24dp

            else -> if (TextUtils.isEmpty(textContent)) R.drawable.ic_bold_add_white_24dp else R.drawable.ic_hs_sms_white_24dp
        }
    } else {
        var iconRes = 0

        // The loop does not stop at a match, so the last entry with a matching iconText wins.
        HotspotPack.icons.forEach {
            if (icon.equals(it.iconText)) {
                iconRes = it.iconResId
            }
        }

        // An icon name with no match falls back to ic_bold_add_white_24dp.
        if (iconRes == 0) R.drawable.ic_bold_add_white_24dp else iconRes
    }

    companion object {
        const val FLAT_HOTSPOT_PARENT_TYPE_EXTERIOR = "exterior"
        const val FLAT_HOTSPOT_PARENT_TYPE_INTERIOR = "interior"
    }

}
