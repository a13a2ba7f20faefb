/*
 * Converts between aspect-ratio values, their "w:h" titles and fixed background sizes, and derives
 * output, on-screen and sensor crop sizes for a chosen ratio. A ratio is always width divided by
 * height as a Double. The when expressions on a raw ratio match the AR_VALUE constants exactly, so
 * a computed 4 / 3.0 does not equal 1.333 and takes the else branch; only getAspectRatioText
 * rounds first.
 */
package com.selvefen.glo3d.photography.cam

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.util.Size

import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.photography.PhotoCamParams
import com.selvefen.glo3d.utils.PrefManager

import kotlin.math.abs
import kotlin.math.roundToInt

const val AR_TITLE_43 = "4:3"
const val AR_TITLE_32 = "3:2"
const val AR_TITLE_169 = "16:9"

const val AR_VALUE_43 = 1.333
const val AR_VALUE_32 = 1.5
const val AR_VALUE_169 = 1.778

/**
 * Aspect Ratio Title Value Map
 */
val aspectRatioTitleMap = mapOf(AR_TITLE_43 to AR_VALUE_43, AR_TITLE_32 to AR_VALUE_32, AR_TITLE_169 to AR_VALUE_169)

fun isAspectRatioSame(ar1: Double, ar2: Double): Boolean { return abs(ar1 - ar2) < 0.01 }
/**
 * Rounding to two decimals lets near values share a title: 1.333 and 1.3333 both become 1.33 and
 * give "4:3", and 1.778 becomes 1.78 and gives "16:9".
 */
fun getAspectRatioText(ar: Double) = when ((ar * 100).roundToInt() / 100.0) {
    1.5 -> "3:2"
    1.33 -> "4:3"
    1.78 -> "16:9"
    else -> "invalid"
}
/**
 * Every value other than the exact 4:3 and 16:9 constants, including 1.5, gets the 3:2 size 3840 x
 * 2560.
 */
fun getBgSize(ar: Double) = when (ar) {
    AR_VALUE_43 -> Size(3840, 2880)
    AR_VALUE_169 -> Size(3840, 2160)
    else -> Size(3840, 2560)
}

fun getBgSizeText(ar: Double) = when (ar) {
    AR_VALUE_43 -> "3,840 * 2,880 pixel"
    AR_VALUE_169 -> "3,840 * 2,160 pixel"
    else -> "3,840 * 2,560 pixel"
}

/**
 * The width is kept unless width / ratio would exceed the height; for example, 1920 x 1080 at
 * 1.333 gives 1440 > 1080, so the result is 1080 x 810, built from the height alone.
 */
fun calcOutputSize(size: Size, outputAspectRatio: Double): Size {
    return if ((size.width / outputAspectRatio).toInt() > size.height) {
        Size(size.height, (size.height / outputAspectRatio).toInt())
    } else {
        Size(size.width, (size.width / outputAspectRatio).toInt())
    }
}

fun calcActualViewSize(previewSize: Size, deviceSize: Size, outputAspectRatio: Double): Size {
    val outputSize = calcOutputSize(previewSize, outputAspectRatio)

    // The device height is scaled up by how much taller the preview is than the output; for
    // example, a preview height of 1080 over an output height of 810 scales it by about 1.33.
    val height = (deviceSize.height * (previewSize.height.toDouble() / outputSize.height)).toInt()

    // Fits the preview's own proportions at that height; if that is wider than the device, the
    // width is pinned to the device width and the height comes from the output ratio.
    return if (deviceSize.width < previewSize.width * height / previewSize.height) {
        Size(deviceSize.width, (deviceSize.width / outputAspectRatio).toInt())
    } else {
        Size(previewSize.width * height / previewSize.height, height)
    }
}

fun calcCropRegion(cp: PhotoCamParams, outputAspectRatio: Double): Rect {
    // The crop starts at the top-left, spans the full active width and is cut to width / ratio;
    // for example, right = 4000 at 1.5 gives 4000 x 2666. The !! throws if the characteristics or
    // the key are null.
    val activeSize = cp.characteristics?.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
    val cropHeight = (activeSize.right / outputAspectRatio).toInt()
    return Rect(0, 0, activeSize.right, cropHeight)
}

/**
 * Only 16:9, 4:3 and 1.0 are matched; any other value, including AR_VALUE_32 and the -1 that
 * getModelAspectRatio returns for a free crop, yields 3:2.
 */
fun getAspectRatioForCrop(aspectRatio: Double): com.selvefen.glo3d.cropper.CropEntity.AspectRatio = when (aspectRatio) {
    AR_VALUE_169 -> com.selvefen.glo3d.cropper.CropEntity.AspectRatio(16, 9)
    AR_VALUE_43 -> com.selvefen.glo3d.cropper.CropEntity.AspectRatio(4, 3)
    1.0 -> com.selvefen.glo3d.cropper.CropEntity.AspectRatio(1, 1)
    else -> com.selvefen.glo3d.cropper.CropEntity.AspectRatio(3, 2)          // 3:2 for else
}

/**
 * The ratio a model's crops keep: the fixed ratio it was captured with, else the account's default
 * for automotive models, else -1 (free crop).
 */
fun getModelAspectRatio(context: Context, modelPack: ModelPack): Double = when {
    modelPack.fixedAspectRatio > 0 -> modelPack.fixedAspectRatio
    modelPack.isAutomotive -> PrefManager(context).generalUserSettings.defaultFixedAspectRatio
    else -> -1.0
}
