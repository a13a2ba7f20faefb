/*
 * Turns a finished crop of a captured model into a new saved model and starts its upload. The
 * helper holds an ImageProcessing and a SaveManager, both bound to the activity. getOverlay has
 * the image processor write tmp_preview_crop.jpg and returns a file Uri for it. saveCropped reads
 * the crop result, packs it into CropParams, moves the model's files under a fresh database id,
 * saves the new model, starts the upload and closes the activity with RESULT_OK.
 */
package com.selvefen.glo3d.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.DataLogger
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dto.ReformsDTO
import com.selvefen.glo3d.dto.UploadModelDTO
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.photography.cam.getAspectRatioForCrop
import com.selvefen.glo3d.service.UploadManager
import com.selvefen.glo3d.service.UploadModelJobService1
import com.selvefen.glo3d.utils.ImageProcessing
import com.selvefen.glo3d.utils.SaveManager
import java.io.File

class CropModelHelper(val activity: AppCompatActivity, val modelPack: ModelPack) {

    private val mImgProcessing = ImageProcessing(activity)
    private val mSaveMgr = SaveManager(activity)

    fun getOverlay(): Uri {
        mImgProcessing.overly_(modelPack.id, "tmp_preview_crop", ".jpg", modelPack.frameRate, 90, 0.25f)
        // The name here must match the one passed to overly_ above, since the Uri points at that
        // file under getIntPath().
        return Uri.fromFile(File(mSaveMgr.getIntPath() + File.separator + "tmp_preview_crop.jpg"))
    }

    private val mCreateAndShowCropPreviewThread = Thread(Runnable {
        // create blend preview selector image
        mImgProcessing.overly_(modelPack.id, "tmp_preview_crop", ".jpg", modelPack.frameRate, 90, 0.25f)

        activity.runOnUiThread {
        }
    })

    fun saveCropped(data: Intent) {
        // crop data
        val result = CropImage.getActivityResult(data)
        val cropPoints = result.cropPoints
        val cropRect = result.cropRect
        val rotation = result.rotation
        val wholeImageRect = result.wholeImageRect
        val sampSize = result.sampleSize
        // The ratio comes from the model's stored aspect ratio, not from the crop result.
        val selectedRatio = getAspectRatioForCrop(modelPack.aspectRatio)

        val cropParams = UploadModelDTO.CropParams(cropPoints, cropRect, rotation, wholeImageRect,
                sampSize, selectedRatio.aspectRatioX, selectedRatio.aspectRatioY)

        // create new model
        val newMId = DbInteractor.getInstance().newModelId
        // The files are renamed from the old id to newMId before the new pack is generated and
        // saved.
        mSaveMgr.renameAllRelatedModelFile(modelPack.id, newMId, modelPack.frameRate)
        val newModelPack = UploadModelJobService1.genOriginalModel(activity, newMId, modelPack, modelPack.type)
        DataLogger().capturedModel(activity, newModelPack.type)
        val actions = modelPack.backgroundActions
        newModelPack.backgroundActions = actions
        DbInteractor.getInstance().saveNewModel(newModelPack)

        // save
        val src = newModelPack.getFileName()
        // src and dst both come from the same call on the pack, made before editVersion is
        // incremented.
        val dst = newModelPack.getFileName()
        newModelPack.editVersion++
        val uploadModelDTO = UploadModelDTO(activity, newModelPack, ".jpg", ReformsDTO())
        uploadModelDTO.mCropParams = cropParams
        uploadModelDTO.src = src
        uploadModelDTO.dst = dst
        UploadManager.start(activity, uploadModelDTO)
        // The activity reports RESULT_OK and finishes as soon as UploadManager.start returns.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
