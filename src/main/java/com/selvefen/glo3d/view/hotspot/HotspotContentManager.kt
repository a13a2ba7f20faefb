/*
 * Opens a hotspot's content according to its content type, either directly or after downloading
 * the attached file. For audio, video and pdf this object passes itself to the download as the
 * listener. onFinish then opens the file with the matching viewer once the download completes,
 * while other types open an activity, a dialog or a URL at once.
 */
package com.selvefen.glo3d.view.hotspot

import android.content.Context
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.activity.attachments.interior.Interior2DActivity
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.firebase.DownloadModelListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.Utility
import com.tortelio.adnv.SphereActivity

class HotspotContentManager(
    val context: Context,
    val modelPack: ModelPack,
    val hotspotPack: HotspotPack
) : DownloadModelListener {

    /**
     * Each recognised type returns after it is handled; any other type falls through to opening
     * urlContent when it is non-empty. Activity launches cast context to AppCompatActivity and use
     * request code 1005.
     */
    fun showContent(isEditMode: Boolean) {
        when (hotspotPack.contentType) {
            "image" -> {
                // An image hotspot whose parentId is "default" opens the 2D interior screen
                // instead of the single-image dialog.
                if (hotspotPack.parentId == "default") {
                    Interior2DActivity.start(context as AppCompatActivity, modelPack, isEditMode, 1005)
                } else {
                    FullScreenImageDialog(modelPack, hotspotPack, context).show()
                }
                return
            }

            "audio" -> {
                StorageRef.getInstance().downloadAttachment(true, context, modelPack, hotspotPack.filename, this)
                return
            }

            "video" -> {
                StorageRef.getInstance().downloadAttachment(true, context, modelPack, hotspotPack.filename, this)
                return
            }

            "sphere" -> {
                SphereActivity.start(context as AppCompatActivity, modelPack, hotspotPack, isEditMode, 1005)
                return
            }

            "pdf" -> {
                StorageRef.getInstance().downloadAttachment(true, context, modelPack, hotspotPack.filename, this)
                return
            }

            "embed" -> {
                Utility.openUrl(context, hotspotPack.urlContent)
                return
            }

            "youtubeVideo" -> {
                // Builds a short YouTube link from the stored id.
                val url = "https://youtu.be/" +hotspotPack.youtubeId
                Utility.openUrl(context, url)
                return
            }
        }

        if (!TextUtils.isEmpty(hotspotPack.urlContent)) {
            Utility.openUrl(context, hotspotPack.urlContent)
        }
    }

    /**
     * Dispatches on the same contentType as showContent; the count of downloaded files is ignored.
     */
    override fun onFinish(downloadedFileCount: Int) {
        when (hotspotPack.contentType) {
            "audio" -> Utility.openAudio(context, hotspotPack.filename)
            "video" -> Utility.openVideo(context, hotspotPack.filename)
            "pdf" -> Utility.openPdf(context, hotspotPack.filename)
        }
    }

    override fun onProgress(frameRate: Int, frameNumber: Int, progress: Double, result: Boolean) {

    }
}
