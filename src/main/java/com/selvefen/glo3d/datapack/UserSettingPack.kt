/*
 * Holds one user's capture, background and report settings, filled from a Firebase DataSnapshot.
 * fillFromDataSnapshot reads each setting from its key and uses a fallback when the key is absent.
 * It also drops list items that fail isValid, adds default steps and angles, and sorts the lists
 * by order. update then merges a default pack into a filled one, adding only what is missing. The
 * lookup helpers read the state as it stands after those calls, and @Exclude keeps them out of
 * Firebase serialization.
 */
package com.selvefen.glo3d.datapack

import com.selvefen.glo3d.automotive.pack.HSPack
import com.selvefen.glo3d.automotive.pack.OEPack
import com.selvefen.glo3d.automotive.pack.PromotionalPhotoPack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.utils.DeviceNameManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.Exclude

class UserSettingPack : DataPack() {
    companion object {
        /**
         * Edge styles; VT_EDGE_TYPE_NONE is the fallback for vtEdgeType when a snapshot has no
         * value.
         */
        val VT_EDGE_TYPE_NONE = "none"
        val VT_EDGE_TYPE_DARK = "dark"
        val VT_EDGE_TYPE_DARK2 = "dark2"
        val VT_EDGE_TYPE_LIGHT = "light"
        val VT_EDGE_TYPE_LIGHT2 = "light2"
        val VT_EDGE_TYPE_LINE = "line"

        val PRODUCTION_TYPE_PRODUCT = "product"
        val PRODUCTION_TYPE_AUTOMOTIVE = "automotive"

        /**
         * CAPTURE_TYPE_MULTI_IMAGES is the fill fallback for captureType.
         * CAPTURE_TYPE_ASKEVERYTIME is the initial backgroundRequestType.
         */
        val CAPTURE_TYPE_TURNTABLE = "turntable"
        val CAPTURE_TYPE_WALKAROUND = "walkaround"
        val CAPTURE_TYPE_MULTI_IMAGES = "multiImages"
        val CAPTURE_TYPE_ASKEVERYTIME = "askEveryTime"

        /**
         * OE_BG_TYPE_IMAGE is both the initial value and the fill fallback for
         * bgOverallExPhotosType.
         */
        val OE_BG_TYPE_NONE = "none"
        val OE_BG_TYPE_IMAGE = "image"
        val OE_BG_TYPE_WHITE = "white"
        val OE_BG_TYPE_BLUR = "blur"
    }

    /**
     * This always returns true, so a settings pack is never rejected the way invalid child packs
     * are during a fill.
     */
    @Exclude
    override fun isValid() = true

    var id: String? = ""
    var productionType: String? = ""
    var captureType: String = ""
    @JvmField
    var isTurntableMode: Boolean = false
    /**
     * The initial value 8 is the same as the fill fallback, so a missing key leaves the default
     * unchanged.
     */
    var multiImagesFrameRate: Int = 8

    var captureLanguage: LanguagePack = LanguagePack()
    var capturePermissionState: String? = ""
    @JvmField
    var isSettingsTFAEnabled: Boolean = false

    @JvmField
    var isMobileAppDelDisabled: Boolean = false

    var defaultDescriptions: ArrayList<DescriptionPack> = arrayListOf()
    var defaultUnits: HashMap<String, UnitPack> = hashMapOf()

    /**
     * Holds only the entries under this device's name key, so each device keeps its own camera
     * choices.
     */
    var hotspotCameraType: HashMap<String, String> = hashMapOf()
    var ex360CameraType: String = ""
    @JvmField
    var isHdrDisable: Boolean = false
    /**
     * Holds "Full-HD" until a fill runs; a fill whose snapshot lacks the key sets "2K" instead.
     */
    var modelSize: String = "Full-HD"
    @JvmField
    var isLowLight: Boolean = false
    var featureReportSetting: HashMap<String, Boolean> = hashMapOf()

    var promotionImages: ArrayList<PromotionalPhotoPack> = arrayListOf()
    /**
     * Starts at 3, but a fill without this key sets 0.
     */
    var promotionalViewStep: Int = 3

