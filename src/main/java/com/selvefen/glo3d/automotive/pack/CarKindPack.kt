/*
 * Holds one car kind read from a Firebase snapshot and turns entries of outlines into storage
 * image URLs for its silhouettes. fillFromDataSnapshot sets the scalar fields and titles, and the
 * language overload then swaps in a localized title. The hotspot lists and outlines are not read
 * from the snapshot. exteriors is filled from rtlExterior or ltrExterior only when
 * updateHotspotTemplate runs, and reset empties all of them again. Each exterior lookup maps an
 * angle or position to an outlines key made of f plus a frame number.
 */
package com.selvefen.glo3d.automotive.pack

import com.selvefen.glo3d.automotive.common.Resources
import com.selvefen.glo3d.datapack.DataPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.firebase.StorageRef
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class CarKindPack : DataPack() {
    var id: String? = ""
    @JvmField
    var isActive: Boolean = true
    var order: Int = 0
    var thumbnailFullPath: String = ""
    var title: String? = null
    @get:Exclude
    var titles = HashMap<String, String>()
    var rtlExterior: ArrayList<HotspotPack> = ArrayList()
    var ltrExterior: ArrayList<HotspotPack> = ArrayList()
    var exteriors: ArrayList<HotspotPack> = ArrayList()
    var interiors: ArrayList<HotspotPack> = ArrayList()
    var panoramas: ArrayList<HotspotPack> = ArrayList()
    var outlines = HashMap<String, String>()
    var topViewFullPath: String? = null

    @get:Exclude
    val fillIcon: String
        get() {
            val imageUrl = StorageRef.getInstance().getImageUrl(thumbnailFullPath)
            return imageUrl
        }

    // Maps the turntable angle to the matching outline frame; null outside the known sectors
    @Exclude
    fun getTurntableExteriorSilhouette(degree: Int): String? {
        // Four sectors around 0, 90, 180 and 270 degrees map to frames 0, 4, 8 and 12. For
        // example, 90 gives f4 and 350 gives f0, while 30 or 200 fall in a gap and return null.
        val index: Int

        if (345 <= degree && degree < 361 ||
                0 <= degree && degree < 16) {
            index = 0
        }
        else if (80 <= degree && degree < 101) {
            index = 4
        }
        else if (165 <= degree && degree < 196) {
            index = 8
        }
        else if (260 <= degree && degree < 281) {
            index = 12
        }
        else
            return null

        return StorageRef.getInstance().getImageUrl(outlines["f$index"])
    }

    @Exclude
    fun getMultiImageExteriorSilhouette(frameRate: Int, pos: Int): String? {
        // Rates of 8 or less step through every second frame, so pos 3 gives f6 at rate 8 but f3
        // at rate 16.
        var index = pos
        if (frameRate <= 8) {
            index *= 2
        }
        return StorageRef.getInstance().getImageUrl(outlines["f$index"])
    }

    // UK cars use the frame sequence mirrored against the other markets
    @Exclude
    fun getOverallExteriorSilhouette(isUk: Boolean, angleId: String): String? {
        val index: Int
        // The non-UK frame is the UK frame shifted by 8 of 16, so angle_90 gives f4 for UK and f12
        // otherwise. An unknown angleId falls back to f0.
        index = when(angleId) {
            "angle_0" -> if (isUk) 0 else 8
            "angle_45" -> if (isUk) 2 else 10
            "angle_90" -> if (isUk) 4 else 12
            "angle_135" -> if (isUk) 6 else 14
            "angle_180" -> if (isUk) 8 else 0
            "angle_225" -> if (isUk) 10 else 2
            "angle_270" -> if (isUk) 12 else 4
            "angle_315" -> if (isUk) 14 else 6
            else -> 0
        }

        return StorageRef.getInstance().getImageUrl(outlines["f$index"])
    }

    @Exclude
    fun getWalkaroundExteriorSilhouette(degree: Int,
                                        isUsaCar: Boolean): String? {
        // Uses the same sectors as the turntable lookup, shifted by 8 frames: 0 degrees gives f8,
        // 90 gives f12, 180 gives f0 and 270 gives f4.
        val index: Int

        if (345 <= degree && degree < 361 ||
            0 <= degree && degree < 16) {
            index = 8
        }
        else if (80 <= degree && degree < 101) {
            index = 12
        }
        else if (165 <= degree && degree < 196) {
            index = 0
        }
        else if (260 <= degree && degree < 281) {
            index = 4
        }
        else
            return null

        return StorageRef.getInstance().getImageUrl(outlines["f$index"])
    }

    @get:Exclude
    val interiorSilhouette: String?
        get() {
            return StorageRef.getInstance().getImageUrl(outlines["interiorFullPath"])
        }

    @get:Exclude
    val conditionSilhouettes: List<Int>
        get() {
            // Throws if id is null.
            return Resources.getConditionSilhouettes(id!!)
        }

    @Exclude
    override fun isValid(): Boolean {
        return true
    }

    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        id = tryParsString(snapshot.child("id").value)
        // A missing isActive reads as false here, unlike the true initial value.
        isActive = tryParsBool(snapshot.child("isActive").value, false)
        order = tryParsInt(snapshot.child("order").value)
        thumbnailFullPath = tryParsString(snapshot.child("thumbnailFullPath").value)
        title = tryParsString(snapshot.child("title").value)
        topViewFullPath = tryParsString(snapshot.child("topViewFullPath").value)
        // Titles are added without clearing the map, so matching keys are overwritten and older
        // keys remain.
        val titleIt = snapshot.child("titles").children.iterator()
        while (titleIt.hasNext()) {
            val snapTitle = titleIt.next()
            titles.put(tryParsString(snapTitle.key), snapTitle.value.toString())
        }
    }

    fun fillFromDataSnapshot(snapshot: DataSnapshot, language: String) {
        fillFromDataSnapshot(snapshot)

        // Keeps the parsed title when the language has no entry. For example, language fr with
        // titles {fr: X} sets title to X.
        title = titles[language] ?: this.title
    }

    @Exclude
    override fun equals(other: Any?): Boolean {
        // Equality compares id only. A null or non-CarKindPack argument is not equal.
        val car = other as? CarKindPack ?: return false
        return id == car.id
    }

    fun updateHotspotTemplate(isTurntableRtl: Boolean) {
        // A new list is built so exteriors never aliases rtlExterior or ltrExterior, though the
        // hotspot objects themselves are shared.
        exteriors = ArrayList<HotspotPack>()

        if (isTurntableRtl) {
            exteriors.addAll(rtlExterior)
        }
        else {
            exteriors.addAll(ltrExterior)
        }
    }

    fun reset() {
        // Only the hotspot lists and outlines are replaced; id, title, titles and the other
        // scalars keep their values.
        rtlExterior = ArrayList()
        ltrExterior = ArrayList()
        exteriors = ArrayList()
        interiors = ArrayList()
        panoramas = ArrayList()
        outlines = HashMap()
    }
}
