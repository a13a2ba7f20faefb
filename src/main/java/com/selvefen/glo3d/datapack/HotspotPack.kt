/*
 * Holds one hotspot record for the Firebase Realtime Database: plain properties go through the
 * database's class mapper, while anything marked Exclude stays out of it. fillFromDataSnapshot
 * loads a saved hotspot and fillRefFromDataSnapshot loads a reference entry picked by sub-category
 * and template; both rebuild localFrames, the Int-keyed per-frame positions, and derive startFrame
 * and endFrame from its keys. Before writing, prepareForSave copies localFrames into the
 * String-keyed frames map and fills a default icon name, and postValue builds its map from frames,
 * so that call order matters. Icon drawables and names come from contentType or the shared icons
 * table.
 */
package com.selvefen.glo3d.datapack

import android.text.TextUtils
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.utils.GloColor
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude
import kotlin.math.roundToInt

/**
 * equals and hashCode below use only id, so hash-based collections treat two packs with the same
 * id, or two packs whose id is null, as one entry.
 */
class HotspotPack : DataPack {
    var id: String? = ""
    /**
     * Stored as bare comma-separated components; fillFromDataSnapshot strips an "rgb(...)" wrapper
     * to reach this form before getIconColor parses it.
     */
    var color: String? = "97,97,97"
    var contentType: String? = ""
    var defaultLatitude = 0.0f
    var defaultLongitude = 0.0f
    var filename: String? = ""
    var galleryType: String? = ""
    var icon: String? = ""
    /**
     * JvmField exposes a plain public field with no generated getter or setter, so Java callers
     * and the mapper use the field directly.
     */
    @JvmField
    var isTopButton = false
    @JvmField
    var isCustom = false
    var latitude = 0.0f
    /**
     * left and top are set to null together by both loaders whenever either one is not positive;
     * is2DHotspot depends on both being positive.
     */
    var left: Double? = null
    var longitude = 0.0f
    var parentId: String? = ""
    var defaultZoom = 0.0f
    var textContent: String? = ""
    var urlContent: String? = ""
    var youtubeId: String? = ""
    var top: Double? = null

    /**
     * Persisted per-frame positions keyed by the frame number as text; only prepareForSave and
     * fillRefFromDataSnapshot write here, and postValue reads only this map.
     */
    val frames = HashMap<String, HotspotPosPack>()

    @get:Exclude
    var localFrames = HashMap<Int, HotspotPosPack>()

    constructor()


    @get:Exclude
    var isActive = true
    @get:Exclude
    var isAutoDetected = false
    @get:Exclude
    var isHidden = false
    @get:Exclude
    var order = 0

    @get:Exclude
    var type: String = "hotspot"

    @get:Exclude
    var category: String? = "gallery"

    @get:Exclude
    var location: String = "exterior"

    @get:Exclude
    var info: SphereHSInfo? = null

    @get:Exclude
    var guidanceImageFullPath = ""


    @get:Exclude
    var cameraType: String = CameraHelper.CameraType.Standard.displayTitle

    //region hotspot class
    @get:Exclude
    var startFrame = -1       // frame display start

    @get:Exclude
    var endFrame = -1         // frame display end

    //endregion

    @get:Exclude
    var textContents = HashMap<String, String>()

    // Java-style accessors used from Kotlin; each reaches the property of the same name.
    @JvmName("kSetId") fun setId(value: String?) { id = value }
    /**
     * A var already compiles to getX and setX on the JVM, so each explicit function needs its own
     * JvmName to avoid a clashing platform signature.
     */
    @JvmName("kSetColor") fun setColor(value: String?) { color = value }
    @JvmName("kSetIcon") fun setIcon(value: String?) { icon = value }
    @JvmName("kSetContentType") fun setContentType(value: String?) { contentType = value }
    @JvmName("kSetParentId") fun setParentId(value: String?) { parentId = value }
    @JvmName("kSetTextContent") fun setTextContent(value: String?) { textContent = value }
    @JvmName("kSetLocalFrames") fun setLocalFrames(value: HashMap<Int, HotspotPosPack>) { localFrames = value }
    @JvmName("kSetHidden") fun setHidden(value: Boolean) { isHidden = value }
    @JvmName("kSetActive") fun setActive(value: Boolean) { isActive = value }
    @JvmName("kGetTextContents") fun getTextContents(): HashMap<String, String> = textContents

