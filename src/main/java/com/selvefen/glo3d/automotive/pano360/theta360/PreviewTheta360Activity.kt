/*
 * Shows one 360-degree panorama from a list of hotspots, downloading its image from a camera over
 * HTTP when no cached copy exists, and hands the user's choice back to the caller. The caller
 * opens it through start, which packs the file id, camera address, outline URL, hotspot list and
 * index into the intent that onContentViewCreated unpacks. The image always passes through a
 * temporary file keyed by the index, and loadPanorama builds the spherical view from that file.
 * After a successful download, DeleteObjectTask removes the image from the camera. The buttons and
 * the back key all leave through back, which returns the action, the file path and the current
 * view angles.
 */
package com.selvefen.glo3d.automotive.pano360.theta360

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pano360.theta360.network.HttpConnector
import com.selvefen.glo3d.automotive.pano360.theta360.network.HttpDownloadListener
import com.selvefen.glo3d.automotive.pano360.theta360.network.HttpEventListener
import com.selvefen.glo3d.automotive.pano360.theta360.network.ImageData
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager
import com.google.gson.reflect.TypeToken
import com.tortelio.PLImage
import com.tortelio.PLSpherical2Panorama
import com.tortelio.PLView
import com.tortelio.transitions.PLTransitionBlend
import com.tortelio.utils.PLUtils

import java.io.File
import java.util.ArrayList

class PreviewTheta360Activity : PLView() {

    private var mInteriorSilhouetteUrl: String = ""
    /**
     * Decoded from the JSON extra; mPanoIndex must be a valid index into it, because the title is
     * read as mPanoHotspots[mPanoIndex].
     */
    private lateinit var mPanoHotspots: List<HotspotPack>
    private var mPanoIndex: Int = 0
    /**
     * Kept so onDestroy can cancel a download that is still running; stays null when the cached
     * file is used.
     */
    private var mLoadPhotoTask: LoadPhotoTask? = null
    /**
     * Path of the temporary image for this index, shared by the download, the rotation and the
     * result intent.
     */
    private lateinit var mFilename: String
    /**
     * mFileId and mCameraId are set only on the download branch, and are read again only after
     * that download succeeds.
     */
    private lateinit var mFileId: String
    private lateinit var mCameraId: String
    private lateinit var btnPrevious: Button
    private lateinit var btnRetake: Button
    private lateinit var btnNext: Button
    private lateinit var mSaveMgr: SaveManager
    private lateinit var tvHSHint: TextView
    private lateinit var tvHSTitle: TextView
    internal lateinit var ivSilhouette: ImageView
    internal lateinit var progressBar: ProgressBar
    internal lateinit var mainView: ViewGroup

    override fun onContentViewCreated(contentView: View): View {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val layoutInflater = layoutInflater

        mainView = layoutInflater.inflate(R.layout.activity_panorama_preview, null) as ViewGroup
        // Index 0 puts the panorama's own view first in drawing order, so the inflated controls
        // are drawn over it.
        mainView.addView(contentView, 0)

        val panoHSString = intent.getStringExtra(PANORAMA_HOTSPOTS)
        mPanoHotspots = JsonUtil.getPacks<HotspotPack>(
            panoHSString,
            object : TypeToken<ArrayList<HotspotPack>>() {}.type
        )
        mPanoIndex = intent.getIntExtra(PANORAMA_INDEX, 0)
        mInteriorSilhouetteUrl = intent.getStringExtra(OUTLINE_URL) ?: ""

        progressBar = mainView.findViewById<View>(R.id.prg_bar) as ProgressBar

        tvHSTitle = mainView.findViewById(R.id.tv_hs_title)
        tvHSHint = mainView.findViewById(R.id.tv_hs_hint)

        btnPrevious = mainView.findViewById(R.id.btn_previous)
        btnRetake = mainView.findViewById(R.id.btn_retake)
        btnNext = mainView.findViewById(R.id.btn_next)
        ivSilhouette = mainView.findViewById(R.id.iv_silhouette)

        btnPrevious.setOnClickListener { back("previous") }
        btnRetake.setOnClickListener { back("retake") }
        btnNext.setOnClickListener { back("next") }

        // With 3 hotspots, index 0 hides Previous; indexes 1 and 2 show it.
        btnPrevious.visibility = if (mPanoIndex > 0) View.VISIBLE else View.GONE

        // With 3 hotspots, index 2 (the last) shows "DONE", and the hint reads "Panoramas(3/3)".
        btnNext.text = if (mPanoIndex == mPanoHotspots.size - 1) "DONE" else "NEXT"

        tvHSHint.text = "Panoramas(" + (mPanoIndex + 1) + "/" + mPanoHotspots.size + ")"
        tvHSTitle.text = mPanoHotspots[mPanoIndex].textContent
        Glide.with(this).load(mInteriorSilhouetteUrl).into(ivSilhouette)

        mSaveMgr = SaveManager(this)
        // The name depends only on the index, so reopening the same panorama reuses the earlier
        // file and skips the network.
        mFilename = mSaveMgr.getFile("tmp_hs_pn_" + mPanoIndex, ".jpg")
        if (!File(mFilename).exists()) {

            // Both extras must be present on this branch, since the !! throws on a missing value.
            mFileId = intent.getStringExtra(OBJECT_ID)!!
            mCameraId = intent.getStringExtra(CAMERA_IP_ADDRESS)!!

            mLoadPhotoTask = LoadPhotoTask(mCameraId, mFileId)
            mLoadPhotoTask!!.execute()
        } else {
            loadPanorama(mFilename)
        }

        mainView.findViewById<View>(R.id.iv_rotate).setOnClickListener {
            rotateAndReload()
        }

        // The base class receives mainView, which now holds both the controls and the panorama
        // view.
        return super.onContentViewCreated(mainView)
    }

