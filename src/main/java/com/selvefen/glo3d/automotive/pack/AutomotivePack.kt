/*
 * Holds the working state of one automotive capture: VIN data, capture settings, condition and
 * feature reports, and per-frame bookkeeping for a spin. Workflow progress is kept as
 * `WorkFlowState` ordinals, both in `step` and in the `steps` list that the `hasStep` overloads
 * check. Car specs double as the store for the stock number, which `addStockNumber` writes and
 * `stockNumber` reads back. Two helpers turn the frame maps into output: one writes each frame's
 * pitch as a JSON object string, the other picks a thumbnail frame from the captured frames.
 */
package com.selvefen.glo3d.automotive.pack

import com.selvefen.glo3d.automotive.capture.sensor.Angle
import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.datapack.FlatHotspotPack
import com.selvefen.glo3d.datapack.GalleryPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelCustomFieldPack
import com.selvefen.glo3d.datapack.ModelDecodedVINPack
import com.selvefen.glo3d.datapack.RequestPacks
import com.selvefen.glo3d.datapack.UserSettingPack
import com.renledor.data.Document
import kotlin.math.floor
import kotlin.math.min

class AutomotivePack {
    var capturedGalleries = ArrayList<String>()
    var capturedFeatures = ArrayList<String>()
    var steps = ArrayList<Int>()
    var hasSpin: Boolean = true
    var isRightHandDrive: Boolean = true
    var verticalType = ""
    var verticalSubcat = ""
    var captureType: String = ""
    var isVinCorrectionDisabled: Boolean = true
    var isAdvanceVinDecipherEnabled: Boolean = false
    var defaultConditionColor: String = ""
    var defaultConditionIcon: String = ""
    var defaultHotspotColor: String = ""
    var defaultHotspotIcon: String = ""
    val carSpecs:ArrayList<ModelCustomFieldPack> = ArrayList()
    var decipheredVINFeatures = ArrayList<String>()
    var walkaroundVideo = RequestPacks.WalkaroundVideoRequest()
    /**
     * Number of frame to show as thumbnail or preview
     * */
    var defaultThumbNumber = 16
    var decodedVINPack: ModelDecodedVINPack? = null
    /**
     * Starts at the `Vin` state's ordinal, so this holds an `Int` ordinal like the entries in
     * `steps`.
     */
    var step: Int = WorkFlowState.Vin.ordinal
    var startTs: Long = 0
    var hasOverallEx = false
    var exConditionType = ""
    var currentHSId = ""
    var capturedLens: String? = null
    var isNewCar = false
    var carKindPack: CarKindPack? = null
    var vinNumber: String? = null
    var vinNumberImagePath: String = ""  //local path of the image
    var vinNumberType: String = AUTOMOTIVE_VIN_MANUAL
    var name: String? = null
    var desc: String? = null
    var listingUrl: String? = null
    var frameRate: Int = 0
    var captureFrameName: String? = null
    var resultFrameName: String? = null
    var rotation = 0
    var timeOfAngle: TimeOfAngle? = null
    var featureReportHotspots = ArrayList<FeaturePack>()
    var defaultLatitude = 0f
    var defaultLongitude = 0f
    var conditionReportNoMapping = ArrayList<GalleryPack>()
    var conditionReportHotspots = ArrayList<FlatHotspotPack>()
    var spinConditionReportHotspots = ArrayList<HotspotPack>()
    var interior2DFilename: String? = null
    var mirrorUndercarriageFilename: String? = null
    /**
     * Keyed by frame index; `getRotationAdjustJson` reads only the pitch of each position.
     */
    var frameAngles = HashMap<Int, DevicePosition>()
    /**
     * Frame index to captured flag; only entries set to true count as captured when picking the
     * thumbnail.
     */
    var capturedFrames = HashMap<Int, Boolean>()
    var status: String = "active"
    var overallExPhotos: ArrayList<OEPack> = ArrayList()
    var documents:ArrayList<Document> = ArrayList()
    var fileAttachments: ArrayList<String> = ArrayList()
    var aspectRatio: Double = 1.5
    var recaptureModelId: String? = null
    var recaptureModelOwnerId: String? = null
    var isRecapture = false
    var capture360SpinSkipped = true

    /**
     * Takes the first spec whose id is `CF_STOCK_NUMBER` and returns an empty string when there is
     * no such spec or its value is null.
     */
    val stockNumber: String
        get() {
            return carSpecs.find {
                it.id == CF_STOCK_NUMBER
            }.let {
                it?.defaultValue.orEmpty()
            }
        }

    // Replaces all car specs with a single stock number field
    fun addStockNumber(value: String) {
        carSpecs.clear()
        val temp = ModelCustomFieldPack()
        temp.id = CF_STOCK_NUMBER
        temp.defaultValue = value
        carSpecs.add(temp)
    }

    /**
     * `steps` holds ordinals, so this overload expects an ordinal and the next one converts the
     * enum first.
     */
    fun hasStep(step: Int) = steps.contains(step)

    fun hasStep(step: WorkFlowState) = steps.contains(step.ordinal)

    /**
     * Returns null for turntable capture. Otherwise it builds a JSON object text mapping each
     * frame key to its rounded pitch. Key order follows `HashMap` iteration.
     */
    fun getRotationAdjustJson(): String? {

        if (captureType == UserSettingPack.CAPTURE_TYPE_TURNTABLE) {
            return null
        }

        val defaultPosition = DevicePosition(Angle(0f), Angle(0f), Angle(0f), 0L)
        var result = ""
        frameAngles.forEach {
            result += "\"${it.key}\": ${it.value.pitch.round()},"
        }
        // Drops the trailing comma and adds braces; with no frame angles the result stays an empty
        // string rather than "{}".
        if (result.length > 1) result = "{ ${result.substring(0, result.length - 1)} }"
        return result
    }

        /**
         * `vinNumberType` uses these strings and defaults to manual.
         */
        companion object {
            val AUTOMOTIVE_VIN_NUMBER = "number"
            val AUTOMOTIVE_VIN_BARCODE = "barcode"
            val AUTOMOTIVE_VIN_MANUAL = "manual"
            const val CF_STOCK_NUMBER = "stock_number"
        }


    fun getThumbFrameNumber(): Int { // thumbnail frame, mirrored for right-hand drive outside turntable capture
        if (hasSpin) {
            // Maps the position onto a 24-step circle; for right-hand drive the default 16 becomes
            // (16 + 12) % 24 = 4.
            val thumbNumber =
                if (captureType != UserSettingPack.CAPTURE_TYPE_TURNTABLE && isRightHandDrive) (defaultThumbNumber + 12) % 24 else defaultThumbNumber

            // Scales the 24-step position to this capture's frame count, e.g. 16 at frameRate 72
            // gives floor(16*72/24) = 48. It is capped at frameRate - 1, and `coerceAtLeast(0)`
            // turns the -1 from frameRate 0 into 0.
            var frame = min(
                floor((thumbNumber.toDouble() * frameRate) / 24.toDouble()).toInt(),
                frameRate - 1
            ).coerceAtLeast(0)
            // fall back to the lowest captured frame when the preferred one was not captured
            if (capturedFrames.isNotEmpty()) {
                // If no frame is flagged true, the computed frame is kept.
                if (!capturedFrames.filter { it.value }.containsKey(frame)) {
                    frame = capturedFrames.filter { it.value }.minOfOrNull { it.key } ?: frame
                }
            }
            return frame
        } else {
            // Without a spin, frame 0 is always the thumbnail.
            return 0
        }

    }

}
