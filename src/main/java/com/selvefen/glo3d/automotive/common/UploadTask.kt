/*
 * Turns a finished automotive capture into a new model record and hands it to the upload service,
 * using an AsyncTask so that the file and database work runs off the main thread. onPreExecute
 * shows a waiting dialog. doInBackground then builds the model, gives every non-empty panorama,
 * interior and exterior image a fresh id and a timestamp file name, and sorts each one into the
 * model's hotspots or its gallery contents. After that it saves the model, renames the capture
 * video after the model id and reads the video size, then passes the upload DTO to
 * onProgressUpdate on the main thread, which starts UploadManager. onPostExecute closes the dialog
 * and finishes the activity.
 */
package com.selvefen.glo3d.automotive.common

import android.net.Uri
import android.os.AsyncTask

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.DataLogger
import com.selvefen.glo3d.automotive.AutomotivePack
import com.selvefen.glo3d.datapack.GalleryPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dto.UploadModelDTO
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.service.UploadManager
import com.selvefen.glo3d.service.UploadModelJobService1
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.yalantis.ucrop.model.CropParams

import java.io.File

import wseemann.media.FFmpegMediaMetadataRetriever

class UploadTask(
    val context: AppCompatActivity,
    val automotivePack: AutomotivePack,
    val bgAction: String,
    val isImageBackgroundRequested: Boolean
) : AsyncTask<Void, UploadModelDTO, Void>() {

    private val mSaveMgr: SaveManager = SaveManager(context)
    private val mPrefMgr: PrefManager = PrefManager(context)
    /**
     * Assigned in onPreExecute, which AsyncTask runs before doInBackground and onPostExecute, so
     * the later dismiss always has a dialog to close.
     */
    private lateinit var waitingDlg: MaterialDialog

    override fun onPreExecute() {
        waitingDlg = DialogHelper.showWaitingDialog(context, "Preparing", "Please wait...")
    }

    override fun doInBackground(vararg voids: Void?): Void? {
        val automotivePack = this.automotivePack
        // frameRate is used as the frame count, so a value of 60 gives frames 0 to 59.
        val numFrames = automotivePack.frameRate

        val newDlgInfo = ModelPack().apply {
            this.pin = automotivePack.vinNumber
            this.frameRate = numFrames
            this.isReversed = true
            this.firstFrame = 0
            this.lastFrame = numFrames - 1
            this.degree = 360
            this.type = "automotive"
        }

        val pack = UploadModelJobService1.genOriginalModel(
                context, DbInteractor.getInstance().newModelId, newDlgInfo, "automotive")
        // The thumbnail is taken 40 frames before the end; with 60 frames that is frame 20.
        pack.thumbFrameNumber = numFrames - 40

        // The list is rebuilt from scratch in this order: the default panorama, then the other
        // panoramas, then interiors, then exteriors.
        automotivePack.hotspots = ArrayList()

        // Only the first panorama at location "default" is used, and a null filename passes the
        // filter just as a non-empty one does; interior items below are parented to it only when
        // it exists.
        var defaultPanoramaPack = automotivePack.carKindPack!!.panoramas.firstOrNull {
            "default" == it.location && (it.filename == null || it.filename!!.isNotEmpty())
        }

        if (defaultPanoramaPack != null) {
            // The id is assigned here, before the loops below, because interior hotspots copy it
            // as their parentId.
            defaultPanoramaPack.id = DbInteractor.getInstance().getNewHotspotId(pack.ownerId, pack.id)

            // File names come from the current millisecond; the 10 ms sleep after each item keeps
            // consecutive items from getting the same timestamp name.
            val filename = System.currentTimeMillis().toString()
            val destFile = mSaveMgr.getFile(filename, ".jpg")
            val srcFile = mSaveMgr.getFile(defaultPanoramaPack.filename, ".jpg")
            File(srcFile).renameTo(File(destFile))
            defaultPanoramaPack.filename = "$filename.jpg"
            defaultPanoramaPack.parentId = "default"
            defaultPanoramaPack.contentType = "sphere"
            pack.hotspots.add(defaultPanoramaPack)
            automotivePack.hotspots.add(defaultPanoramaPack)

            try {
                Thread.sleep(10)
            } catch (e: Exception) { }
        }

        // Takes every remaining panorama with a null or non-empty filename, skipping the default
        // one handled above.
        automotivePack.carKindPack!!.panoramas.filter {
            (it.filename == null || it.filename!!.isNotEmpty()) && "default" != it.location
        }.forEach {
            it.id = DbInteractor.getInstance().getNewHotspotId(pack.ownerId, pack.id)

            val filename = System.currentTimeMillis().toString()
            val destFile = mSaveMgr.getFile(filename, ".jpg")
            val srcFile = mSaveMgr.getFile(it.filename, ".jpg")
            File(srcFile).renameTo(File(destFile))
            it.filename = "$filename.jpg"
            // If there is no default panorama, or the item's type is "gallery", the item goes to
            // gallery contents instead of hotspots.
            if (defaultPanoramaPack != null && !"gallery".equals(it.type)) {
                if ("interior".equals(it.location)) {
                    it.parentId = defaultPanoramaPack.id
                    // Re-bases the position from the capture's default view to the default
                    // panorama's, e.g. latitude 30 with capture default 10 and panorama default 5
                    // becomes 25.
                    it.latitude = it.latitude - automotivePack.defaultLatitude + defaultPanoramaPack.defaultLatitude
                    it.longitude = it.longitude - automotivePack.defaultLongitude + defaultPanoramaPack.defaultLongitude
                    it.contentType = "sphere"
                    pack.hotspots.add(it)
                } else if ("exterior".equals(it.location)) {
                    // Exterior panoramas attach to the "360Image" spin; a panorama at any other
                    // location becomes neither a hotspot nor a gallery item, but it is still
                    // recorded on automotivePack below.
                    it.parentId = "360Image"
                    pack.hotspots.add(it)
                }
            } else {
                val galleryPack = GalleryPack().apply {
                    this.id = it.id
                    this.textContent = it.textContent
                    this.contentType = it.contentType
                    this.filename = it.filename
                    this.isHidden = it.isHidden
                }
                pack.galleryContents.add(galleryPack)
            }
            // Every processed item is added here, whichever branch it took.
            automotivePack.hotspots.add(it)

            try {
                Thread.sleep(10)
            } catch (e: Exception) { }
        }

        // Interiors follow the panorama rule, except that every non-gallery interior becomes a
        // hotspot and its contentType is kept as it is.
        automotivePack.carKindPack!!.interiors.filter {
            it.filename == null || it.filename!!.isNotEmpty()
        }.forEach {
            it.id = DbInteractor.getInstance().getNewHotspotId(pack.ownerId, pack.id)

            val filename = System.currentTimeMillis().toString()
            val destFile = mSaveMgr.getFile(filename, ".jpg")
            val srcFile = mSaveMgr.getFile(it.filename, ".jpg")
            File(srcFile).renameTo(File(destFile))
            it.filename = "$filename.jpg"
            if (defaultPanoramaPack != null && !"gallery".equals(it.type)) {
                it.parentId = defaultPanoramaPack.id
                it.latitude = it.latitude - automotivePack.defaultLatitude + defaultPanoramaPack.defaultLatitude
                it.longitude = it.longitude - automotivePack.defaultLongitude + defaultPanoramaPack.defaultLongitude
                pack.hotspots.add(it)
            } else {
                val galleryPack = GalleryPack().apply {
                    this.id = it.id
                    this.textContent = it.textContent
                    this.contentType = it.contentType
                    this.filename = it.filename
                    this.isHidden = it.isHidden
                }
                pack.galleryContents.add(galleryPack)
            }
            automotivePack.hotspots.add(it)

            try {
                Thread.sleep(10)
            } catch (e: Exception) { }
        }

        // Exteriors do not depend on the default panorama; only their type decides between gallery
        // and a "360Image" hotspot.
        automotivePack.carKindPack!!.exteriors.filter {
            it.filename == null || it.filename!!.isNotEmpty()
        }.forEach {
            it.id = DbInteractor.getInstance().getNewHotspotId(pack.ownerId, pack.id)

            val filename = System.currentTimeMillis().toString()
            val destFile = mSaveMgr.getFile(filename, ".jpg")
            val srcFile = mSaveMgr.getFile(it.filename, ".jpg")
            File(srcFile).renameTo(File(destFile))
            it.filename = "$filename.jpg"
            if ("gallery".equals(it.type)) {
                val galleryPack = GalleryPack().apply {
                    this.id = it.id
                    this.textContent = it.textContent
                    this.contentType = it.contentType
                    this.filename = it.filename
                    this.isHidden = it.isHidden
                }
                pack.galleryContents.add(galleryPack)
            } else {
                it.parentId = "360Image"
                pack.hotspots.add(it)
            }
            automotivePack.hotspots.add(it)

            try {
                Thread.sleep(10)
            } catch (e: Exception) { }
        }

        // Overwrites colour and icon on every hotspot with the defaults from preferences.
        pack.hotspots.forEach {
            it.color = mPrefMgr.hotspotDefaultColor
            it.icon = mPrefMgr.hotspotDefaultIcon
        }

        // At 60 fps, spin hotspots keep only the even frames, e.g. keys {0,1,2,3,4} become {0,1,2}
        // built from 0, 2 and 4.
        if (mPrefMgr.automotiveFrameRate == 60) {
            // Keep only the even frame indices and re-index them at half
            pack.hotspots.filter {
                it.parentId == "360Image"
            }.forEach {
                // The map is copied and then cleared, which gives an empty map of the same kind to
                // fill.
                val alternateFrameMap = HashMap(it.localFrames)
                alternateFrameMap.clear()
                for ((id, value) in it.localFrames) {
                    if (id % 2 == 0) {
                        alternateFrameMap[id / 2] = value
                    }
                }
                it.localFrames.clear()
                it.localFrames.putAll(alternateFrameMap)
            }
        }

        // The log and save calls come before the upload-related fields below are set.
        DataLogger().capturedModel(context, pack.type)
        DbInteractor.getInstance().saveNewModelWithHS(pack)

        pack.isBGRemoveRequested = ""
        pack.bgActions = bgAction
        pack.isImageBackgroundRequested = isImageBackgroundRequested
        pack.editVersion = 0

        // Replaces every case-sensitive "tmp_automotive" in the video path with the new model id.
        val renamedPath = automotivePack.videoFilename!!.replace(
                "tmp_automotive", pack.id, false)
        File(automotivePack.videoFilename).renameTo(File(renamedPath))

        val cropParamsDummy = CropParams.getDummy(renamedPath, pack.id)
        // The last constructor argument is true, and the two flags set after it mark the DTO as a
        // new automotive upload that did not come from a video source.
        val dto = UploadModelDTO(pack, cropParamsDummy, 0, 0,true)
        dto.isFromVideoSource = false
        dto.isFromNewAutomotive = true

        // The size is passed as a pixel count, e.g. 1920 by 1080 gives 2073600.
        val uri = Uri.parse(dto.src)
        val retriever = FFmpegMediaMetadataRetriever()
        retriever.setDataSource(context, uri)
        val width = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val height = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        retriever.release()
        dto.reInitAutomotiveSize(context, width.toInt() * height.toInt())

        // publishProgress delivers the DTO to onProgressUpdate on the main thread, where the
        // upload is started.
        publishProgress(dto)
        try {
            Thread.sleep(1000)
        } catch (e: Exception) { }

        return null
    }

    /**
     * Only the first published value is used, and a null value is ignored.
     */
    override fun onProgressUpdate(vararg values: UploadModelDTO?) {
        if (values[0] != null) {
            UploadManager.start(context, values[0]!!)
        }
    }

    /**
     * Closes the dialog and ends the activity once doInBackground has returned and the upload has
     * been handed off.
     */
    override fun onPostExecute(result: Void?) {
        DialogHelper.dismissDialog(waitingDlg)
        context.finish()
    }

    companion object {
        /**
         * The entry point, which takes the background-removal settings from bgReqModel and starts
         * the task with AsyncTask's default executor.
         */
        fun uploadAutomotive(context: AppCompatActivity, automotivePack: AutomotivePack, bgReqModel: ModelPack) {
            UploadTask(context, automotivePack, bgReqModel.bgActions, bgReqModel.isImageBackgroundRequested).execute()
        }
    }

}
