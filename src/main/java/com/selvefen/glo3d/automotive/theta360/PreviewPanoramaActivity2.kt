/*
 * Shows one spherical photo from the camera as a panorama and lets the user move to the previous
 * or next hotspot, or retake the shot. The caller passes in the hotspot list as JSON, an index
 * into it, the camera address and the remote file id. onContentViewCreated reuses a cached local
 * JPEG for that index if one exists. Otherwise LoadPhotoTask downloads the photo, saves it and
 * hands it to loadPanorama, and DeleteObjectTask then removes it from the camera. The buttons, the
 * back key and a failed download all finish through back, which reports the action, the local
 * filename and the current view angles to the caller.
 */
package com.selvefen.glo3d.automotive.theta360

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.CarKindPack
import com.selvefen.glo3d.automotive.common.Util
import com.selvefen.glo3d.automotive.theta360.network.HttpConnector
import com.selvefen.glo3d.automotive.theta360.network.HttpDownloadListener
import com.selvefen.glo3d.automotive.theta360.network.HttpEventListener
import com.selvefen.glo3d.automotive.theta360.network.ImageData
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tortelio.PLIImage
import com.tortelio.PLIPanorama
import com.tortelio.PLImage
import com.tortelio.PLSpherical2Panorama
import com.tortelio.PLView
import com.tortelio.transitions.PLITransition
import com.tortelio.transitions.PLTransitionBlend
import com.tortelio.utils.PLUtils

import java.io.File
import java.util.ArrayList

/**
 * 360 Panorama Preview Screen
 */
class PreviewPanoramaActivity2 : PLView() {