    /**
     * Alias over isAutoDetected; reading or writing it changes that same field, and Exclude keeps
     * the alias out of the mapper.
     */
    @get:Exclude @get:JvmName("kGetAutoDetected") @set:JvmName("kSetAutoDetected")
    var autoDetected: Boolean
        get() = isAutoDetected
        set(value) { isAutoDetected = value }

    /**
     * Must run before postValue, because postValue serialises frames rather than localFrames;
     * frames is cleared first so frames removed from localFrames are not written again.
     */
    @Exclude
    fun prepareForSave() {
        // save to frames
        frames.clear()
        // value is the same object held in localFrames, so the rounding below also changes the
        // working positions, not only the saved ones.
        for((k,v) in localFrames){
            val value = v
            // Rounds to four decimal places, e.g. 0.123456 becomes 1234.56, rounds to 1235, then
            // divides back to 0.1235.
            value.left = ((v.left * 10000).roundToInt()) / 10000.0
            value.top = ((v.top * 10000).roundToInt()) / 10000.0

            frames[k.toString()] = value
        }

        // Writes a concrete icon name when icon is empty, so the saved record names the same icon
        // the UI chose from contentType.
        icon = getIconText()
    }

    /**
     * A missing frame yields a new pack with both coordinates at -1 and both flags true; an
     * existing frame returns the stored instance itself, so edits to it change localFrames.
     */
    @Exclude
    fun getPoint(frameNo: Int): HotspotPosPack{
        return if(localFrames[frameNo] == null){
            // out of screen point
            val o = HotspotPosPack(-1.0, -1.0, true, true)
            HotspotPosPack(o.top, o.left, true, true)
        } else {
            localFrames[frameNo]!!
        }
    }

    /**
     * A missing frame takes the coordinates of prevFrame, or 0 and 0 if that is missing too,
     * always in a new pack with both flags true; an existing frame returns the stored instance.
     */
    @Exclude
    fun getPoint(frameNo: Int, prevFrame: Int): HotspotPosPack{
        return if(localFrames[frameNo] == null){
            val pp = if(localFrames[prevFrame] != null) localFrames[prevFrame] else HotspotPosPack(0.0, 0.0, true, true)
            HotspotPosPack(pp!!.top, pp.left, true, true)
        } else {
            localFrames[frameNo]!!
        }
    }