    var exPhotosSetting: ArrayList<HSPack> = arrayListOf()
    var panoramaPhotosSetting: ArrayList<HSPack> = arrayListOf()
    @JvmField
    var bgOverallExPhotosType: String = OE_BG_TYPE_IMAGE
    /**
     * After a fill this list is never empty. Stored valid angles are kept; otherwise eight
     * generated angles are used.
     */
    var overallExPhotosSettings: ArrayList<OEPack> = arrayListOf()
    /**
     * After a fill this holds a step for every WorkFlowState, plus any stored ids that match none,
     * sorted by order.
     */
    var captureStepSetting: ArrayList<CaptureStep> = arrayListOf()
    var overallExPhotosType: String = "low"

    var inPhotosSetting: ArrayList<HSPack> = arrayListOf()

    var rawBackgroundFullPath: String? = ""

    var vtBackgroundFullPath: String? = ""
    var vtBackgroundTitle: String? = ""
    @JvmField
    var isVirtualFloorEnable = false
    @JvmField
    var vFloorBackgroundFullPath: String? = ""

    var vtEdgeType: String = ""
    var defaultHotspotColor: String = ""
    var defaultHotspotIcon: String = ""
    var defaultConditionColor: String = ""
    var defaultConditionIcon: String = ""

    @JvmField
    var isAutoBlurPlate = false
    @JvmField
    var isRightHandDrive = false

    @JvmField
    var isOverallExPhotosDisable: Boolean = false
    @JvmField
    var isExPhotosDisable: Boolean = false
    @JvmField
    var isPanoramaPhotosDisable: Boolean = false
    @JvmField
    var isInPhotosDisable: Boolean = false
    @JvmField
    var isInteriorCaptureDisabled: Boolean = false
    @JvmField
    var isMultiImageSkipEnable: Boolean = false

    var hotspotGloFilterValue: Int = 0
    var exteriorGloFilterValue: Int = 0
    @JvmField
    var isRenleDorEnabled: Boolean = false
    @JvmField
    var isNonInvCaptureDisabled: Boolean = false
    @JvmField
    var isFeatureDisable: Boolean = false
    @JvmField
    var isPromotionalImagesDisable: Boolean = false
    @JvmField
    var isCarSpecsDisable: Boolean = false
    @JvmField
    var isVinCorrectionDisabled: Boolean = false
    @JvmField
    var isAdvanceVinDecipherEnabled: Boolean = false
    @JvmField
    var isUndercarriageEnable: Boolean = false
    @JvmField
    var isTopBannerEnable: Boolean = false
    @JvmField
    var isBottomBannerEnable: Boolean = false
    /**
     * The fill fallback depends on isRightHandDrive: 20 when it is true, 16 otherwise.
     */
    var defaultThumbNumber: Int = 16
    var defaultFixedAspectRatio: Double = 1.5
    @JvmField
    var isColorCorrectionDisabled: Boolean = false
    /**
     * Starts true, and a fill also falls back to true, unlike the other disable flags.
     */
    @JvmField
    var isRemoveGlassDisabled: Boolean = true
    @JvmField
    var isExConditionDisable: Boolean = false
    var exConditionType: String = ""
    /**
     * Starts true, but a fill without the key sets false.
     */
    @JvmField
    var isInConditionDisable: Boolean = true
    var topBannerFilename: String = ""
    var bottomBannerFilename: String = ""
    var bottomBannerTransparencyDegree: Int = 0
    var topBannerTransparencyDegree: Int = 0
    var floorTransparencyDegree: Int = 2
    var edgeTransparencyDegree: Int = 2

    var backgroundRequestType: String = CAPTURE_TYPE_ASKEVERYTIME

    val lastEditor: String = "android"

    @JvmField
    var isWalkaroundVideoEnable: Boolean = false

    class DealerInfo {
        var dealershipName: String? = null
    }

    var dealerInfo = DealerInfo()

    var interiorCaptureType = ""

    var verticalType = ""

    /**
     * A fill that has no "enabled" key keeps the default of true.
     */
    class VerticalInfo {
        var id = ""
        var title = ""
        var order = 0
        var enabled = true
    }

    /**
     * The map is keyed by each entry's id field, not by its snapshot key, and isVerticalAvailable
     * reads it.
     */
    var availableVerticals: HashMap<String, VerticalInfo> = hashMapOf()

    /**
     * localId and title come from the matching WorkFlowState, and order is the sort key.
     */
    class CaptureStep {
        var id: String = ""
        var localId: Int = 0
        var title: String = ""
        var order: Int = 0
    }