    /**
     * Extra keys shared by start and onContentViewCreated; both sides must use the same constant
     * for each value to round-trip.
     */
    companion object {
        private const val OBJECT_ID = "object_id"
        private const val CAMERA_IP_ADDRESS = "camera_ip_address"
        private const val SILHOUETTE_RES_ID = "silhouette_res_id"
        private const val PANORAMA_HOTSPOTS = "panorama_hotspots"
        private const val PANORAMA_INDEX = "panorama_index"

        /**
         * @param context Parent activity instance
         * @param fileId Remote file id
         * @param cameraIpAddress IP Address of camera
         * @param interiorSilhouette The resource Id of the silhouette image.
         * @param panoramaIndex The index of panorama images
         * @param panoramas The panorama hotspots
         * @param requestCode Request code for the result
         */
        fun start(context: Activity, fileId: String, cameraIpAddress: String,
                  interiorSilhouette: Int, panoramaIndex: Int, panoramas: ArrayList<HotspotPack>,
                  requestCode: Int) {

            val intent = Intent(context, PreviewPanoramaActivity2::class.java)
            intent.run {
                putExtra(OBJECT_ID, fileId)
                putExtra(CAMERA_IP_ADDRESS, cameraIpAddress)
                putExtra(SILHOUETTE_RES_ID, interiorSilhouette)
                // The hotspot list travels as a JSON string and is parsed back with Gson and a
                // TypeToken on the receiving side.
                putExtra(PANORAMA_HOTSPOTS, Util.toJson(panoramas))
                putExtra(PANORAMA_INDEX, panoramaIndex)
            }

            // The caller receives back's result in onActivityResult under this requestCode.
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Held so onDestroy can cancel a download that is still running.
     */
    private var mLoadPhotoTask: LoadPhotoTask? = null

    internal lateinit var mainView: ViewGroup
    internal lateinit var progressBar: ProgressBar
    internal lateinit var ivSilhouette: ImageView

    private var mInteriorSilhouette: Int = 0
    private lateinit var mFileId: String
    private lateinit var mPanoHotspots: ArrayList<HotspotPack>
    /**
     * Stays -1 only until onContentViewCreated reads the extra, which defaults to 0.
     */
    private var mPanoIndex: Int = -1

    private lateinit var tvHSTitle: TextView
    private lateinit var tvHSHint: TextView
    private lateinit var btnPrevious: Button
    private lateinit var btnRetake: Button
    private lateinit var btnNext: Button

    private lateinit var mSaveMgr: SaveManager
    /**
     * Derived from the panorama index, so each hotspot slot has its own cache file; it is also
     * returned to the caller in back.
     */
    private lateinit var mFilename: String
    private lateinit var mCameraId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The PLView render view is inserted at child index 0 so it draws beneath the overlay controls
     * from the inflated layout. The combined mainView is then handed to super.
     */
    override fun onContentViewCreated(contentView: View?): View {

        // requestWindowFeature only takes effect before the content view is installed, so it has
        // to come first in this hook.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        mainView = layoutInflater.inflate(R.layout.activity_panorama_preview,
                null) as ViewGroup
        mainView.addView(contentView, 0)

        val panoHotspotsJson = intent.getStringExtra(PANORAMA_HOTSPOTS)
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic element type, which erasure would
        // otherwise lose, so Gson builds HotspotPack objects.
        val collectionType = object : TypeToken<ArrayList<HotspotPack>>() {}.type
        mPanoHotspots = gson.fromJson(panoHotspotsJson, collectionType)

        mPanoIndex = intent.getIntExtra(PANORAMA_INDEX, 0)

        mInteriorSilhouette = intent.getIntExtra(SILHOUETTE_RES_ID, 0)

        progressBar = mainView.findViewById<ProgressBar>(R.id.prg_bar)
        tvHSTitle = mainView.findViewById<TextView>(R.id.tv_hs_title)
        tvHSHint = mainView.findViewById<TextView>(R.id.tv_hs_hint)
        btnPrevious = mainView.findViewById<Button>(R.id.btn_previous)
        btnRetake = mainView.findViewById<Button>(R.id.btn_retake)
        btnNext = mainView.findViewById<Button>(R.id.btn_next)
        ivSilhouette = mainView.findViewById<ImageView>(R.id.iv_silhouette)

        btnPrevious.setOnClickListener { back("previous") }
        btnRetake.setOnClickListener { back("retake") }
        btnNext.setOnClickListener { back("next") }
        // Previous is hidden for the first panorama, and Next reads DONE on the last. For example,
        // with 3 hotspots and index 2, the hint shows "Panoramas(3/3)" and the button shows DONE.
        btnPrevious.visibility = if(mPanoIndex > 0) View.VISIBLE else View.GONE
        btnNext.text = if(mPanoIndex == mPanoHotspots.size-1) "DONE" else "NEXT"

        tvHSHint.text = "Panoramas(${mPanoIndex+1}/${mPanoHotspots.size})"
        // mPanoIndex must lie within mPanoHotspots; an out-of-range index throws here.
        tvHSTitle.text = mPanoHotspots[mPanoIndex].textContent

        //Silhouette
        ivSilhouette.setImageBitmap(getSilhouette(mInteriorSilhouette))

        mSaveMgr = SaveManager(this)
        // For index 1 the name is built from "tmp_hs_pn_1" and ".jpg". If that file already
        // exists, the download is skipped, and mFileId and mCameraId are never assigned; only the
        // download path reads them.
        mFilename = mSaveMgr.getFile("tmp_hs_pn_" + mPanoIndex, ".jpg" )
        if(!File(mFilename).exists()) {
            mFileId = intent.getStringExtra(OBJECT_ID)
            mCameraId = intent.getStringExtra(CAMERA_IP_ADDRESS)
            mLoadPhotoTask = LoadPhotoTask(mCameraId, mFileId)
            mLoadPhotoTask?.execute()
        }
        else{
            loadPanorama(mFilename)
        }

        return super.onContentViewCreated(mainView)
    }

    /**
     * Create a bitmap from the resource Id.
     * @param resId
     * @return If the resource is invalid, returns null.
     */
    fun getSilhouette(resId: Int): Bitmap? {

        // 0 is the default when the extra is missing, so no silhouette means a null bitmap and an
        // empty ImageView.
        if(resId <=0 )
            return null

        var drawable = ContextCompat.getDrawable(this, resId)
        if (drawable != null) {
            if (Build.VERSION.SDK_INT < 21) {
                drawable = DrawableCompat.wrap(drawable).mutate()
            }
            // The drawable is rendered at its intrinsic size into a fresh ARGB_8888 bitmap, with
            // bounds set to fill the canvas.
            var bitmap = Bitmap.createBitmap(drawable.intrinsicWidth,
                    drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            // mirror for origins other than USA
            if (bitmap != null && PrefManager(this).carTypeOrigin != CarKindPack.ORIGIN_USA) {
                val mat = Matrix()
                // preScale(-1, 1) flips the image horizontally, and createBitmap with the matrix
                // returns a new mirrored copy.
                mat.preScale(-1f, 1f)
                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.width, bitmap.height, mat, true)
            }

            return bitmap
        } else
            return null
    }

    /**
     * Async task to download a spherical image from cameraIP.
     */
    inner class LoadPhotoTask(private val cameraIpAddress: String, private val fileId: String) : AsyncTask<Void, Any, ImageData?>() {

        /**
         * fileSize stays 0 until onTotalSize reports it, and no percentage is published until
         * then.
         */
        private var fileSize: Long = 0
        private var receivedDataSize: Long = 0

        override fun onPreExecute() {
            progressBar.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg p0: Void?): ImageData? {

            var imageData: ImageData? = null
            try {
                publishProgress("start to download image$fileId")
                val connector = HttpConnector(cameraIpAddress)
                imageData = connector.getImage(fileId, object : HttpDownloadListener {

                    override fun onTotalSize(totalSize: Long) {
                        this@LoadPhotoTask.fileSize = totalSize
                    }

                    override fun onDataReceived(receivedSize: Int) {
                        receivedDataSize += receivedSize
                        if (fileSize != 0L) {
                            // The multiplication happens before the division, in Long. For
                            // example, 512000 of 2048000 bytes gives 51200000 / 2048000 = 25.
                            val progressPercentage = (receivedDataSize * 100 / fileSize).toInt()
                            publishProgress(progressPercentage)
                        }
                    }
                })
                publishProgress("finish to download")

                return imageData
            } catch (t: Throwable) {
                Log.e("PreviewPanoramaActivity2", "Image download failed", t)
                val stackTraceInfo = Log.getStackTraceString(t)
                publishProgress(stackTraceInfo)
                return null
            }

        }

        /**
         * Only Int values move the progress bar; the String status messages and stack traces are
         * published but ignored here.
         */
        override fun onProgressUpdate(vararg values: Any) {
            for (value in values) {
                if (value is Int)
                    progressBar.progress = value
                else if (value is String) {
                }
            }
        }

        /**
         * Runs on the UI thread. The image is decoded, saved to mFilename and displayed before the
         * camera copy is deleted, so the remote file is removed only after a local copy exists.
         */
        override fun onPostExecute(imgData: ImageData?) {

            if( imgData != null && imgData.rawData != null){
                val bmp = BitmapFactory.decodeByteArray(imgData.rawData, 0, imgData.rawData.size)
                mSaveMgr.saveBitmap(bmp, mFilename)

                progressBar.visibility = View.GONE
                loadPanorama(mFilename)

                // delete object from camera
                DeleteObjectTask().execute(mCameraId, mFileId)
            } else {
                progressBar.visibility = View.GONE
                back("retake")
            }
        }
    }

    /**
     * Async task to delete object from camera
     */
    inner class DeleteObjectTask : AsyncTask<String, String, Void>() {

        override fun doInBackground(vararg params: String): Void? {
            // params[0] is the camera address and params[1] the file id, matching the order passed
            // to execute in onPostExecute.
            val targetUrl = params[0]
            publishProgress("start delete file")
            val connector = HttpConnector(targetUrl)
            connector.deleteFile(params[1], DeleteEventListener())
            return null
        }

        override fun onProgressUpdate(vararg values: String) {
        }

        override fun onPostExecute(aVoid: Void?) {
        }

        /**
         * EventListener for deleting Object from camera.
         */
        private inner class DeleteEventListener : HttpEventListener {
            /**
             * Every callback is empty, so the outcome of the deletion, success or error, has no
             * effect on the screen.
             */
            override fun onObjectChanged(latestCapturedFileId: String) {

            }

            override fun onCompleted() {

            }

            override fun onCheckStatus(newStatus: Boolean) {

            }

            override fun onError(errorMessage: String) {
            }
        }
    }

    /**
     * Touch input is locked while the panorama is swapped in; inertia and scrolling are turned
     * off, and the new image blends in over 2 seconds. The bitmap is scaled through
     * PLUtils.getScaledBitmap with 2048 before it becomes the texture.
     */
    fun loadPanorama(filename: String){
        setLocked(true)

        val panorama = PLSpherical2Panorama()
        val bmp = mSaveMgr.getBitmap(filename)
        panorama.setImage(PLImage(PLUtils.getScaledBitmap(bmp, 2048, false), false) as PLIImage)
        inertiaEnabled = false
        scrollingEnabled = false
        reset()
        startTransition(PLTransitionBlend(2f) as PLITransition, panorama as PLIPanorama)

        val dist = 218.10446f / PLUtils.getDisplayPPI()
        // The formula reduces to fov = 90 * dist * fovSensitivity / 22, with dist = 218.10446 /
        // PPI. At 400 PPI, dist is about 0.545, so fov is about 2.23 times the sensitivity.
        val desibleFov = 90f / (22f / (dist * panorama.camera.fovSensitivity))
        panorama.camera.fov = desibleFov

        setLocked(false)
    }

    override fun onDestroy() {
        // cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute,
        // so a finished download cannot call back into a destroyed activity.
        mLoadPhotoTask?.cancel(true)
        super.onDestroy()
    }

    /**
     * The back key is reported to the caller the same way as the Retake button.
     */
    override fun onBackPressed() {
        back("retake")
    }

    /**
     * The result is always RESULT_OK; the caller tells the outcomes apart by the action string,
     * and lat and lon carry the camera's current pitch and yaw.
     */
    private fun back(action: String){

        val intent = Intent()
        intent.run {
            putExtra("action", action)
            putExtra("filename", mFilename)
            putExtra("lat", camera.pitch)
            putExtra("lon", camera.yaw)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
