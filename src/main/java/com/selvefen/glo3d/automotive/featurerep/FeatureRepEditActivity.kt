/*
 * Edits the feature report of a model that is already saved, passed in as JSON. init decodes the
 * model, hides the controls and loads the features. priInitFeature checks each feature that has a
 * report entry and records its file in files. onPriFinishedReadingData then downloads every
 * recorded file before it calls onFinishedReadingData. updateFeature keeps featureReports in step
 * with the user's edits. back saves the report to the database and uploads, as one zip, the report
 * files that were not among the ones downloaded at start. It finishes only once that upload
 * completes.
 */
package com.selvefen.glo3d.automotive.featurerep

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.automotive.pack.FeaturePack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.DownloadModelListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.ImageProcessing
import com.selvefen.glo3d.utils.JsonUtil

class FeatureRepEditActivity : BaseFeatureRepActivity(), DownloadModelListener {

    private lateinit var mModelPack: ModelPack
    /**
     * The same field holds the download progress dialog and the save wait dialog.
     */
    var mWaitingDlg: MaterialDialog? = null
    /**
     * Filled by priInitFeature, so it lists the files the report had at start. back uses it to
     * pick out files added since.
     */
    val files = arrayListOf<String>()

    override fun onPriFinishedReadingData() {
        // When there is nothing to download, reading ends at once.
        if (files.isNotEmpty()) {
            mWaitingDlg =
                DialogHelper.showProgressDialog(this, getString(R.string.please_wait_dots), "Downloading 1/${files.size}")
            // Counts finished downloads, so the step goes on once all of them are done. With 4
            // files, 2 gives 50 percent.
            var downloaded = 0
            // The download callbacks go to this local listener. The activity's own onProgress and
            // onFinish do nothing.
            val listener = object : DownloadModelListener {
                override fun onProgress(frameRate: Int, frameNumber: Int, progress: Double, result: Boolean) {}
                override fun onFinish(downloadedFileCount: Int) {
                    ++downloaded
                    // Each call counts as one file, whatever downloadedFileCount says.
                    if (downloaded >= files.size) {
                        // The one-second delay runs on the calling thread's looper, so onFinish
                        // has to arrive on a thread that has a looper.
                        Handler(Looper.myLooper()!!).postDelayed({
                            mWaitingDlg?.dismiss()
                            onFinishedReadingData()
                        }, 1000)
                    } else {
                        // Example: after 1 of 4 files, this shows "Downloading 2/4" with progress
                        // 25.
                        mWaitingDlg?.setContent("Downloading ${downloaded + 1}/${files.size}")
                        mWaitingDlg?.setProgress((downloaded.toFloat() / files.size * 100).toInt())
                    }
                }
            }
            files.forEach { filename ->
                StorageRef.getInstance()
                    .downloadAttachmentInternal(false, this, mModelPack, filename, listener)
            }
        } else
            onFinishedReadingData()
    }

    override fun onProgress(frameRate: Int, frameNumber: Int, progress: Double, result: Boolean) {
    }

    override fun onFinish(downloadedFileCount: Int) {
    }

    override fun init() {
        mModelPack = JsonUtil.getPack(intent.getStringExtra("model_pack"), ModelPack::class.java)
        title = "Edit Feature Report"
        // The ll_controls view is hidden on this screen.
        findViewById<View>(R.id.ll_controls).visibility = View.GONE
        loadFeatures(mModelPack.verticalType)
    }

    override fun priInitFeature(pack: FeaturePack) {
        val feature = mModelPack.featureReports?.find { it.id == pack.id }
        // A feature is checked exactly when the model has an entry with its id. A null
        // featureReports leaves everything unchecked.
        pack.isChecked = feature != null
        pack.filename = feature?.filename ?: ""
        pack.contentType = feature?.contentType ?: "plane"
        if(!TextUtils.isEmpty(pack.filename))
            files.add(pack.filename!!)
    }

    override fun updateFeature(pack: FeaturePack) {
        if (!pack.isChecked) {
            // Removal goes by equality with the pack. A null list makes this a no-op.
            mModelPack.featureReports?.remove(pack)
        } else {
            val feature = mModelPack.featureReports?.find { it.id == pack.id }
            if (feature != null) {
                // The fields are copied onto the model's own entry instead of replacing it.
                feature.filename = pack.filename
                feature.isChecked = pack.isChecked
                feature.textContent = pack.textContent
                feature.contentType = pack.contentType
            }
            // Adds the pack only when the model has no entry for it yet.
            if (feature == null) mModelPack.featureReports?.add(pack)
        }
    }

    override fun done() {
        finish()
    }

    override fun back() {
        // The report is saved before any upload and whether or not there are files to upload.
        DbInteractor.getInstance().updateModelFeatureReport(mModelPack)
        // Feature files that were not downloaded at start are zipped and uploaded
        val filesToDeleted = arrayListOf<String>()
        // Example: files = [a.jpg] and the entries hold a.jpg, b.jpg and an empty name. Only b.jpg
        // is kept.
        mModelPack.featureReports
            .filterNot { TextUtils.isEmpty(it.filename) || files.indexOf(it.filename) > -1 }
            .forEach { filesToDeleted.add(it.filename!!) }
        if (filesToDeleted.isEmpty()) {
            finish()
            return
        }

        // The zip is named after the model id and uploaded under that same name.
        val zipFile = "${mModelPack.id}.zip"
        ImageProcessing(this).zipAll(filesToDeleted, zipFile)
        val uri = saveMgr.getFileUriFromInt2(zipFile)
        mWaitingDlg = DialogHelper.showWaitingDialog(this, "Saving", "Please wait...")
        StorageRef.getInstance().getModelFileStorage("${mModelPack.id}.zip")
            .putFile(uri).addOnCompleteListener {
                mWaitingDlg?.dismiss()
                finish()
            }
    }

    override fun aspectRatio(): Double {
        return mModelPack.fixedAspectRatio
    }

    companion object {
        fun start(context: AppCompatActivity, modelPack: ModelPack) {
            // The same subscription check as in FeatureRepActivity.start gates this screen.
            if (!SubscriptionWarningHlp(context).isValidToRegisterFeatureReport(true)) return

            val intent = Intent(context, FeatureRepEditActivity::class.java)
            intent.putExtra("model_pack", JsonUtil.toJson(modelPack))
            context.startActivity(intent)
        }
    }
}