    /**
     * Overwrites every setting field in place. promotionImages, defaultDescriptions,
     * hotspotCameraType and captureLanguage get new instances. The other lists and maps are
     * cleared and refilled, so outside references to them see the new contents. isRightHandDrive
     * is read before defaultThumbNumber, so its fallback uses the current value.
     */
    override fun fillFromDataSnapshot(snapshot: DataSnapshot) {
        // The device key selects the per-device subtrees of hotspotCameraType, ex360CameraType and
        // isHdrDisable.
        val deviceName = DeviceNameManager.getDeviceNameAsKey()

        id = tryParsString(snapshot.child("id").value)
        productionType =
            tryParsString(snapshot.child("productionType").value)

        isTurntableMode = tryParsBool(snapshot.child("isTurntableMode").value, false)
        captureType = tryParsString(snapshot.child("captureType").value, CAPTURE_TYPE_MULTI_IMAGES)
        multiImagesFrameRate = tryParsInt(snapshot.child("multiImagesFrameRate").value, 8)

        rawBackgroundFullPath = tryParsString(snapshot.child("rawBackgroundFullPath").value)
        // With no stored path or title, both fall back to DbImagePack's default virtual
        // background.
        vtBackgroundFullPath = tryParsString(
            snapshot.child("vtBackgroundFullPath").value,
            DbImagePack.defaultVTT().fullPath
        )
        vtBackgroundTitle = tryParsString(
            snapshot.child("vtBackgroundTitle").value,
            DbImagePack.defaultVTT().title
        )
        isVirtualFloorEnable = tryParsBool(snapshot.child("isVirtualFloorEnable").value, false)
        vFloorBackgroundFullPath =
            tryParsString(
                snapshot.child("vFloorBackgroundFullPath").value,
                DbImagePack.defaultVF().fullPath
            )

        promotionImages = arrayListOf()
        // Items that fail isValid are skipped, so only usable photos are kept.
        snapshot.child("promotionImages").children.forEach {
            val itemVal = PromotionalPhotoPack()
            itemVal.fillFromDataSnapshot(it)
            if (itemVal.isValid()) {
                promotionImages.add(itemVal)
            }
        }

        // sortBy is stable, so photos with the same order keep the order the snapshot gave them.
        if (promotionImages.size > 1) {
            promotionImages.sortBy {
                it.order
            }
        }

        defaultDescriptions = arrayListOf()
        // Descriptions are added without an isValid check, unlike the photo and angle lists.
        snapshot.child("defaultDescriptions").children.forEach {
            val itemVal = DescriptionPack()
            itemVal.fillFromDataSnapshot(it)
            defaultDescriptions.add(itemVal)
        }

        hotspotCameraType = hashMapOf()
        // Only the current device's children are read. A later entry with the same key overwrites
        // an earlier one.
        snapshot.child("hotspotCameraType").child(deviceName).children.forEach {
            val key = tryParsString(it.key)
            val value = tryParsString(it.value)
            hotspotCameraType[key] = value
        }


        isAutoBlurPlate = tryParsBool(snapshot.child("isAutoBlurPlate").value, false)
        isRightHandDrive = tryParsBool(snapshot.child("isRightHandDrive").value, false)
        isCarSpecsDisable = tryParsBool(snapshot.child("isCarSpecsDisable").value, false)
        isInteriorCaptureDisabled =
            tryParsBool(snapshot.child("isInteriorCaptureDisabled").value, false)
        ex360CameraType =
            tryParsString(snapshot.child("ex360CameraType").child(deviceName).value, "")

        isHdrDisable = tryParsBool(snapshot.child("isHdrDisable").child(deviceName).value, false)
        modelSize = tryParsString(snapshot.child("modelSize").value, "2K")

        hotspotGloFilterValue = tryParsInt(snapshot.child("hotspotGloFilterValue").value, 0)
        exteriorGloFilterValue = tryParsInt(snapshot.child("exteriorGloFilterValue").value, 0)
        promotionalViewStep = tryParsInt(snapshot.child("promotionalViewStep").value, 0)

        defaultHotspotIcon = tryParsString(snapshot.child("defaultHotspotIcon").value, "")
        // Both colour settings share this fallback value when no stored value exists.
        defaultHotspotColor = tryParsString(snapshot.child("defaultHotspotColor").value, "97,97,97")
        defaultConditionIcon = tryParsString(snapshot.child("defaultConditionIcon").value, "")
        defaultConditionColor =
            tryParsString(snapshot.child("defaultConditionColor").value, "97,97,97")
        interiorCaptureType =
            tryParsString(snapshot.child("interiorCaptureType").value, "2d")
        isExConditionDisable =
            tryParsBool(snapshot.child("isExConditionDisable").value, false)
        exConditionType =
            tryParsString(snapshot.child("exConditionType").value, "2d")
        isInConditionDisable =
            tryParsBool(snapshot.child("isInConditionDisable").value, false)

        isFeatureDisable = tryParsBool(snapshot.child("isFeatureDisable").value, false)
        isPromotionalImagesDisable =
            tryParsBool(snapshot.child("isPromotionalImagesDisable").value, false)
        // Cleared in place so keys from a previous fill do not remain.
        featureReportSetting.clear()
        snapshot.child("featureReportSetting").children.forEach {
            val key = tryParsString(it.key)
            val value = tryParsBool(it.value, false)
            featureReportSetting[key] = value
        }

        isExPhotosDisable = tryParsBool(snapshot.child("isExPhotosDisable").value, false)
        isPanoramaPhotosDisable =
            tryParsBool(snapshot.child("isPanoramaPhotosDisable").value, false)
        isInPhotosDisable = tryParsBool(snapshot.child("isInPhotosDisable").value, false)
        // The three photo lists are filled the same way: cleared, rebuilt from valid HSPacks only,
        // and sorted further down.
        exPhotosSetting.clear()
        snapshot.child("exPhotosSetting").children.forEach {
            val itemVal = HSPack()
            itemVal.fillFromDataSnapshot(it)
            if (itemVal.isValid()) {
                exPhotosSetting.add(itemVal)
            }
        }
        panoramaPhotosSetting.clear()
        snapshot.child("panoramaPhotosSetting").children.forEach {
            val itemVal = HSPack()
            itemVal.fillFromDataSnapshot(it)
            if (itemVal.isValid()) {
                panoramaPhotosSetting.add(itemVal)
            }
        }
        inPhotosSetting.clear()
        snapshot.child("inPhotosSetting").children.forEach {
            val itemVal = HSPack()
            itemVal.fillFromDataSnapshot(it)
            if (itemVal.isValid()) {
                inPhotosSetting.add(itemVal)
            }
        }

        vtEdgeType =
            tryParsString(
                snapshot.child("vtEdgeType").value,
                VT_EDGE_TYPE_NONE
            )!!
        isVinCorrectionDisabled =
            tryParsBool(snapshot.child("isVinCorrectionDisabled").value, false)
        isAdvanceVinDecipherEnabled =
            tryParsBool(snapshot.child("isAdvanceVinDecipherEnabled").value, false)
        isLowLight =
            tryParsBool(snapshot.child("isLowLight").value, false)
        isColorCorrectionDisabled =
            tryParsBool(snapshot.child("isColorCorrectionDisabled").value, false)
        isRemoveGlassDisabled =
            tryParsBool(snapshot.child("isRemoveGlassDisabled").value, true)
        isSettingsTFAEnabled = tryParsBool(snapshot.child("isSettingsTFAEnabled").value, false)
        isMultiImageSkipEnable =
            tryParsBool(snapshot.child("isMultiImageSkipEnable").value, false)
        isRenleDorEnabled = tryParsBool(snapshot.child("isRenleDorEnabled").value, false)
        isNonInvCaptureDisabled =
            tryParsBool(snapshot.child("isNonInvCaptureDisabled").value, false)
        isMobileAppDelDisabled =
            tryParsBool(snapshot.child("isMobileAppDelDisabled").value, false)
        captureLanguage = LanguagePack()
        captureLanguage.fillFromDataSnapshot(snapshot.child("captureLanguage"))
        capturePermissionState =
            tryParsString(snapshot.child("capturePermissionState").value, "private")
        defaultFixedAspectRatio = tryParsDouble(snapshot.child("defaultFixedAspectRatio").value, 1.5)
        // For example, with isRightHandDrive true and no stored key, this gives 20; with a stored
        // 12, it gives 12.
        defaultThumbNumber =
            tryParsInt(
                snapshot.child("defaultThumbNumber").value,
                if (isRightHandDrive) 20 else 16
            )

        bgOverallExPhotosType = tryParsString(
            snapshot.child("bgOverallExPhotosType").value,
            OE_BG_TYPE_IMAGE
        )
        isOverallExPhotosDisable =
            tryParsBool(snapshot.child("isOverallExPhotosDisable").value, false)
        overallExPhotosType =
            tryParsString(snapshot.child("overallExPhotosType").value, "low")

        overallExPhotosSettings.clear()
        snapshot.child("overallExPhotosSettings").children.forEach {
            val itemVal = OEPack()
            itemVal.fillFromDataSnapshot(it)
            if (itemVal.isValid()) {
                overallExPhotosSettings.add(itemVal)
            }
        }
        // no stored angles: fall back to eight views, 45 degrees apart
        if (overallExPhotosSettings.isEmpty()) {
            // Ids run from angle_0 to angle_315. For example, i = 3 gives "angle_135" with order
            // and displayOrder 3.
            for (i in 0..7) {
                val angleVal = OEPack()
                angleVal.id = "angle_" + i * 45
                angleVal.isDisable = false
                angleVal.order = i
                angleVal.displayOrder = i
                overallExPhotosSettings.add(angleVal)
            }
        }

        // The lists are sorted after filling and after the angle fallback, so generated angles are
        // sorted too.
        if (exPhotosSetting.size > 1) {
            exPhotosSetting.sortBy { it.order }
        }
        if (inPhotosSetting.size > 1) {
            inPhotosSetting.sortBy { it.order }
        }
        if (panoramaPhotosSetting.size > 1) {
            panoramaPhotosSetting.sortBy { it.order }
        }
        if (overallExPhotosSettings.size > 1) {
            overallExPhotosSettings.sortBy { it.order }
        }

        isTopBannerEnable = tryParsBool(snapshot.child("isTopBannerEnable").value, false)
        topBannerFilename =
            tryParsString(snapshot.child("topBannerFilename").value)
        isBottomBannerEnable =
            tryParsBool(snapshot.child("isBottomBannerEnable").value, false)
        bottomBannerFilename =
            tryParsString(snapshot.child("bottomBannerFilename").value)

        floorTransparencyDegree =
            tryParsInt(snapshot.child("floorTransparencyDegree").value, 2)
        edgeTransparencyDegree =
            tryParsInt(snapshot.child("edgeTransparencyDegree").value, 2)

        bottomBannerTransparencyDegree =
            tryParsInt(snapshot.child("bottomBannerTransparencyDegree").value, 0)

        topBannerTransparencyDegree =
            tryParsInt(snapshot.child("topBannerTransparencyDegree").value, 0)

        // the V2 key wins when present, otherwise the legacy key is used
        backgroundRequestType =
            tryParsString(snapshot.child("backgroundRequestTypeV2").value, "").takeIf {
                it.isNotEmpty()
            } ?: tryParsString(
                snapshot.child("backgroundRequestType").value,
                "askEveryTime"
            )

        // Entries are keyed by their snapshot key, which is the key getUnit looks up.
        defaultUnits.clear()
        snapshot.child("defaultUnits").children.forEach {
            val itemVal = UnitPack()
            itemVal.fillFromDataSnapshot(it)
            defaultUnits[tryParsString(it.key)] = itemVal
        }

        isUndercarriageEnable =
            tryParsBool(snapshot.child("isUndercarriageEnable").value, false)
        isWalkaroundVideoEnable =
            tryParsBool(snapshot.child("isWalkaroundVideoEnable").value, false)

        // The map is cleared first, so keys from an earlier fill do not stay. Entries sharing an
        // id overwrite each other, and the last one read wins.
        availableVerticals.clear()
        snapshot.child("availableVerticals").children.forEach {
            val itemVal = VerticalInfo()
            itemVal.id =
                tryParsString(it.child("id").value)
            itemVal.enabled =
                tryParsBool(it.child("enabled").value, true)
            itemVal.order =
                tryParsInt(it.child("order").value)
            itemVal.title =
                tryParsString(it.child("title").value)
            availableVerticals[itemVal.id] =
                itemVal
        }

        verticalType = tryParsString(snapshot.child("verticalType").value)

        // A slash path reads the nested child in one call.
        dealerInfo.dealershipName =
            tryParsString(snapshot.child("dealerInfo/dealershipName").value)

        // Stored steps are shifted by 3. For example, a stored order of 2 becomes 5.
        captureStepSetting.clear()
        snapshot.child("captureStepSetting").children.forEach {
            val itemVal = CaptureStep()
            itemVal.id = tryParsString(it.child("id").value)
            itemVal.order =
                tryParsInt(it.child("order").value) + 3
            captureStepSetting.add(itemVal)
        }

        // every workflow state gets a step: stored ones are completed, missing ones are added
        for (stepType in WorkFlowState.values()) {
            // firstOrNull means that when stored steps repeat a dbId, only the first one gets
            // localId and title.
            val matchedVal = captureStepSetting.firstOrNull {
                it.id == stepType.dbId
            }

            if (matchedVal != null) {
                matchedVal.localId = stepType.ordinal
                matchedVal.title = stepType.usTitle
            } else {
                // A step missing from the snapshot takes order = ordinal without the +3 shift.
                // Ordinal 1 gives order 1, which sorts before a stored step whose order was 0 (now
                // 3).
                val topStepVal = CaptureStep()
                topStepVal.id = stepType.dbId
                topStepVal.order = stepType.ordinal
                topStepVal.localId = stepType.ordinal
                topStepVal.title = stepType.usTitle
                captureStepSetting.add(topStepVal)
            }
        }

        // The sort merges stored and generated steps into one sequence by order.
        if (captureStepSetting.size > 1) {
            captureStepSetting.sortBy { it.order }
        }
    }

