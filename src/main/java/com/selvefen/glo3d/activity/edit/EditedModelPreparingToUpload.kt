/*
 * Prepares an edited capture for upload on a worker thread while a waiting dialog is shown. Each
 * companion starter makes the dialog's dismissal finish the EditActivity and then runs the task.
 * doInBackground builds an UploadModelDTO and passes it to UploadManager. onPostExecute broadcasts
 * the DTO's id and dismisses the dialog, which closes the activity.
 */
package com.selvefen.glo3d.activity.edit

import android.os.AsyncTask

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.DataLogger
import com.selvefen.glo3d.activity.edit.editutils.EditModelManager
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dto.UploadModelDTO
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.service.UploadManager
import com.selvefen.glo3d.utils.SaveManager
import com.yalantis.ucrop.model.CropParams

class EditedModelPreparingToUpload(val context: EditActivity,
                                   private val isOriginal: Boolean,
                                   val modelPack: ModelPack,
                                   private val editModelMgr: EditModelManager,
                                   private val waitingDlg: MaterialDialog)
    : AsyncTask<Void, Void, UploadModelDTO>() {

    companion object {
        /**
         * The two starters differ only in the isOriginal flag. The listener is set before execute,
         * so the dismissal in onPostExecute finishes the activity.
         */
        fun executeOriginal(context: EditActivity,
                            modelPack: ModelPack,
                            editModelMgr: EditModelManager,
                            waitingDlg: MaterialDialog) {
            waitingDlg.setOnDismissListener {
                context.finish()
            }
            EditedModelPreparingToUpload(context, true, modelPack, editModelMgr, waitingDlg).execute()
        }

        fun executeEdited(context: EditActivity,
                          modelPack: ModelPack,
                          editModelMgr: EditModelManager,
                          waitingDlg: MaterialDialog) {
            waitingDlg.setOnDismissListener {
                context.finish()
            }
            EditedModelPreparingToUpload(context, false, modelPack, editModelMgr, waitingDlg).execute()
        }
    }

    val mSaveMgr = SaveManager(context)

    override fun onPreExecute() {

    }

    override fun doInBackground(vararg voids: Void): UploadModelDTO {
        val ext = editModelMgr.ext()

        mSaveMgr.deleteExportFile(modelPack.fileName)

        // Computed before either branch, so both kinds of DTO carry the same scaled crop params.
        val scale = calcCropResizeScale()
        val cropParams = CropParams.copy(modelPack.largestFileName, "", editModelMgr.mCropParams, scale, ext)

        val obj: UploadModelDTO
        if (isOriginal) {

            // The new-model branch builds its DTO with the activity as context, while the edited
            // branch passes null.
            DataLogger().capturedModel(context, modelPack.type)

            DbInteractor.getInstance().saveNewModel(modelPack)

            modelPack.editVersion++

            obj = UploadModelDTO(context, modelPack, ext, editModelMgr.reformsPack, cropParams)
            UploadManager.start(context, obj)

        } else {

            modelPack.editVersion++

            obj = UploadModelDTO(null, modelPack, ext, editModelMgr.reformsPack, cropParams)
            UploadManager.start(context, obj)

            // Model properties are updated only after the upload has been started.
            DbInteractor.getInstance().updateModelProperties(modelPack, false)

            try {
                // Holds the worker for 1.2 s, which postpones onPostExecute and with it the dialog
                // dismissal and activity finish. An interruption just ends the wait early.
                Thread.sleep(1200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
        return obj
    }

    override fun onPostExecute(uploadModelDTO: UploadModelDTO?) {
        // The broadcast is sent before the dismissal, whose listener finishes the activity.
        UploadManager.sendDelayedBroadcast(context, uploadModelDTO!!.id)
        DialogHelper.dismissDialog(waitingDlg)
    }

    /**
     * Divides the width of frame 0 of the largest stored file by the width of frame 0 of the edit
     * source, e.g. 3000 / 1500 = 2.0. toFloat keeps the division from truncating.
     */
    private fun calcCropResizeScale(): Float {
        var bitmap = mSaveMgr.getBitmapFromInt(modelPack.getLargestFileName(0))

        val W0 = bitmap.width
        // Each bitmap is recycled as soon as its size is read, so only one is held at a time.
        bitmap.recycle()

        bitmap = mSaveMgr.getBitmapFromInt(editModelMgr.sourceEditFilename + "_0" + editModelMgr.ext())

        val W1 = bitmap.width
        val H1 = bitmap.height
        bitmap.recycle()

        return W0.toFloat() / W1
    }
}