    /**
     * Overwrites every listed property from the snapshot children, replaces localFrames, but
     * leaves frames untouched.
     */
    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value)
        // e.g. "rgb(97,97,97)" becomes "97,97,97", the form getIconColor expects; text without the
        // wrapper passes through unchanged.
        color = tryParsString(snapshot.child("color").value)
            ?.replace("rgb(", "")?.replace(")", "")
        parentId = tryParsString(snapshot.child("parentId").value)
        filename = tryParsString(snapshot.child("filename").value)
        contentType = tryParsString(snapshot.child("contentType").value)
        galleryType = tryParsString(snapshot.child("galleryType").value)
        latitude = tryParsFloat(snapshot.child("latitude").value)
        longitude = tryParsFloat(snapshot.child("longitude").value)
        defaultLatitude = tryParsFloat(snapshot.child("defaultLatitude").value)
        defaultLongitude = tryParsFloat(snapshot.child("defaultLongitude").value)
        left = tryParsDouble(snapshot.child("left").value)
        top = tryParsDouble(snapshot.child("top").value)
        defaultZoom = tryParsFloat(snapshot.child("defaultZoom").value)
        textContent = tryParsString(snapshot.child("textContent").value)
        urlContent = tryParsString(snapshot.child("urlContent").value)
        youtubeId = tryParsString(snapshot.child("youtubeId").value)
        icon = tryParsString(snapshot.child("icon").value)
        order = tryParsInt(snapshot.child("order").value, 0)
        isHidden = tryParsBool(snapshot.child("isHidden").value, false)
        isActive = tryParsBool(snapshot.child("isActive").value, true)
        type = tryParsString(snapshot.child("type").value)
        location = tryParsString(snapshot.child("location").value)
        cameraType = tryParsString(snapshot.child("cameraType").value)
        guidanceImageFullPath = tryParsString(snapshot.child("guidanceImageFullPath").value)
        isTopButton = tryParsBool(snapshot.child("isTopButton").value, false)
        isCustom = tryParsBool(snapshot.child("isCustom").value, false)

        // e.g. left 0.3 with top 0.0 clears both, so the hotspot counts as 2D only if isTopButton
        // is set.
        if((left!! <= 0.0) || (top!! <= 0.0)){
            left = null
            top = null
        }

        localFrames = HashMap()

        snapshot.child("frames").children.forEach {
            val hspp = HotspotPosPack(0.0, 0.0)
            hspp.fillFromDataSnapshot(it)
            // Here the frame number comes from each child's key, unlike fillRefFromDataSnapshot,
            // which reads a "frame" child.
            localFrames[tryParsInt(it.key)] = hspp
        }

        // Sorting by key gives the first and last frame; with no frames, startFrame and endFrame
        // keep their earlier values.
        val tp = localFrames.toSortedMap()

        if(tp.isNotEmpty())
        {
            startFrame = tp.firstKey()
            endFrame = tp.lastKey()
        }

        snapshot.child("textContents").children.forEach {
            val id: String = tryParsString(it.key)
            val text = it.value.toString()
            textContents[id] = text
        }


    }

    /**
     * Loads a reference entry: shared fields come from the top level, while coordinates and frames
     * come from the branches named by subCat and exTemplate. Fields it does not read, such as
     * filename, contentType and defaultZoom, keep their current values.
     */
    @Exclude
    fun fillRefFromDataSnapshot(snapshot: DataSnapshot, subCat: String, exTemplate: String) {

        cameraType = tryParsString(snapshot.child("cameraType").value)
        // Falls back to "102,102,102" when the color child is absent; no "rgb(" stripping happens
        // here.
        color = tryParsString(snapshot.child("color").value, "102,102,102")
        guidanceImageFullPath = tryParsString(snapshot.child("guidanceImageFullPath").value)
        id = tryParsString(snapshot.child("id").value)
        isActive = tryParsBool(snapshot.child("isActive").value, true)
        isHidden = tryParsBool(snapshot.child("isHidden").value, false)
        isTopButton = tryParsBool(snapshot.child("isTopButton").value, false)
        location = tryParsString(snapshot.child("location").value)
        order = tryParsInt(snapshot.child("order").value, 0)
        parentId = tryParsString(snapshot.child("parentId").value)
        type = tryParsString(snapshot.child("type").value)
        snapshot.child("textContents").children.forEach {
            val id: String = tryParsString(it.key)
            val text = it.value.toString()
            textContents[id] = text
        }
        isCustom = tryParsBool(snapshot.child("isCustom").value, false)

        // Coordinates live under position/<subCat>, so the same entry can carry a different
        // placement for each sub-category.
        val p = snapshot.child("position").child(subCat)
        latitude = tryParsFloat(p.child("latitude").value)
        longitude = tryParsFloat(p.child("longitude").value)
        left = tryParsDouble(p.child("left").value)
        top = tryParsDouble(p.child("top").value)

        defaultLatitude = tryParsFloat(p.child("defaultLatitude").value)
        defaultLongitude = tryParsFloat(p.child("defaultLongitude").value)

        if((left!! <= 0.0) || (top!! <= 0.0)){
            left = null
            top = null
        }

        localFrames = HashMap()

        // Positions come from framePositions/<exTemplate>/<subCat>, keyed by each child's "frame"
        // value; entries go into both maps, and frames is not cleared first, so entries from
        // earlier calls remain.
        snapshot.child("framePositions").child(exTemplate).child(subCat).children.forEach {
            val hspp = HotspotPosPack(0.0, 0.0)
            hspp.fillFromDataSnapshot(it)
            val fid = tryParsInt(it.child("frame").value)

            localFrames[fid] = hspp
            frames[fid.toString()] = hspp
        }

        val tp = localFrames.toSortedMap()
        if(tp.isNotEmpty()) {
            startFrame = tp.firstKey()
            endFrame = tp.lastKey()
        }

    }


    @Exclude
    fun getIconColor(): Int{
        return GloColor.parsGloColor(color)
    }

    @get:Exclude @get:JvmName("kGetIconColor")
    val iconColor: Int get() = getIconColor()

    /**
     * Returns a drawable id: from contentType when icon is empty, otherwise from the icons table
     * by name, falling back to the bold add icon.
     */
    @get:Exclude
    val iconRes: Int get() {

        var icr = 0

        if(TextUtils.isEmpty(icon)){
            when (contentType) {
                HOTSPOT_CONTENT_TYPE_AUDIO -> icr = R.drawable.ic_hs_volume_up_white_24dp
                HOTSPOT_CONTENT_TYPE_IMAGE -> icr = R.drawable.ic_hs_photo_camera_white_24dp
                HOTSPOT_CONTENT_TYPE_SPHERE -> icr = R.drawable.ic_hs_360_white_24dp
                HOTSPOT_CONTENT_TYPE_VIDEO -> icr = R.drawable.ic_hs_videocam_white_24dp
                HOTSPOT_CONTENT_TYPE_EMBED -> icr = R.drawable.ic_hs_web_white_24dp
                HOTSPOT_CONTENT_TYPE_PDF -> icr = R.drawable.ic_hs_picture_as_pdf_white_24dp
                HOTSPOT_CONTENT_TYPE_YT_VIDEO -> icr = R.drawable.ic_hs_videocam_white_24dp
                else -> {
                    // Unknown or absent content types, "plane" included, show the add icon until
                    // there is text, then the message icon.
                    icr = if(TextUtils.isEmpty(textContent))
                        R.drawable.ic_bold_add_white_24dp
                    else
                        R.drawable.ic_hs_sms_white_24dp
                }
            }
        }else{
            // Comparison is case-sensitive, so "Flag" does not match "flag"; the whole list is
            // scanned and the last match wins.
            icons.forEach { hsIcon ->
                if(icon.equals(hsIcon.iconText, false)){
                    icr = hsIcon.iconResId
                }
            }

            if(icr == 0){
                icr = R.drawable.ic_bold_add_white_24dp
            }
        }



        return icr
    }

    /**
     * Maps contentType to a name that appears in icons, so iconRes resolves it after saving; e.g.
     * "audio" gives "volume_up" and then ic_hs_volume_up. The fallback is always "sms", even when
     * textContent is empty and iconRes would show the add icon.
     */
    @Exclude
    fun getIconText(): String?{

        var icrt = icon

        if(TextUtils.isEmpty(icon)){
            when (contentType) {
                HOTSPOT_CONTENT_TYPE_AUDIO -> icrt = "volume_up"
                HOTSPOT_CONTENT_TYPE_IMAGE -> icrt = "photo_camera"
                HOTSPOT_CONTENT_TYPE_SPHERE -> icrt = "360"
                HOTSPOT_CONTENT_TYPE_VIDEO -> icrt = "videocam"
                HOTSPOT_CONTENT_TYPE_EMBED -> icrt = "web"
                HOTSPOT_CONTENT_TYPE_PDF -> icrt = "picture_as_pdf"
                HOTSPOT_CONTENT_TYPE_YT_VIDEO -> icrt = "videocam"
                else -> icrt = "sms"
            }
        }
        return icrt
    }

    @Exclude
    fun is2DHotspot(): Boolean{
        // Local copies let Kotlin smart-cast the mutable nullable properties to non-null for the
        // comparisons below.
        val top = this.top
        val left = this.left
        if((top != null) && (left != null)){
            if((top > 0) && (left > 0)) return true
        }
        if(isTopButton) return true
        return false
    }

    @get:Exclude @get:JvmName("kIs2DHotspot")
    val is2DHotspot: Boolean get() = is2DHotspot()

    /**
     * True only for sphere or image content whose parentId is exactly "default".
     */
    @get:Exclude
    val isMasterInterior: Boolean
        get() = (contentType == HOTSPOT_CONTENT_TYPE_SPHERE
                || contentType == HOTSPOT_CONTENT_TYPE_IMAGE) && parentId == HOTSPOT_PARENT_TYPE_DEFAULT

    @Exclude
    override fun equals(other: Any?): Boolean {
        return other is HotspotPack && this.id == other.id
    }

    @Exclude
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

    /**
     * Builds a fresh map on every read. order, isHidden, isActive, type, location, cameraType,
     * isCustom, defaultZoom and textContents are not included.
     */
    @get:Exclude
    val postValue: MutableMap<String, Any?> get() {
        val result = HashMap<String, Any?>()
        result["color"] =  color
        result["contentType"] =  contentType
        // 0 and -1 both mean unset here, so those values leave the key out of the map instead of
        // writing a number.
        if((defaultLatitude != 0.0f) && (defaultLatitude != -1.0f)) result["defaultLatitude"] = defaultLatitude
        if((defaultLongitude != 0.0f) && (defaultLongitude != -1.0f)) result["defaultLongitude"] = defaultLongitude
        result["filename"] = filename
        val frs = HashMap<String, Any?>()
        // Each frame is written as its own postValue map under the same text key.
        frames.forEach { (k,v) ->
            frs[k] = v.postValue
        }
        result["frames"] = frs
        result["galleryType"] =  galleryType
        result["icon"] =  icon
        result["id"] =  id
        result["isTopButton"] =  isTopButton

        if((latitude != -1.0f) && (latitude != 0.0f)) result["latitude"] = latitude
        if((longitude != -1.0f) && (longitude != 0.0f)) result["longitude"] = longitude
        // left and top are written even when null, unlike urlContent and youtubeId, which are
        // omitted when empty.
        result["left"] =  left
        result["top"] =  top
        result["parentId"] =  parentId
        result["textContent"] =  textContent

        if(!urlContent.isNullOrEmpty()) result["urlContent"] =  urlContent
        if(!youtubeId.isNullOrEmpty()) result["youtubeId"] =  youtubeId

        return result
    }

    /**
     * Returns false for every pack, whatever its fields hold.
     */
    @Exclude
    fun isMissingData(): Boolean {
        return false
    }

    @get:Exclude @get:JvmName("kIsMissingData")
    val isMissingData: Boolean get() = isMissingData()

    companion object{
        const val HOTSPOT_PARENT_TYPE_360IMAGE = "360Image"
        const val HOTSPOT_PARENT_TYPE_DEFAULT = "default"

        const val HOTSPOT_CONTENT_TYPE_IMAGE = "image"
        const val HOTSPOT_CONTENT_TYPE_AUDIO = "audio"
        const val HOTSPOT_CONTENT_TYPE_SPHERE = "sphere"
        const val HOTSPOT_CONTENT_TYPE_PDF = "pdf"
        const val HOTSPOT_CONTENT_TYPE_VIDEO = "video"
        const val HOTSPOT_CONTENT_TYPE_YT_VIDEO = "youtubeVideo"
        const val HOTSPOT_CONTENT_TYPE_EMBED = "embed"
        const val HOTSPOT_CONTENT_TYPE_PLANE = "plane"

        @JvmName("kGetIcons") fun getIcons() = icons

        // Lookup table for iconRes and the target names for getIconText; it is a var on the
        // companion, so replacing it changes icon resolution for every pack.
        var icons = listOf<HSIcon>(
            HSIcon(R.drawable.ic_hs_360_white_24dp, "360"),
            HSIcon(R.drawable.ic_hs_add_circle_white_24dp, "add_circle"),
            HSIcon(R.drawable.ic_hs_auto_awesome_white_24dp, "auto_awesome"),
            HSIcon(R.drawable.ic_hs_bookmark_border_white_24dp, "bookmark_border"),
            HSIcon(R.drawable.ic_hs_cable_white_24dp, "cable"),
            HSIcon(R.drawable.ic_hs_download_white_24dp, "download"),
            HSIcon(R.drawable.ic_hs_electrical_services_white_24dp, "electrical_services"),
            HSIcon(R.drawable.ic_hs_expand_white_24dp, "expand"),
            HSIcon(R.drawable.ic_hs_flag_white_24dp, "flag"),
            HSIcon(R.drawable.ic_hs_flash_on_white_24dp, "flash_on"),
            HSIcon(R.drawable.ic_hs_image_white_24dp, "image"),
            HSIcon(R.drawable.ic_hs_info_white_24dp, "info"),
            HSIcon(R.drawable.ic_hs_language_white_24dp, "language"),
            HSIcon(R.drawable.ic_hs_link_white_24dp, "link"),
            HSIcon(R.drawable.ic_hs_location_searching_white_24dp, "location_searching"),
            HSIcon(R.drawable.ic_hs_map_white_24dp, "map"),
            HSIcon(R.drawable.ic_hs_my_location_white_24dp, "my_location"),
            HSIcon(R.drawable.ic_hs_notifications_active_white_24dp, "notifications_active"),
            HSIcon(R.drawable.ic_hs_offline_bolt_white_24dp, "offline_bolt"),
            HSIcon(R.drawable.ic_hs_photo_camera_white_24dp, "photo_camera"),
            HSIcon(R.drawable.ic_hs_picture_as_pdf_white_24dp, "picture_as_pdf"),
            HSIcon(R.drawable.ic_hs_play_arrow_white_24dp, "play_arrow"),
            HSIcon(R.drawable.ic_hs_power_white_24dp, "power"),
            HSIcon(R.drawable.ic_hs_public_white_24dp, "public"),
            HSIcon(R.drawable.ic_hs_radio_button_checked_white_24dp, "radio_button_checked"),
            HSIcon(R.drawable.ic_hs_remove_red_eye_white_24dp, "remove_red_eye"),
            HSIcon(R.drawable.ic_hs_report_white_24dp, "report"),
            HSIcon(R.drawable.ic_hs_room_white_24dp, "room"),
            HSIcon(R.drawable.ic_hs_settings_ethernet_white_24dp, "settings_ethernet"),
            HSIcon(R.drawable.ic_hs_shopping_bag_white_24dp, "shopping_bag"),
            HSIcon(R.drawable.ic_hs_shopping_cart_white_24dp, "shopping_cart"),
            HSIcon(R.drawable.ic_hs_sms_white_24dp, "sms"),
            HSIcon(R.drawable.ic_hs_stars_white_24dp, "stars"),
            HSIcon(R.drawable.ic_hs_stop_circle_white_24dp, "stop_circle"),
            HSIcon(R.drawable.ic_hs_straighten_white_24dp, "straighten"),
            HSIcon(R.drawable.ic_hs_trip_origin_white_24dp, "trip_origin"),
            HSIcon(R.drawable.ic_hs_videocam_white_24dp, "videocam"),
            HSIcon(R.drawable.ic_hs_volume_up_white_24dp, "volume_up"),
            HSIcon(R.drawable.ic_hs_warning_white_24dp, "warning"),
            HSIcon(R.drawable.ic_hs_web_white_24dp, "web"),
        )
    }


    /**
     * Returns true for every pack, whatever its fields hold.
     */
    @Exclude
    override fun isValid(): Boolean {
        return true
    }
}