    @Exclude
    fun getUnit(id: String): UnitPack? {
        return defaultUnits[id]
    }

    @Exclude
    override fun equals(other: Any?): Boolean {
        return other is UserSettingPack && id == other.id
    }

    @Exclude
    fun isCustomVTBg(): Boolean {
        return vtBackgroundFullPath?.contains(id!!) == true
    }

    // The same check and setter in the forms some callers use.
    @get:Exclude @get:JvmName("kIsCustomVTBg")
    val isCustomVTBg: Boolean get() = isCustomVTBg()
    /**
     * The property exConditionType already produces a JVM setter named setExConditionType, so this
     * function needs the other JVM name to avoid a signature clash.
     */
    @JvmName("kSetExConditionType") fun setExConditionType(value: String) { exConditionType = value }

    @Exclude
    fun isVerticalAvailable(vertical: String) =
        availableVerticals.isEmpty()
                || availableVerticals.containsKey(vertical)
                || vertical.startsWith("car")

    @Exclude
    fun getCustomGuidanceImages(): ArrayList<String> {
        val customImages = arrayListOf<String>()
        exPhotosSetting.filter { it.guidanceImageFullPath.isNotEmpty() }.forEach {
            customImages.add(it.guidanceImageFullPath)
        }
        inPhotosSetting.filter { it.guidanceImageFullPath.isNotEmpty() }.forEach {
            customImages.add(it.guidanceImageFullPath)
        }
        return customImages
    }


    @Exclude
    fun update(defaultUserSettingPack: UserSettingPack): Boolean {
        var isUpdated = false
        defaultUserSettingPack.featureReportSetting.forEach { entry ->
            if (featureReportSetting[entry.key] == null) {
                featureReportSetting[entry.key] = entry.value
                isUpdated = true
            }
        }

        defaultUserSettingPack.exPhotosSetting.forEach {
            if (exPhotosSetting.indexOf(it) < 0) {
                exPhotosSetting.add(it)
                isUpdated = true
            }
        }

        defaultUserSettingPack.panoramaPhotosSetting.forEach {
            if (panoramaPhotosSetting.indexOf(it) < 0) {
                panoramaPhotosSetting.add(it)
                isUpdated = true
            }
        }

        defaultUserSettingPack.inPhotosSetting.forEach {
            if (inPhotosSetting.indexOf(it) < 0) {
                inPhotosSetting.add(it)
                isUpdated = true
            }
        }

        defaultUserSettingPack.overallExPhotosSettings.forEach {
            if (overallExPhotosSettings.indexOf(it) < 0) {
                overallExPhotosSettings.add(it)
                isUpdated = true
            }
        }

        return isUpdated
    }
}
