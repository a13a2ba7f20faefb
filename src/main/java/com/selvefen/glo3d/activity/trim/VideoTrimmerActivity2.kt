/*
 * Lets the user pick a time range of up to three minutes inside a recorded video, then either
 * uploads it at once as a walkaround model or hands the range back to the caller. onCreate reads
 * the launch extras and wires the resolution and frame-rate pickers, which write to PrefManager.
 * It also sets up the trimmer view with a new destination file. Save runs next(), which enforces a
 * minimum length and then branches: walkaround goes to doUpload, which builds and stores a model
 * and starts UploadManager. Otherwise plan limits are checked through SubscriptionWarningHlp
 * dialogs before RESULT_OK is returned. onRangeUpdated keeps the trimmer's frame count in step
 * with the range for walkarounds.
 */
package com.selvefen.glo3d.activity.trim

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.DataLogger
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.activity.trim.interfaces.VideoTrimmingListener
import com.selvefen.glo3d.activity.videoscan.VideoCameraActivity
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.dto.UploadModelDTO
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.service.UploadManager
import com.selvefen.glo3d.service.UploadModelJobService1
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility

class VideoTrimmerActivity2 : ScreenOnActivity(), VideoTrimmingListener {

    /**
     * Read from the launch extra in onCreate. It chooses which tool container is visible, whether
     * next() uploads or returns a result, and whether range changes recompute the frame count.
     */
    private var isWalkaround = false
    /**
     * Null makes onCreate finish immediately. Otherwise it is the trimmer's source URI, the upload
     * DTO's src and the "video_path" result extra.
     */
    private var inputVideoPath: String? = null
    private lateinit var videoTrimmerView: VideoTrimmerView
    private lateinit var mPrefMgr: PrefManager

    companion object {
        /**
         * Starts the video trimmer for a result.
         * @param activity requesting activity
         * @param videoPath path to the video to be trimmed
         */
        fun start(activity: AppCompatActivity, videoPath: String, isWalkaround: Boolean, requestCode: Int) {
            val intent = Intent(activity, VideoTrimmerActivity2::class.java)
            intent.putExtra("video_path", videoPath)
            intent.putExtra("is_walkaround", isWalkaround)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trim_video)

        mPrefMgr = PrefManager(this)

        // Returning early skips all view setup, including the lateinit trimmer view. finish() only
        // schedules the close.
        inputVideoPath = intent?.getStringExtra("video_path")
        if (inputVideoPath == null) {
            finish()
            return
        }

        isWalkaround = intent?.getBooleanExtra("is_walkaround", false) ?: false
        // The two tool containers are mutually exclusive: exactly one is visible.
        findViewById<View>(R.id.container_normal_tools).visibility = if (isWalkaround) View.GONE else View.VISIBLE
        findViewById<View>(R.id.container_walkaround_tools).visibility = if (isWalkaround) View.VISIBLE else View.GONE

        val tvResolution = findViewById<TextView>(R.id.tv_resolution)
        tvResolution.text = getDisplayPhotoRez(mPrefMgr.modelUploadSize)

        val tvFrameRate = findViewById<TextView>(R.id.tv_frame_rate)
        tvFrameRate.text = mPrefMgr.frameRate.toString()

        findViewById<View>(R.id.ll_resolution).setOnClickListener { onResolutionClick() }
        findViewById<View>(R.id.ll_frame_rate).setOnClickListener { onFrameRateClick() }

        findViewById<View>(R.id.ll_save).setOnClickListener { next() }
        findViewById<View>(R.id.btn_save).setOnClickListener { next() }
        findViewById<View>(R.id.btn_retake).setOnClickListener { retakePanoramaOrAutomotiveVideo() }

        videoTrimmerView = findViewById(R.id.video_trimmer_view)
        // 3 * 60 * 1000 = 180000 ms is the longest range the user can select.
        videoTrimmerView.setMaxDurationInMs(3 * 60 * 1000) //3 minutes
        videoTrimmerView.setOnK4LVideoListener(this)
        // The timestamp makes the file name different on every launch, so earlier trimmed files
        // are not overwritten.
        val fileName = "trimmedVideo_${System.currentTimeMillis()}.mp4"
        val file = SaveManager(this).getFileFromDownload(fileName)
        // The !! throws if SaveManager returns no file, crashing onCreate.
        videoTrimmerView.setDestinationFile(file!!)

        val videoURI = Uri.parse(inputVideoPath)
        videoTrimmerView.setVideoURI(videoURI)
        videoTrimmerView.setVideoInformationVisibility(true)

        title = "Trim Video"
    }

