/*
 * Groups request records that are read from Firebase Realtime Database snapshots and written back
 * through its object mapping. Each class extends DataPack, copies named children of a DataSnapshot
 * into its fields through the tryPars helpers in fillFromDataSnapshot, and answers isValid from
 * the loaded state. ModelRequestPack owns a ModelRequestMaterialPack and hands its "materials"
 * child to it, so both levels load in one call. Members marked @Exclude are derived checks or
 * local state that the mapping leaves out.
 */
package com.selvefen.glo3d.datapack

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

object RequestPacks {

    /**
     * Holds the rendering options of a model request; the fallback passed for each field in
     * fillFromDataSnapshot equals that field's initializer, so a missing child loads the same
     * value a new instance starts with.
     */
    class ModelRequestMaterialPack : DataPack() {

        @JvmField
        var bgOverallExPhotosType: String = "none"
        @JvmField
        var isVirtualFloorEnable: Boolean = false
        @JvmField
        var vFloorBackgroundFullPath: String = ""
        var vtEdgeType: String = "none"
        var rawBackgroundFullPath: String = ""
        var vtBackgroundFullPath: String = ""
        @JvmField
        var isBlurPlateEnable: Boolean = false
        var blurDegree: Int = 0
        @JvmField
        var isColorAdjustmentEnable: Boolean = false
        /**
         * Starts at 2, unlike the banner degrees, which start at 0; the loader uses the same
         * fallbacks.
         */
        var floorTransparencyDegree: Int = 2
        var edgeTransparencyDegree: Int = 2
        var bottomBannerTransparencyDegree: Int = 0
        var topBannerTransparencyDegree: Int = 0
        @JvmField
        var isAlignmentEnable: Boolean = false
        @JvmField
        var isRegenerate: Boolean = false

        override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
            isAlignmentEnable = tryParsBool(snapshot.child("isAlignmentEnable").value, false)
            isBlurPlateEnable = tryParsBool(snapshot.child("isBlurPlateEnable").value, false)
            bgOverallExPhotosType = tryParsString(snapshot.child("bgOverallExPhotosType").value, "none")
            blurDegree = tryParsInt(snapshot.child("blurDegree").value, 0)
            vFloorBackgroundFullPath = tryParsString(snapshot.child("vFloorBackgroundFullPath").value, "")
            vtEdgeType = tryParsString(snapshot.child("vtEdgeType").value, "none")
            rawBackgroundFullPath = tryParsString(snapshot.child("rawBackgroundFullPath").value, "")
            vtBackgroundFullPath = tryParsString(snapshot.child("vtBackgroundFullPath").value, "")
            isVirtualFloorEnable = tryParsBool(snapshot.child("isVirtualFloorEnable").value, false)
            isColorAdjustmentEnable = tryParsBool(snapshot.child("isColorAdjustmentEnable").value, false)
            floorTransparencyDegree = tryParsInt(snapshot.child("floorTransparencyDegree").value, 2)
            edgeTransparencyDegree = tryParsInt(snapshot.child("edgeTransparencyDegree").value, 2)
            bottomBannerTransparencyDegree = tryParsInt(
                snapshot.child("bottomBannerTransparencyDegree").value, 0
            )
            topBannerTransparencyDegree = tryParsInt(snapshot.child("topBannerTransparencyDegree").value, 0)
            isRegenerate = tryParsBool(snapshot.child("isRegenerate").value, false)
        }

