/*
 * Lets the user pick a default view direction for one interior panorama hotspot and returns that
 * direction to the calling activity. The caller launches the screen through start, passing the
 * model and hotspot as JSON extras plus an optional outline image reference. When the content view
 * is created, the panorama view is wrapped in an overlay layout, the hotspot's panorama file is
 * downloaded, and the outline is drawn over it. Once the download finishes, the panorama is loaded
 * into the viewer. Pressing Done or Back ends the screen with the current camera pitch and yaw.
 */
package com.selvefen.glo3d.activity.attachments.interior

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.firebase.DownloadModelListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager
import com.tortelio.PLImage
import com.tortelio.PLSpherical2Panorama
import com.tortelio.PLView
import com.tortelio.transitions.PLTransitionBlend
import com.tortelio.utils.PLUtils

class PanoramaOffsetActivity : PLView() {
    companion object {
        /**
         * The packs travel as JSON strings and are parsed again in onContentViewCreated; the
         * result reaches the caller's onActivityResult under requestCode.
         */
        fun start(context: Activity, modelPack: ModelPack, hotspotPack: HotspotPack, outline: String?, requestCode: Int) {
            val intent = Intent(context, PanoramaOffsetActivity::class.java)
            intent.putExtra("model_pack", JsonUtil.toJson(modelPack))
            intent.putExtra("hotspot_pack", JsonUtil.toJson(hotspotPack))
            intent.putExtra("outline", outline)
            context.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var mSaveMgr: SaveManager
    private lateinit var modelPack: ModelPack
    private lateinit var hotspot: HotspotPack
    private lateinit var outline: String
    internal lateinit var mainView: ViewGroup
    internal lateinit var progressBar: ProgressBar
    private lateinit var tvHSTitle: TextView
    private lateinit var tvHSHint: TextView
    private lateinit var btnPrevious: Button
    private lateinit var btnRetake: Button
    private lateinit var btnRotate: ImageView
    private lateinit var btnNext: Button
    internal lateinit var ivSilhouette: ImageView

    override fun onContentViewCreated(contentView: View): View {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // The panorama content goes in at child index 0, so it is drawn first and the overlay's
        // title, buttons and silhouette stay on top.
        mainView = layoutInflater.inflate(R.layout.activity_panorama_preview, null) as ViewGroup
        mainView.addView(contentView, 0)

        // Intent extras must be read before downloadPanorama and setSilhouette run, because both
        // use these fields.
        modelPack = JsonUtil.getPack(intent?.getStringExtra("model_pack"), ModelPack::class.java)
        hotspot = JsonUtil.getPack(intent?.getStringExtra("hotspot_pack"), HotspotPack::class.java)
        outline = intent?.getStringExtra("outline") ?: ""
        mSaveMgr = SaveManager(this)

        progressBar = mainView.findViewById(R.id.prg_bar)
        tvHSTitle = mainView.findViewById(R.id.tv_hs_title)
        tvHSHint = mainView.findViewById(R.id.tv_hs_hint)
        btnPrevious = mainView.findViewById(R.id.btn_previous)
        btnRetake = mainView.findViewById(R.id.btn_retake)
        btnRotate = mainView.findViewById(R.id.iv_rotate)
        btnNext = mainView.findViewById(R.id.btn_next)
        ivSilhouette = mainView.findViewById(R.id.iv_silhouette)

        progressBar.visibility = View.GONE
        tvHSHint.visibility = View.GONE

        // Only the title and the Done button stay visible, since this screen just confirms a view
        // direction.
        btnPrevious.visibility = View.GONE
        btnRetake.visibility = View.GONE
        btnRotate.visibility = View.GONE
        tvHSTitle.visibility = View.VISIBLE
        tvHSTitle.text = "Set default view"
        btnNext.visibility = View.VISIBLE
        btnNext.text = "Done"

        // Done and Back both go through back(), so either one ends the screen with RESULT_OK.
        btnNext.setOnClickListener {
            back()
        }
        downloadPanorama(hotspot)

        setSilhouette()

        // The wrapped layout is handed to the superclass in place of the bare content view.
        return super.onContentViewCreated(mainView)
    }

    private fun downloadPanorama(hotspot: HotspotPack) {
        StorageRef.getInstance().downloadAttachment(true, activity, modelPack, hotspot.filename, object : DownloadModelListener {
            override fun onProgress(frameRate: Int, frameNumber: Int, progress: Double, result: Boolean) {
            }

            override fun onFinish(downloadedFileCount: Int) {
                // A count of zero or less shows a toast and skips loading, so the screen stays
                // open without a panorama; Done still returns the current camera angles.
                if (downloadedFileCount <= 0) {
                    Toast.makeText(activity, "Error while downloading panorama!", Toast.LENGTH_SHORT).show()
                    return
                }
                loadPanorama(hotspot.filename!!)
            }
        })
    }

    /**
     * The outline image is loaded into ivSilhouette asynchronously with Glide, independent of the
     * panorama download.
     */
    private fun setSilhouette() {
        val ref = StorageRef.getInstance().getImageUrl(outline)
        Glide
            .with(this)
            .load(ref)
            .into(ivSilhouette)
    }

    fun loadPanorama(filename: String) {
        // The view stays locked while the panorama and camera are being replaced and is unlocked
        // at the end.
        setLocked(true)

        //Using spherical panorama
        val panorama = PLSpherical2Panorama()

        //Sets panorama image
        val bitmap = mSaveMgr.getBitmapFromDownload(filename)
        // The downloaded bitmap is scaled with a limit of 2048 before it is wrapped as the
        // panorama image.
        val scaledBitmap = PLUtils.getScaledBitmap(bitmap, 2048, false)
        panorama.setImage(PLImage(scaledBitmap, false))

        // With inertia and scrolling off, the view keeps only the movement that this viewer
        // enables separately.
        setInertiaEnabled(false)
        setScrollingEnabled(false)

        reset()

        startTransition(PLTransitionBlend(2.0f), panorama)
        // Default field of view derived from the display density and the camera's FOV sensitivity
        val sens = panorama.camera.fovSensitivity
        // For example, if the display reports 218.10446 PPI and the sensitivity is 1, fov is 22
        // and the camera fov becomes 90 / 22, about 4.09.
        val fov = 22f / (218.10446f / PLUtils.getDisplayPPI() * sens)
        panorama.camera.fov = 90f / fov

        setLocked(false)
    }

    override fun onBackPressed() {
        back()
    }

    private fun back() {
        val data = Intent()
        // Pitch goes back as "lat" and yaw as "lng", with the hotspot id, so the caller can tell
        // which hotspot the view belongs to.
        data.putExtra("lat", camera.pitch)
        // The angles are read from the live camera when back() runs, so the view the user last
        // left is the one saved.
        data.putExtra("lng", camera.yaw)
        data.putExtra("id", hotspot.id)
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}
