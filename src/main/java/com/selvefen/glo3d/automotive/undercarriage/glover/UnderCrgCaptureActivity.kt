/*
 * Runs one undercarriage scan: a VIN/stock screen supplies the vehicle pack, the camera records
 * while the glover moves along the rail for railDuration seconds, and a successful pass is written
 * to the database. Recording starts only once both the glover and the camera report connected.
 * Until then, isCaptureRequested or isStopRequested stays set so the connection callbacks can
 * resume the pending start or stop. When a pass ends, onRecordingFinished parks the glover, flips
 * the start end for the next pass, saves when the video length agrees with the rail duration, and
 * offers the next action. Capture status and the pack are kept as JSON across activity recreation.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.arashivision.sdkcamera.camera.InstaCameraManager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.capture.utility.RecordingTimer
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.UnderCrgDialog
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.UnderCrgView
import com.selvefen.glo3d.ext.getColorCompat
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.JsonUtil
import com.gun0912.tedpermission.provider.TedPermissionProvider

class UnderCrgCaptureActivity : UnderCrgObserveCameraActivity() {

    companion object {
        /**
         * Request code for the VIN/stock screen; onActivityResult acts only on results carrying
         * this code.
         */
        const val REQUEST_VIN_STOCK = 9002

        /**
         * Opens the screen for a result, so the caller receives the RESULT_OK that saveCapture
         * sets after writing a record.
         */
        fun start(context: AppCompatActivity, requestCode: Int) {
            val i = Intent(context, UnderCrgCaptureActivity::class.java)
            context.startActivityForResult(i, requestCode)
        }
    }

    private lateinit var tvVin: TextView

    /**
     * Vehicle Animation
     */
    private lateinit var mUnderCrgView: UnderCrgView

    /**
     * Dialog Helper
     */
    private lateinit var mDlgHlpFinishedCapture: UnderCrgDialog
    private lateinit var tvReset: TextView

    private lateinit var tvBatteryMobile: TextView
    private lateinit var tvBatteryCamera: TextView
    private lateinit var tvBatteryGlover: TextView

    /**
     * Vehicle identity returned by the VIN/stock screen. It is null until that result arrives and
     * is cleared after each save attempt, so one pack produces at most one database record.
     */
    private var mUnderCrgVidPack: UndercarriageVidPack? = null

    /**
     * Rail Duration
     */
    internal val railDuration: Int get() = mGloverSettings.railDuration

    /**
     * Compares whole elapsed seconds with railDuration; with railDuration 40, the tick at 40000
     * gives 40000/1000 = 40 and ends the pass. The work runs on the UI thread because it touches
     * views and dialogs. A pass still recording is stopped, keeping its save choice; otherwise
     * only the finish steps run.
     */
    private val mRecordingTimer = object : RecordingTimer(1000) {
        override fun onTick(elapsedTime: Long) {
            runOnUiThread {
                if (elapsedTime / 1000 >= railDuration) {
                    stop()
                    if (mCaptureStatus.isRecording) {
                        stopRecording(mCaptureStatus.saveCapture)
                    } else {
                        onRecordingFinished()
                    }
                }
            }
        }
    }

    /**
     * Activity Life Cycle
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_under_crg_capture)

        /**
         * Setup Dialogs And UI
         */
        mDlgHlp = UnderCrgDialog(this)
        mDlgHlpFinishedCapture = UnderCrgDialog(this)
        setupUI()

        // Only a fresh launch asks for a VIN; after recreation the pack comes back from the saved
        // state instead.
        if (savedInstanceState == null) {
            UnderCrgVinStockActivity.start(this, null, REQUEST_VIN_STOCK)
        }
    }

    private fun setupUI() {
        tvVin = findViewById(R.id.tv_vin)
        mUnderCrgView = findViewById(R.id.undercarriage_view)
        tvReset = findViewById(R.id.tv_reset)

        tvBatteryMobile = findViewById(R.id.tv_battery_mobile)
        tvBatteryCamera = findViewById(R.id.tv_battery_camera)
        tvBatteryGlover = findViewById(R.id.tv_battery_glover)

        updateUiElements()

        // Confirming a reset drops any pending start, marks a stop as requested and stops without
        // saving, so nothing from this pass is written.
        tvReset.setOnClickListener {
            mDlgHlp.forceReset {
                if (it == UnderCrgDialog.ActionRequest.Confirm) {
                    mCaptureStatus.isCaptureRequested = false
                    mCaptureStatus.isStopRequested = true
                    stopRecording(false)
                }
            }
        }
    }

    internal fun updateUiElements() {

        /**
         * Update VIN
         */
        mUnderCrgVidPack?.let { pack ->
            val dash = if (pack.stockNumber.isEmpty() || pack.vin.isEmpty()) "" else " - "
            tvVin.text = pack.vin + dash + pack.stockNumber
        }

        /**
         * Update Vehicle Animation
         */
        if (mCaptureStatus.isStartFromFront) {
            mUnderCrgView.goToFront()
        } else {
            mUnderCrgView.goToRear()
        }
    }

    /**
     * Capture
     */

    private fun startRecording() {
        // Each missing device sets the request flag and returns; onGloverConnected or
        // onCameraStatusChanged calls this method again. The glover is checked before the camera.
        if (!mBLGlover.isGloverConnected()) {
            mCaptureStatus.isCaptureRequested = true
            findGlover()
            return
        }

        // A connected type of -1 is treated as "camera not connected" everywhere in this class.
        if (InstaCameraManager.getInstance().cameraConnectedType == -1) {
            mCaptureStatus.isCaptureRequested = true
            tryConnectToCamera()
            return
        }

        mCaptureStatus.isCaptureRequested = false
        mCaptureStatus.isStopRequested = false
        // A pass started here is saved by default; only the reset path passes false into
        // stopRecording.
        mCaptureStatus.saveCapture = true
        startRecordingAfterSwitchToFrontLens()
    }

    internal fun stopRecording(saveCapture: Boolean) {
        // A missing glover triggers a search but does not block the stop; only a missing camera
        // defers it.
        if (!mBLGlover.isGloverConnected()) {
            findGlover()
        }

        if (InstaCameraManager.getInstance().cameraConnectedType == -1) {
            // With isStopRequested set, the capture-status listener installed in
            // onCameraStatusChanged completes the finish once the camera reconnects.
            mCaptureStatus.isStopRequested = true
            tryConnectToCamera()
            return
        }

        mBLGlover.park()
        mCaptureStatus.isRecording = false
        mCaptureStatus.saveCapture = saveCapture
        mDlgHlp.showLoading("Stopping Scan...")
        // The recorded time is read before stopping. onRecordingFinished uses it for the length
        // check and to decide whether the start end flips.
        mCaptureStatus.vidLength = InstaCameraManager.getInstance().currentRecordTime
        if (mCaptureStatus.vidLength > 0) {
            InstaCameraManager.getInstance().stopNormalRecord()
        } else {
            // With no recorded time there is nothing to stop on the camera, so the finish steps
            // run directly.
            onRecordingFinished()
        }
    }

    /**
     * BT Callbacks
     */
    override fun onGloverConnected(device: RemoteDevice) {
        super.onGloverConnected(device)
        if (mCaptureStatus.isCaptureRequested) {
            startRecording()
        }
    }

    /**
     * Glover
     */
    override fun onGloverDisconnected(device: RemoteDevice) {
        // A battery value of 0 makes the display read "connecting" for the glover.
        if (isFinishing) return
        mHardwareStatus.gloverBatteryPercent = 0
        onHardwareStatusUpdate()
    }

    override fun onGloverBatteryChanged(gloverBatteryPercent: Int) {
        mHardwareStatus.gloverBatteryPercent = gloverBatteryPercent
        onHardwareStatusUpdate()
    }

    private fun onHardwareStatusUpdate() {
        // The camera battery reads 0 while no camera is connected, which also shows as
        // "connecting".
        val instaBattery =
            if (InstaCameraManager.getInstance().cameraConnectedType == -1) 0 else InstaCameraManager.getInstance()
                .cameraCurrentBatteryLevel
        mHardwareStatus.instaBatteryPercent = instaBattery

        // The phone's charge comes from the capacity property of the system BatteryManager.
        val bm = TedPermissionProvider.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val batPercent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        tvBatteryMobile.text = "Mobile ${batPercent}%"

        val camPercent = if (mHardwareStatus.instaBatteryPercent <= 0) {
            "connecting"
        } else {
            "${mHardwareStatus.instaBatteryPercent}%"
        }
        tvBatteryCamera.text = "Camera $camPercent"

        val gloverPercent = if (mHardwareStatus.gloverBatteryPercent <= 0) {
            "connecting"
        } else {
            "${mHardwareStatus.gloverBatteryPercent}%"
        }
        tvBatteryGlover.text = "Glover $gloverPercent"

        // Below 10 is red, 10 to 14 is orange, anything higher is gray. For example, 12 gives
        // orange with no blink, and 9 gives red and blinks. A disconnected device at 0 also shows
        // red and blinks.
        val colorMobile =
            if (batPercent < 10) R.color.red_2 else if (batPercent < 15) R.color.orange else R.color.gray_primary
        val colorCamera =
            if (mHardwareStatus.instaBatteryPercent < 10) R.color.red_2 else if (mHardwareStatus.instaBatteryPercent < 15) R.color.orange else R.color.gray_primary
        val colorGlover =
            if (mHardwareStatus.gloverBatteryPercent < 10) R.color.red_2 else if (mHardwareStatus.gloverBatteryPercent < 15) R.color.orange else R.color.gray_primary

        tvBatteryMobile.setTextColor(getColorCompat(this, colorMobile))
        tvBatteryCamera.setTextColor(getColorCompat(this, colorCamera))
        tvBatteryGlover.setTextColor(getColorCompat(this, colorGlover))

        if (batPercent < 10) {
            AnimationUtils.blink(tvBatteryMobile)
        } else {
            tvBatteryMobile.clearAnimation()
        }

        if (mHardwareStatus.instaBatteryPercent < 10) {
            AnimationUtils.blink(tvBatteryCamera)
        } else {
            tvBatteryCamera.clearAnimation()
        }

        if (mHardwareStatus.gloverBatteryPercent < 10) {
            AnimationUtils.blink(tvBatteryGlover)
        } else {
            tvBatteryGlover.clearAnimation()
        }
    }

    /**
     * Camera Callbacks
     */

    override fun onCameraStatusChanged(enabled: Boolean) {
        super.onCameraStatusChanged(enabled)

        if (!enabled) {
            cameraDisconnected()
            return
        }

        onHardwareStatusUpdate()
        // A camera that reconnects with record time already running has a recording left over,
        // which must be stopped before a new one can begin.
        mCaptureStatus.vidLength = InstaCameraManager.getInstance().currentRecordTime
        if (mCaptureStatus.vidLength > 0) {
            // Once the leftover recording stops, this listener resumes a pending start or finishes
            // a pending stop with the returned paths.
            InstaCameraManager.getInstance().setCaptureStatusListener {
                if (mCaptureStatus.isCaptureRequested) {
                    startRecording()
                }

                if (mCaptureStatus.isStopRequested) {
                    onCaptureFinish(it)
                }
            }
            InstaCameraManager.getInstance().stopNormalRecord()
            return
        }

        if (mCaptureStatus.isCaptureRequested) {
            startRecording()
        }
    }

    override fun onCameraConnectError(errorCode: Int) {
        super.onCameraConnectError(errorCode)
        cameraDisconnected()
    }

    private fun cameraDisconnected() {
        if (isFinishing) return
        onHardwareStatusUpdate()
    }

    /**
     * Recording Callback
     */

    override fun onCaptureStarting() {
        // Clears the paths from the previous pass so a failed finish cannot save stale files.
        mCaptureStatus.isRecording = true
        mCaptureStatus.filePaths = arrayOf()
        updateUiElements()
    }

    override fun onCaptureWorking() {
        mDlgHlp.dismiss()
        mRecordingTimer.start()
        // The drive direction follows the start end: starting from the front drives in reverse,
        // and starting from the rear drives forward, each for railDuration.
        if (mCaptureStatus.isStartFromFront) {
            mBLGlover.driveRevers(mGloverSettings.railDuration)
        } else {
            mBLGlover.driveForward(mGloverSettings.railDuration)
        }

        /**
         * Start Scan Animation
         */
        mUnderCrgView.startScanning(railDuration, mCaptureStatus.isStartFromFront)
    }

    override fun onCaptureFinish(filePaths: Array<String>?) {
        // A null path list is handled as a camera failure: the status display is refreshed, and a
        // stop that was already requested still completes with no files.
        if (filePaths == null) {
            cameraDisconnected()
            if (mCaptureStatus.isStopRequested || !mCaptureStatus.isRecording) {
                mCaptureStatus.isRecording = false
                onRecordingFinished()
            }
            return
        }

        mCaptureStatus.isRecording = false
        mCaptureStatus.filePaths = filePaths
        onRecordingFinished()
    }

    internal fun onRecordingFinished() {
        mDlgHlp.dismiss()
        mBLGlover.park()
        mUnderCrgView.stopScanning()
        mRecordingTimer.stop()
        // The start end flips unless this was a requested stop with nothing recorded. A reset
        // before any footage exists therefore keeps the same side for the retry.
        if (mCaptureStatus.vidLength > 0 || !mCaptureStatus.isStopRequested) {
            mCaptureStatus.isStartFromFront = !mCaptureStatus.isStartFromFront
        }
        updateUiElements()
        mDlgHlp.dismiss()
        // A video whose length differs from the rail duration by 30 seconds or more is not saved.
        // With railDuration 60, 45000 ms gives a difference of 15 and is saved, while 20000 ms
        // gives 40 and is skipped.
        val mismatch = (Math.abs(railDuration - mCaptureStatus.vidLength / 1000) >= 30)
        if (mCaptureStatus.saveCapture && !mismatch) {
            saveCapture()
        }

        // The finish dialog is always shown here without the recapture option.
        showActionDialog(false)
    }

    /**
     * Declining a Home or Reset confirmation reopens this dialog with the same option, so the user
     * comes back to the same choice.
     */
    internal fun showActionDialog(showRecaptureAction: Boolean) {
        mDlgHlpFinishedCapture.showCaptureFinished(showRecaptureAction) {
            when (it) {
                UnderCrgDialog.ActionRequest.Home -> {
                    mDlgHlpFinishedCapture.showHome {
                        if (it == UnderCrgDialog.ActionRequest.Confirm) {
                            goHome()
                        } else {
                            showActionDialog(showRecaptureAction)
                        }
                    }
                }
                UnderCrgDialog.ActionRequest.Reset -> {
                    mDlgHlpFinishedCapture.showReset {
                        if (it == UnderCrgDialog.ActionRequest.Confirm) {
                            // A fresh CaptureStatus discards all flags, paths and direction from
                            // earlier passes before a new VIN is asked for.
                            mCaptureStatus = CaptureStatus()
                            updateUiElements()
                            UnderCrgVinStockActivity.start(this@UnderCrgCaptureActivity, null, REQUEST_VIN_STOCK)
                        } else {
                            showActionDialog(showRecaptureAction)
                        }
                    }
                }
                // NewCapture keeps the current CaptureStatus, so the alternating start end carries
                // into the next vehicle.
                UnderCrgDialog.ActionRequest.NewCapture -> {
                    UnderCrgVinStockActivity.start(this@UnderCrgCaptureActivity, null, REQUEST_VIN_STOCK)
                }
                UnderCrgDialog.ActionRequest.ReCapture -> {
                    // Reruns the device checks and start sequence with the current status.
                    startRecording()
                }
                else -> {}
            }
        }
    }

    private fun saveCapture() {
        val filePaths = mCaptureStatus.filePaths
        val oldPack = mUnderCrgVidPack
        // Saving needs at least one file and a pack. Only the first file's name is stored, and the
        // identity fields are copied from the pack.
        if (filePaths != null && filePaths.isNotEmpty() && oldPack != null) {
            val pack = UndercarriageVidPack()
            pack.id = oldPack.id
            pack.capturedDeviceId = InstaCameraManager.getInstance().cameraSerial
            pack.originalFileName = UndercarriageVidPack.getFilename(filePaths[0])
            pack.carType = oldPack.carType
            pack.vin = oldPack.vin
            pack.stockNumber = oldPack.stockNumber
            pack.createTs = System.currentTimeMillis()
            pack.videoStatus = "capturing"
            pack.os = "android"
            // The id is replaced with the value returned by the database call.
            pack.id = DbInteractor.getInstance().saveOrUpdateUndercarriageVid(pack)
            setResult(Activity.RESULT_OK)
        }
        // The pack is cleared whether or not a record was written.
        mUnderCrgVidPack = null
    }

    /**
     * Save Instance State
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Status and pack are stored as JSON strings; the pack key is written only when a pack
        // exists.
        outState.putString("capture_status", JsonUtil.toJson(mCaptureStatus))
        mUnderCrgVidPack?.let {
            outState.putString("under_crg_pack", JsonUtil.toJson(it))
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getString("capture_status")?.let {
            mCaptureStatus = JsonUtil.getPack(it, CaptureStatus::class.java)
        }
        savedInstanceState.getString("under_crg_pack")?.let {
            mUnderCrgVidPack = JsonUtil.getPack(it, UndercarriageVidPack::class.java)
        }

        // Refreshes the VIN text and animation so they reflect the restored status.
        updateUiElements()
    }

    /***
     * Activity Results
     */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VIN_STOCK) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    // The pack arrives as JSON in the "pack" extra. Recording starts as soon as it
                    // is read, without further confirmation.
                    mUnderCrgVidPack = JsonUtil.getPack(it.getStringExtra("pack"), UndercarriageVidPack::class.java)
                    updateUiElements()
                    startRecording()
                }
            } else {
                // Any result other than RESULT_OK from the VIN/stock screen leaves through goHome.
                goHome()
            }
        }
    }

    override fun onBackPressed() {
        // Back goes through the same reset confirmation as the reset button instead of closing the
        // activity.
        tvReset.performClick()
    }
}