    fun doUpload() {
        // Both positions are in milliseconds, as chosen in the trimmer view.
        val startTimeInMs = videoTrimmerView.startPosition
        val endTimeInMs = videoTrimmerView.endPosition

        val newModelId = DbInteractor.getInstance().newModelId
        val modelPack = ModelPack()
        // Despite the name, this is the number of frames to extract. The frames are indexed 0 to
        // frameRate - 1, so a result of 36 gives firstFrame 0 and lastFrame 35.
        val frameRate = calcFrameRate(startTimeInMs, endTimeInMs)
        modelPack.frameRate = frameRate
        modelPack.isReversed = false
        modelPack.firstFrame = 0
        modelPack.lastFrame = frameRate - 1
        val pack = UploadModelJobService1.genOriginalModel(this, newModelId, modelPack, "walkaround")
        // The thumbnail is the middle frame, for example frame 18 of 36.
        pack.thumbFrameNumber = frameRate / 2
        DataLogger().capturedModel(this, pack.type)
        DbInteractor.getInstance().saveNewModel(pack)
        pack.editVersion = 0
        // The trim range travels with the DTO, so the upload works only on the selected part of
        // the source video.
        val dto = UploadModelDTO(pack, startTimeInMs, endTimeInMs, false)
        dto.src = inputVideoPath
        dto.dst = pack.id
        UploadManager.start(this, dto)

        // No setResult is called, so a caller started for result sees RESULT_CANCELED after a
        // walkaround upload.
        finish()
    }