    fun loadPanorama(filename: String) {
        setLocked(true)

        val panorama = PLSpherical2Panorama()

        // The bitmap is read back from disk on every call, so a freshly downloaded or rotated file
        // is always the one shown.
        val bmp = mSaveMgr.getBitmap(filename)
        val image = PLImage(PLUtils.getScaledBitmap(bmp, 2048, false), false)
        panorama.setImage(image)

        setInertiaEnabled(false)
        setScrollingEnabled(false)

        reset()

        startTransition(PLTransitionBlend(2.0f), panorama)

        // Initial field of view derived from the display density
        val widthFov = 22.0f
        val cm_ppi = 218.10446f
        val ppi = PLUtils.getDisplayPPI()
        // The formula reduces to fov = 90 * 218.10446 * fovSensitivity / (22 * ppi); for example,
        // a ppi of 218.10446 and a sensitivity of 1 give 90 / 22, about 4.09.
        var daftFOV = cm_ppi / ppi * panorama.camera.fovSensitivity
        daftFOV = widthFov / daftFOV
        val fov = 90.0f / daftFOV
        panorama.camera.fov = fov

        setLocked(false)
    }

    private fun rotateAndReload() {
        // The dialog opens in onPreExecute and closes only after the reload in onPostExecute, so
        // it covers both the rewrite and the rebuild.
        object : AsyncTask<Void, Void, String>() {
            var dlg: MaterialDialog? = null

            override fun onPreExecute() {
                dlg = DialogHelper.showWaitingDialog(
                    this@PreviewTheta360Activity,
                    "Rotating",
                    "Please waite..."
                )
            }

            /**
             * Runs off the main thread: it decodes the cached file, rotates it by 180 degrees and
             * writes it back to the same path, so the result intent and later loads see the
             * rotated image.
             */
            override fun doInBackground(vararg voids: Void): String {
                val bmp = mSaveMgr.getBitmap(mFilename)
                val matrix = Matrix()
                matrix.postRotate(180f)
                val flippedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
                mSaveMgr.saveBitmap(flippedBitmap, mFilename)
                mSaveMgr.saveBitmap(flippedBitmap, mFilename)
                return mFilename
            }

            /**
             * Back on the main thread, the panorama is rebuilt from the rewritten file.
             */
            override fun onPostExecute(s: String) {
                loadPanorama(mFilename)
                dlg?.dismiss()
            }
        }.execute()
    }

    override fun onDestroy() {
        // Passing true interrupts a running download, and AsyncTask then skips onPostExecute, so
        // nothing is saved or loaded after the activity is gone.
        mLoadPhotoTask?.cancel(true)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The back key reports "retake", the same as the retake button.
        back("retake")
    }

    /**
     * Always returns RESULT_OK; the caller tells the cases apart by the "action" extra
     * ("previous", "retake" or "next").
     */
    private fun back(action: String) {
        val retData = Intent()
        retData.putExtra("action", action)
        retData.putExtra("filename", mFilename)
        // The camera's current pitch and yaw are returned as "lat" and "lon", so the caller
        // receives the direction the user was looking.
        retData.putExtra("lat", camera.pitch)
        retData.putExtra("lon", camera.yaw)
        setResult(Activity.RESULT_OK, retData)

        finish()
    }

