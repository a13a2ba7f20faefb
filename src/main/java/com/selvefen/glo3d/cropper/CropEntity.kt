/*
 * Plain data holders for the cropper: the full set of inputs for cropping and saving one image,
 * and an X:Y aspect ratio pair.
 */
package com.selvefen.glo3d.cropper

import android.graphics.Bitmap
import android.net.Uri

object CropEntity {

    /**
     * Every field is a var, so a caller can change a parameter set in place after building it.
     */
    data class CropImageParam(
        var uri: Uri,
        var cropPoints: FloatArray,
        var degreesRotated: Int,
        var orgWidth: Int,
        var orgHeight: Int,
        var fixAspectRatio: Boolean,
        var aspectRatioX: Int,
        var aspectRatioY: Int,
        var reqWidth: Int,
        var reqHeight: Int,
        var flipHorizontally: Boolean,
        var flipVertically: Boolean,
        var options: CropImageView.RequestSizeOptions,
        var saveUri: Uri,
        var saveCompressFormat: Bitmap.CompressFormat,
        var saveCompressQuality: Int)

    data class AspectRatio
    (
        var aspectRatioX: Int,
        var aspectRatioY: Int
    )
}
