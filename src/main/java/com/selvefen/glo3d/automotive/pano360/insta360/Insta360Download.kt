/*
 * Exports a camera panorama to a temporary JPEG and tells an IInsta360Download listener how it
 * went. In HDR mode, an HDR image is first generated on a background AsyncTask into a shared temp
 * file, and that file becomes the export source. Otherwise the export starts right away. A
 * progress dialog that cannot be cancelled stays up for the whole process. Every outcome dismisses
 * it, and cancel is reported as a failure.
 */
package com.selvefen.glo3d.automotive.pano360.insta360

import android.os.AsyncTask

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.arashivision.sdkmedia.export.ExportImageParamsBuilder
import com.arashivision.sdkmedia.export.ExportUtils
import com.arashivision.sdkmedia.export.IExportCallback
import com.arashivision.sdkmedia.stitch.StitchUtils
import com.arashivision.sdkmedia.work.WorkWrapper
import com.selvefen.glo3d.utils.SaveManager

class Insta360Download(
    private val activity: AppCompatActivity,
    private val isHDR: Boolean,
    private val panoIndex: Int,
    private val urls: Array<String>,
    private val listener: IInsta360Download
): IExportCallback {
    private val saveMgr   = SaveManager(activity)
    /**
     * The panorama index is part of the name, so each index gets its own target file, while
     * hdrPath is shared by all indexes.
     */
    private val filename: String  = saveMgr.getFile("tmp_hs_pn_"+panoIndex, ".jpg")
    private val hdrPath: String   = saveMgr.getFile("tmp_hs_pn_hdr", ".jpg")
    private val mWorkWrapper = WorkWrapper(urls)
    private var builder: ExportImageParamsBuilder = ExportImageParamsBuilder()
        .setExportMode(ExportUtils.ExportMode.PANORAMA)
        .setImageFusion(mWorkWrapper.isPanoramaFile)
        .setTargetPath(filename)
    /**
     * Property initializers run in the order they are declared, so builder already exists here and
     * the HDR output path becomes its export input.
     */
    init{
        if(isHDR) builder.setUrlForExport(hdrPath)
    }
    private val dialog: MaterialDialog = MaterialDialog.Builder(activity)
        .content("HDR Stitching...")
        .progress(true, 100)
        .canceledOnTouchOutside(false)
        .cancelable(false)
        .build()

    inner class StitchTask: AsyncTask<Void,Void,Boolean>(){
        override fun doInBackground(vararg params: Void?): Boolean =
            StitchUtils.generateHDR(mWorkWrapper,hdrPath)

        // The export starts only if generateHDR returned true.
        override fun onPostExecute(res: Boolean){
            if(res) startDownload()
            else { dialog.dismiss(); listener.onPanoramaDownloadFail() }
        }
    }

    /**
     * Call this once to begin the process. The dialog is shown first, and the callbacks below
     * dismiss it.
     */
    fun startProcess(){
        dialog.show()
        if(isHDR){
            dialog.setContent("HDR Stitching...")
            StitchTask().execute()
        }else startDownload()
    }

    private fun startDownload(){
        dialog.setContent("Downloading...")
        ExportUtils.exportImage(mWorkWrapper,builder,this)
    }

    override fun onSuccess() {
        dialog.dismiss()
        listener.onPanoramaDownloadSuccess()
    }

    /**
     * The error code and message are dropped, and the listener only learns that the export failed.
     */
    override fun onFail(errorCode: Int, msg: String?) {
        dialog.dismiss()
        listener.onPanoramaDownloadFail()
    }

    /**
     * A cancelled export is reported to the listener the same way as a failure.
     */
    override fun onCancel() {
        dialog.dismiss()
        listener.onPanoramaDownloadFail()
    }
}