    /**
     * Deletes the downloaded image from the camera; every listener callback is empty, so neither
     * success nor failure reaches the user.
     */
    inner class DeleteObjectTask : AsyncTask<String, String, Void>() {
        // strings[0] is the camera address, strings[1] the id of the file to delete
        override fun doInBackground(vararg strings: String): Void? {
            publishProgress("start delete file")
            val httpEventListener = DeleteEventListener()

            val connector = HttpConnector(strings[0])
            connector.deleteFile(strings[1], httpEventListener)
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
        }

        override fun onProgressUpdate(vararg values: String) {
        }

        private inner class DeleteEventListener : HttpEventListener {

            override fun onCheckStatus(newStatus: Boolean) {
                //NOP
            }

            override fun onObjectChanged(latestCapturedFileId: String) {
                //NOP
            }

            override fun onCompleted() {
                //NOP
            }

            override fun onError(errorMessage: String) {
                //NOP
            }

        }
    }

    /**
     * Downloads one image by id from the camera at the given address; progress reaches the bar
     * through publishProgress.
     */
    inner class LoadPhotoTask(
        private val cameraIpAddress: String,
        private val fileId: String
    ) : AsyncTask<Void, Any, ImageData>() {
        /**
         * Stays 0 until onTotalSize reports the total; onDataReceived checks for 0 before
         * dividing.
         */
        private var fileSize = 0L
        private var receivedDataSize = 0L
        override fun onPreExecute() {
            progressBar.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg voids: Void): ImageData? {
            var imageData: ImageData? = null
            try {
                this.publishProgress("start to download image$fileId")

                val httpConnector = HttpConnector(cameraIpAddress)
                imageData = httpConnector.getImage(fileId, object : HttpDownloadListener {

                    override fun onTotalSize(totalSize: Long) {
                        this@LoadPhotoTask.fileSize = totalSize
                    }

                    // Reports the download progress as a percentage
                    override fun onDataReceived(size: Int) {
                        receivedDataSize = receivedDataSize + size
                        if (fileSize != 0L) {
                            // The multiplication comes before the division in Long arithmetic, so
                            // with 1,000,000 of 4,000,000 bytes received the bar gets 25 rather
                            // than 0.
                            this@LoadPhotoTask.publishProgress((receivedDataSize * 100 / fileSize).toInt())
                        }
                    }
                })

                this@LoadPhotoTask.publishProgress("finish to download")
            } catch (t: Throwable) {
                // Any failure yields a null result, and onPostExecute then reports the error.
                this@LoadPhotoTask.publishProgress(Log.getStackTraceString(t))
                imageData = null
            }

            return imageData
        }

        /**
         * Only Int values move the progress bar; String messages are published but not shown.
         */
        override fun onProgressUpdate(vararg values: Any) {
            for (value in values) {
                if (value is Int) {
                    progressBar.progress = value
                } else if (value is String) {
                }
            }

        }

        /**
         * The bitmap is saved before loadPanorama runs, because loadPanorama reads from the file,
         * and the camera copy is deleted only after a local copy exists.
         */
        override fun onPostExecute(imageData: ImageData?) {
            if (imageData != null) {
                val rawData = imageData.rawData ?: return
                val bmp = BitmapFactory.decodeByteArray(rawData, 0, rawData.size)

                mSaveMgr.saveBitmap(bmp, mFilename)

                progressBar.visibility = View.GONE

                loadPanorama(mFilename)

                // Uses the same camera address and file id that were given to this task.
                DeleteObjectTask().execute(mCameraId, mFileId)
            } else {
                progressBar.visibility = View.GONE
                Toast.makeText(this@PreviewTheta360Activity, "Failed to download the image", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {

        private const val OBJECT_ID = "object_id"
        private const val CAMERA_IP_ADDRESS = "camera_ip_address"
        private const val OUTLINE_URL = "outline_url"
        private const val PANORAMA_HOTSPOTS = "panorama_hotspots"
        private const val PANORAMA_INDEX = "panorama_index"

        /**
         * The intent keys are private, so this is the only way to build a matching intent; the
         * result comes back to the caller under requestCode.
         */
        fun start(context: Activity, fileId: String, cameraIpAddress: String, outlineUrl: String, panoramaIndex: Int, panoramas: ArrayList<HotspotPack>, requestCode: Int) {
            val intent = Intent(context, PreviewTheta360Activity::class.java)
            intent.putExtra(OBJECT_ID, fileId)
            intent.putExtra(CAMERA_IP_ADDRESS, cameraIpAddress)
            intent.putExtra(OUTLINE_URL, outlineUrl)
            // The list travels as JSON, which onContentViewCreated turns back into HotspotPack
            // objects with JsonUtil.getPacks.
            intent.putExtra(PANORAMA_HOTSPOTS, JsonUtil.toJson(panoramas))
            intent.putExtra(PANORAMA_INDEX, panoramaIndex)

            context.startActivityForResult(intent, requestCode)
        }
    }
}