    private fun next() {
        val startTimeInMs = videoTrimmerView.startPosition
        val endTimeInMs = videoTrimmerView.endPosition
        val lengthInMs = endTimeInMs - startTimeInMs
        // Ranges under 2000 ms are rejected. The length shown uses integer division, so 1999 ms
        // appears as 0Sec.
        if (lengthInMs < 2000) {
            DialogHelper.showAlertDialog(this, "Trim Video", "Minimum video length is 4Secs and your video length is ${lengthInMs /1000}Sec.", "Ok")
            return
        }
        if (isWalkaround) {
            doUpload()
        } else {
            val availableForAutoFrames = SubscriptionWarningHlp(this).isValidCustomFrameRate(false)
            val isFrameRate30 = mPrefMgr.frameRate == 30
            // A warning is needed only when the plan lacks custom frames and the saved value is
            // not already 30.
            val showFrameRateWarning = !availableForAutoFrames && !isFrameRate30

            val availableForResolution = SubscriptionWarningHlp(this).isValidModelResolution(mPrefMgr.modelUploadSize, false)
            val showResolutionWarning = !availableForResolution

            // The frame-rate check comes before the resolution check. Each dialog returns without
            // a result, so after "Continue" the user must tap Save again to proceed.
            if (showFrameRateWarning) {
                MaterialDialog.Builder(this)
                        .title("Upgrade")
                        .content("Your current plan only supports 30 frames. To activate \"Custom frames\" you need to upgrade your plan.\nTap \"Continue\" to set number of frames to 30 or tap \"More info\" to see all plans.")
                        .positiveText("Continue")
                        .negativeText("More info")
                        .canceledOnTouchOutside(false)
                        .onPositive { _, _ ->
                            mPrefMgr.saveFrameRate(30)
                            // The label is refreshed because the preference has just changed
                            // behind it.
                            val tvFrameRate = findViewById<TextView>(R.id.tv_frame_rate)
                            tvFrameRate.text = mPrefMgr.frameRate.toString()

                            Toast.makeText(this, "Your frame rate is set based on your plan.", Toast.LENGTH_SHORT).show()
                        }
                        .onNegative { _, _ ->
                            Utility.openUrl(this, "https://vendor.example/pricing/")
                        }
                        .build()
                        .show()
                return
            }

            if (showResolutionWarning) {
                // res1 is the plan's maximum and res2 the currently chosen size, both as display
                // labels.
                val res1 = getDisplayPhotoRez(mPrefMgr.membership.resolution)
                val res2 = getDisplayPhotoRez(mPrefMgr.modelUploadSize)
                val content = String.format("Your current plan supports up to %s .To activate %s you need to upgrade your plan.\nTap \"Continue\" to set resolution to %s or tap \"More info\" to see all plans.", res1, res2, res1)

                MaterialDialog.Builder(this)
                        .title("Upgrade")
                        .content(content)
                        .positiveText("Continue")
                        .negativeText("More info")
                        .canceledOnTouchOutside(false)
                        .onPositive { _, _ ->
                            mPrefMgr.modelUploadSize = mPrefMgr.membership.resolution
                            // Reuses the variable name, but this view is the resolution label.
                            val tvFrameRate = findViewById<TextView>(R.id.tv_resolution)
                            tvFrameRate.text = getDisplayPhotoRez(mPrefMgr.modelUploadSize)

                            Toast.makeText(this, "Your resolution is set based on your plan.", Toast.LENGTH_SHORT).show()
                        }
                        .onNegative { _, _ ->
                            Utility.openUrl(this, "https://vendor.example/pricing/")
                        }
                        .build()
                        .show()
                return
            }

            val availableForUploadFrameRate = SubscriptionWarningHlp(this).isValidFrameRate(mPrefMgr.frameRate, true)
            // If this check fails, the activity simply stays open and this method does nothing
            // further.
            if (!availableForUploadFrameRate) {
                return
            }

            // The caller reads these keys to trim or process the video itself.
            val intent = Intent()
            intent.putExtra("video_path", inputVideoPath)
            intent.putExtra("start_time_in_ms", startTimeInMs)
            intent.putExtra("end_time_in_ms", endTimeInMs)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Maps stored resolution values to labels; any value not listed shows "Unknown".
     */
    private fun getDisplayPhotoRez(rez: Int): String {
        when (rez) {
            700 -> return "HD"
            1080 -> return "Full-HD"
            2160 -> return "2K"
            4320 -> return "4K"
            8640 -> return "8K"
        }
        return "Unknown"
    }

    private fun retakePanoramaOrAutomotiveVideo() {
        // Always closes this screen without a result. Only walkarounds reopen the camera; other
        // modes just return to the caller.
        finish()
        // start camera to retake
        if (isWalkaround) {
            VideoCameraActivity.startForWalkaround(this)
        }
    }

    private fun onFrameRateClick() {
        // If the profile check fails, the frame-rate dialog never opens.
        val isProfileOK = SubscriptionWarningHlp(this).isValidCustomFrameRate(true)
        if (!isProfileOK) {
            return
        }

        // The dialog writes the new rate to preferences, so the label is re-read on dismiss. The
        // keyboard is hidden after a 250 delay.
        DialogHelper.showCustomFrameRateDialog(this, true).setOnDismissListener {
            findViewById<TextView>(R.id.tv_frame_rate).text = mPrefMgr.frameRate.toString()
            Utility.hideKeyboard(this@VideoTrimmerActivity2, 250)
        }
    }

    private fun onResolutionClick() {
        // Item order must match the which indices 0 to 4 below.
        val dialog = ListDialog(this, "HD(700p)", "Full-HD(1080p)", "2K(2160p)", "4k(4320p)", "8k(8640p)")
        dialog.setListener { _, _, which, _ ->
            when (which) {
                // HD is the only option stored without a plan check.
                0 -> {
                    mPrefMgr.modelUploadSize = 700
                }
                1 -> {
                    val isOK = SubscriptionWarningHlp(this).isValidModelResolution(1080, true)
                    if (isOK) {
                        mPrefMgr.modelUploadSize = 1080
                    }
                }
                2 -> {
                    val isOK = SubscriptionWarningHlp(this).isValidModelResolution(2160, true)
                    if (isOK) {
                        mPrefMgr.modelUploadSize = 2160
                    }
                }
                3 -> {
                    val isOK = SubscriptionWarningHlp(this).isValidModelResolution(4320, true)
                    if (isOK) {
                        mPrefMgr.modelUploadSize = 4320
                    }
                }
                4 -> {
                    val isOK = SubscriptionWarningHlp(this).isValidModelResolution(8640, true)
                    if (isOK) {
                        mPrefMgr.modelUploadSize = 8640
                    }
                }
            }
            // Runs for every choice. If a size was rejected, the label keeps showing the previous
            // value.
            findViewById<TextView>(R.id.tv_resolution).text = getDisplayPhotoRez(mPrefMgr.modelUploadSize)
        }
        dialog.show("Photo resolution")
    }

    /**
     * These callbacks are required by VideoTrimmingListener and are left empty.
     */
    override fun onVideoPrepared() {
    }

    override fun onErrorWhileViewingVideo(what: Int, extra: Int) {
    }

    override fun onTrimStarted() {
    }

    override fun onFinishedTrimming(uri: Uri) {
    }

    override fun onRangeUpdated(startTimeInMs: Int, endTimeInMs: Int) {
        if (isWalkaround) {
            // Only walkarounds need a live frame count, because only they are uploaded from this
            // screen.
            val frameRate = calcFrameRate(startTimeInMs, endTimeInMs)
            videoTrimmerView.setFrameRate(frameRate)
        }
    }

    private fun calcFrameRate(startTimeInMs: Int, endTimeInMs: Int): Int {
        // On devices where Utility.getMemory reports under 2700, the cap is fixed at 36; otherwise
        // it is the membership's frame maximum. The cap must be at least 24, or coerceIn throws.
        val max = if (Utility.getMemory(this) < 2700) 36 else mPrefMgr.membership.numberOfFramesMax
        // Whole seconds are taken first, then multiplied by 15 and clamped. For example, 10500 ms
        // gives 10 * 15 = 150, cut to 36 under the low-memory cap, while 1500 ms gives 1 * 15 =
        // 15, raised to 24.
        return ((endTimeInMs - startTimeInMs) / 1000 * 15).coerceIn(24, max)
    }
}