        @Exclude
        override fun isValid(): Boolean { return true }

    }

    /**
     * Describes one model processing request; type holds one of the T_ constants, and most checks
     * below combine it with fields of materials.
     */
    class ModelRequestPack : DataPack {
        companion object {
            const val T_WHITE_BG = "whiteBg"
            const val T_BLUR_BG = "blurBg"
            const val T_VTT = "virtualTurntable"
            const val T_ORG = "original"
            const val T_ALIGNMENT = "alignment"
        }

        var id: String = ""
        var requestTs: Long = 0
        var type: String = ""
        var materials: ModelRequestMaterialPack = ModelRequestMaterialPack()
        var processingState: String = ""
        @JvmField
        var isTopBanner: Boolean = false
        @JvmField
        var isBottomBanner: Boolean = false

        /**
         * No-argument constructor, the form object mappers use to create an instance before
         * setting its fields.
         */
        constructor() { }

        constructor(userSettingPack: UserSettingPack, isVttPermitted: Boolean) : this() {
            initFromUserSettings(userSettingPack, isVttPermitted)
            // Set after initFromUserSettings, so a request built from settings always starts as
            // T_ORG.
            type = T_ORG
        }

        /**
         * processingState is not read here and keeps whatever value it already had.
         */
        override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
            id = tryParsString(snapshot.child("id").value)
            requestTs = tryParsLong(snapshot.child("requestTs").value)
            type = tryParsString(snapshot.child("type").value)
            isTopBanner = tryParsBool(snapshot.child("isTopBanner").value, false)
            isBottomBanner = tryParsBool(snapshot.child("isBottomBanner").value, false)
            materials.fillFromDataSnapshot(snapshot.child("materials"))
        }

        @Exclude
        override fun isValid(): Boolean {
            // Only virtual turntable requests need a background path: type "blurBg" is valid with
            // any path, while "virtualTurntable" with an empty vtBackgroundFullPath is not.
            return (T_VTT == this.type && materials.vtBackgroundFullPath.isNotEmpty())
                    || T_VTT != this.type
        }

        @Exclude
        fun isVTT(): Boolean { return T_VTT == this.type && "none" != this.materials.vtEdgeType }
        @Exclude
        fun isBlur(): Boolean { return T_BLUR_BG == this.type }
        @Exclude
        fun isWhite(): Boolean { return T_WHITE_BG == this.type }
        @Exclude
        fun isImg(): Boolean { return T_VTT == this.type && "none" == this.materials.vtEdgeType }

        // The same checks as properties, the form some callers use.
        @get:Exclude @get:JvmName("kIsVTT") val isVTT: Boolean get() = isVTT()
        @get:Exclude @get:JvmName("kIsBlur") val isBlur: Boolean get() = isBlur()
        @get:Exclude @get:JvmName("kIsWhite") val isWhite: Boolean get() = isWhite()
        @get:Exclude @get:JvmName("kIsImg") val isImg: Boolean get() = isImg()
        @Exclude
        fun hasAutoAlign(): Boolean {
            // True for any non-empty type, including values outside the T_ constants.
            return type.isNotEmpty()
        }
        @Exclude
        fun hasRequest() : Boolean {
            // Needs both a known type and at least one effect: type "original" with
            // bgOverallExPhotosType "none", alignment off and no banners gives false; enabling the
            // top banner alone makes it true.
            return (type == T_ORG ||type == T_ALIGNMENT || type == T_VTT || type == T_BLUR_BG || type == T_WHITE_BG) &&
                    ("none" != this.materials.bgOverallExPhotosType || // Exists background
                            this.materials.isAlignmentEnable ||  // Exists Alignment
                            isTopBanner || isBottomBanner) // Exists Banner
        }

        @Exclude
        fun initFromUserSettings(userSettingPack: UserSettingPack, vttPermitted: Boolean) {
            // The setting stores the opposite sense, so a disabled color correction turns color
            // adjustment off.
            this.materials.isColorAdjustmentEnable = userSettingPack.isColorCorrectionDisabled.not()
            this.materials.isVirtualFloorEnable = vttPermitted && userSettingPack.isVirtualFloorEnable
            // Null paths from the settings become empty strings, which the isValid check treats as
            // missing.
            this.materials.vFloorBackgroundFullPath = userSettingPack.vFloorBackgroundFullPath ?: ""
            this.materials.vtEdgeType = if (vttPermitted) userSettingPack.vtEdgeType else "none"
            this.materials.vtBackgroundFullPath = userSettingPack.vtBackgroundFullPath ?: ""
            this.materials.rawBackgroundFullPath = userSettingPack.rawBackgroundFullPath ?: ""
            // Always reset here, whatever the settings hold.
            this.materials.isBlurPlateEnable = false
            this.materials.bgOverallExPhotosType = userSettingPack.bgOverallExPhotosType
            this.materials.floorTransparencyDegree = userSettingPack.floorTransparencyDegree
            this.materials.edgeTransparencyDegree = userSettingPack.edgeTransparencyDegree
            this.materials.bottomBannerTransparencyDegree = userSettingPack.bottomBannerTransparencyDegree
            this.materials.topBannerTransparencyDegree = userSettingPack.topBannerTransparencyDegree
            isTopBanner = userSettingPack.isTopBannerEnable
            isBottomBanner = userSettingPack.isBottomBannerEnable
        }
    }

    /**
     * A request to place a background behind a single image; isValid reports a request the record
     * marks as finished.
     */
    class SingleImageBgRequest : DataPack() {
        var id: String = ""
        var requested: String = ""
        var zipPath: String = ""
        var backgroundPath: String = ""
        var outputSize: Int = 1080
        var outputPath: String = ""
        var timestamp: Long = 0

        override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
            // The id comes from the snapshot's own key, not from a child node.
            id = tryParsString(snapshot.key)
            requested = tryParsString(snapshot.child("requested").value, "")
            zipPath = tryParsString(snapshot.child("zipPath").value, "")
            backgroundPath = tryParsString(snapshot.child("backgroundPath").value, "")
            outputSize = tryParsInt(snapshot.child("outputSize").value, 1080)
            timestamp = tryParsLong(snapshot.child("timestamp").value)
            outputPath = tryParsString(snapshot.child("outputPath").value, "")
        }

        @Exclude
        override fun isValid(): Boolean {
            // Both conditions must hold: requested "done" with timestamp 0 is not valid.
            return "done" == requested && timestamp > 0
        }

    }

    /**
     * A two-factor request record; currentTimestamp is local only and must be set by the caller
     * before isValid.
     */
    class TowFARequestPack : DataPack() {

        var expiresAt: Long = 0
        var requested: Boolean = false
        var status: String = ""
        var error: String = ""
        var code: String = ""
        @Exclude
        var currentTimestamp = 0L

        override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
            expiresAt = tryParsLong(snapshot.child("expiresAt").value)
            requested = tryParsBool(snapshot.child("requested").value, false)
            status = tryParsString(snapshot.child("status").value)
            error = tryParsString(snapshot.child("error").value)
            code = tryParsString(snapshot.child("code").value)
        }

        @Exclude
        override fun isValid(): Boolean {
            // If currentTimestamp is left at 0, any positive expiresAt passes the time check, so
            // only status then decides.
            return currentTimestamp.toLong() < expiresAt && "success" == status
        }

    }

    /**
     * A walkaround video request: captured file names plus noise positions to remove, keyed by
     * insertion index.
     */
    class WalkaroundVideoRequest : DataPack() {

        var filenames = ArrayList<String>()
        @get:Exclude
        var captured: Boolean = false
        var status: String = "pending"
        var toRemoveNoise: HashMap<String, Int> = HashMap()

        override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
            // Names are appended to the existing list, so loading into an instance that already
            // has names keeps them as well.
            snapshot.child("filenames").children.forEach {
                filenames.add(tryParsString(it.value, ""))
            }
            status = tryParsString(snapshot.child("status").value, "")
            // Entries are stored as index -> noise position (seconds x10)
            snapshot.child("toRemoveNoise").children.forEach {
                val no = tryParsString(it.key)
                // Values are tenths of a second: 35 stands for 3.5 seconds.
                val x10 = tryParsInt(it.value)
                toRemoveNoise[no] = x10
            }
        }

        @Exclude
        override fun isValid(): Boolean {
            return filenames.isNotEmpty()
        }

        @Exclude
        fun addRemoveNoise(secX10: Int) {
            // The key is the current entry count as text: with two entries already stored, the
            // next goes under "2".
            toRemoveNoise[toRemoveNoise.size.toString()] = secX10
        }

        @Exclude
        fun hasCaptured() : Boolean {
            // Requires the local flag and at least one file name, so a freshly loaded request
            // reports false until captured is set.
            return captured && filenames.isNotEmpty()
        }
    }
}
