/*
 * Syncs undercarriage videos from the camera to cloud storage in two phases driven by callbacks.
 * First it reads the database entries whose videoStatus is "capturing" into a download queue,
 * joins the camera's Wi-Fi and lists the camera's video works. It then copies each pack's file to
 * the external SD card, deletes the other camera videos and drops the camera Wi-Fi. Next it waits
 * for the database connection flag, uploads each downloaded file, marks it uploaded and deletes
 * the local copy. The two queues, the counters in mSyncStatus and the progress views are shared by
 * both loops; each step calls the next when it finishes.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.arashivision.sdkcamera.camera.InstaCameraManager
import com.arashivision.sdkcamera.camera.callback.ICameraChangedCallback
import com.arashivision.sdkcamera.camera.callback.ICameraOperateCallback
import com.arashivision.sdkmedia.work.WorkUtils
import com.arashivision.sdkmedia.work.WorkWrapper
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.ExSdCardManager
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.ext.getColorCompat
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.thanosfisherman.wifiutils.WifiConnectorBuilder
import com.thanosfisherman.wifiutils.WifiUtils
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.Callable

class UnderCrgSyncActivity: ScreenOnActivity(), ICameraChangedCallback {

    /**
     * Downloaded, notExistOnCam and errDownloading together count the packs the download loop has
     * finished with, and that sum is compared with dbPackageCount. isSyncing starts as true, so
     * going back asks for confirmation until the sync ends.
     */
    data class SyncStatus(
        var dbPackageCount: Int = 0,
        var camReadFileCount: Int = 0,
        var downloadedCount: Int = 0,
        var notExistOnCamCount: Int = 0,
        var errDownloadingCount: Int = 0,
        var uploadedCount: Int = 0,
        var errUploadingCount: Int = 0,
        var isCameraConnected: Boolean = false,
        var isCameraFileRead: Boolean = false,
        var isInternetConnected: Boolean = false,
        var isSyncing: Boolean = true,
        var isInternetNetworkCallbackRegistered: Boolean = false,
    )

    companion object {
        /**
         * Launches the sync screen with startActivityForResult, so the caller hears back under
         * requestCode when this activity finishes.
         */
        fun start(context: AppCompatActivity, requestCode: Int) {
            context.startActivityForResult(Intent(context, UnderCrgSyncActivity::class.java), requestCode)
        }
    }

    /**
     * Incremented by each connectToCamera call; the connection-failure handler stops retrying once
     * it reaches 25.
     */
    private var connectingRetries: Int = 0
    private lateinit var mNetworkManager: WifiConnectorBuilder.WifiUtilsBuilder
    private lateinit var mPrefMgr: PrefManager
    private lateinit var mGloverSettings: GloverSettings
    private lateinit var mExSdCardManager: ExSdCardManager
    private val mTaskRunner = TaskRunner()
    /**
     * Main-looper handler for the delayed camera reconnects and the delayed upload start;
     * onDestroy clears everything posted to it.
     */
    private val mRetryerHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Packs still to download. A pack whose download fails for a reason other than a missing
     * camera file is added again at the tail.
     */
    private val mDownloadingQueue: Queue<UndercarriageVidPack> = LinkedList<UndercarriageVidPack>()
    /**
     * Only packs whose download succeeded, or whose file was already on the SD card, are queued
     * here.
     */
    private val mUploadingQueue: Queue<UndercarriageVidPack> = LinkedList<UndercarriageVidPack>()
    /**
     * The camera's video works, used to match packs and then to choose which camera files to
     * delete.
     */
    private var mCameraFileList: ArrayList<WorkWrapper> = ArrayList()
    /**
     * originalFileName of each pack that ran out of download retries; works matching these stay on
     * the camera.
     */
    private val mFailedFileNames = ArrayList<String>()
    private val mSyncStatus = SyncStatus()

    private lateinit var prgVideos: ProgressBar
    private lateinit var prgDownload: ProgressBar
    private lateinit var prgPartialDownload: ProgressBar
    private lateinit var prgUpload: ProgressBar
    private lateinit var prgPartialUpload: ProgressBar
    private lateinit var tvGeneralStatus: TextView
    private lateinit var tvVideosStatus: TextView
    private lateinit var tvDownloadStatus: TextView
    private lateinit var tvPartialDownloadStatus: TextView
    private lateinit var tvUploadStatus: TextView
    private lateinit var tvPartialUploadStatus: TextView
    private lateinit var btnBackToHome: Button
    /**
     * A pack whose actionRetryCount starts at 0 gets up to six attempts: the first and five
     * re-queues.
     */
    private val MAX_RETRY_ENTITY = 5

    /**
     * Settings and the network builder must exist before startSyncing, which can reach
     * connectToCamera; views must be bound before any callback writes to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_under_crg_sync)
        mNetworkManager = WifiUtils.withContext(applicationContext)
        mPrefMgr = PrefManager(this)
        mGloverSettings = mPrefMgr.getGloverSettings()
        mExSdCardManager = ExSdCardManager(this)

        setupToolbar()
        setupUI()
        startSyncing()
    }

    private fun setupToolbar() {
        // The !! throws if the activity's theme gives no support action bar.
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        title = "Uploading"
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through onBackPressed, so it also asks before stopping a
        // running sync.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    private fun setupUI() {
        prgVideos = findViewById(R.id.prg_videos)
        prgDownload = findViewById(R.id.prg_download)
        prgPartialDownload = findViewById(R.id.prg_partial_download)
        prgUpload = findViewById(R.id.prg_upload)
        prgPartialUpload = findViewById(R.id.prg_partial_upload)

        tvGeneralStatus = findViewById(R.id.tv_general_status)
        tvVideosStatus = findViewById(R.id.tv_videos_status)
        tvDownloadStatus = findViewById(R.id.tv_download_status)
        tvPartialDownloadStatus = findViewById(R.id.tv_partial_download_status)
        tvUploadStatus = findViewById(R.id.tv_upload_status)
        tvPartialUploadStatus = findViewById(R.id.tv_partial_upload_status)

        btnBackToHome = findViewById(R.id.btn_back_to_home)
        // Shown once every pack is handled, or when there is nothing to sync.
        btnBackToHome.visibility = View.INVISIBLE
        btnBackToHome.setOnClickListener {
            finish()
        }
    }

    /**
     * The camera step starts only after a successful read that found at least one pack. Otherwise
     * the sync ends here and the back button is shown.
     */
    private fun startSyncing() {
        tvVideosStatus.text = "Preparing undercarriage data"
        fetchWaitingForUploadVideo { isSuccess ->
            prgVideos.visibility = View.INVISIBLE
            if(isSuccess) {
                if (mSyncStatus.dbPackageCount > 0) {
                    tvVideosStatus.text = "${mSyncStatus.dbPackageCount} video[s] need to be processed."
                    connectToCamera()
                } else {
                    tvVideosStatus.text = "There is no undercarriage video to process"
                    mSyncStatus.isSyncing = false
                    btnBackToHome.visibility = View.VISIBLE
                }
            } else {
                tvVideosStatus.text = "Could not read undercarriage data from sever"
                mSyncStatus.isSyncing = false
                btnBackToHome.visibility = View.VISIBLE
            }
        }
    }

    private fun fetchWaitingForUploadVideo(callback: (Boolean) -> Unit) {
        mDownloadingQueue.clear()
        // One read of the matching entries. Each child becomes a pack that is queued and counted.
        // An empty result still reports success, and only a cancelled read reports failure.
        DbRef.getInstance().getUndercarriageRef("videoStatus" , "capturing").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (data in dataSnapshot.children) {
                    val pack = UndercarriageVidPack()
                    pack.fillFromDataSnapshot(data)
                    mDownloadingQueue.add(pack)
                    mSyncStatus.dbPackageCount++
                }
                callback(true)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                callback(false)
            }
        })
    }

    /**
     * Joins the Wi-Fi network named after the camera, using its pin, with a 30 second timeout. On
     * success the activity registers for camera status changes and opens the camera. On failure it
     * retries one second later while connectingRetries is below 25. The 25th call sets it to 25,
     * so 25 attempts are made before the red message stays.
     */
    private fun connectToCamera() {
        connectingRetries++
        val ssid = mGloverSettings.camera.name
        val pin = mGloverSettings.camera.pin
        mNetworkManager.connectWith(ssid, pin).setTimeout(30000).onConnectionResult(
            object : ConnectionSuccessListener {
                override fun success() {
                    // The connection result can arrive after the activity is gone; registering
                    // then would tie a destroyed activity to the camera manager.
                    if (isDestroyed) return
                    InstaCameraManager.getInstance().registerCameraChangedCallback(this@UnderCrgSyncActivity)
                    InstaCameraManager.getInstance().openCamera(2)
                }

                override fun failed(errorCode: ConnectionErrorCode) {
                    this@UnderCrgSyncActivity.runOnUiThread {
                        if (isDestroyed) return@runOnUiThread
                        if(connectingRetries < 25) {
                            tvGeneralStatus.text = "Could not connect to camera $ssid\nAttempting to reconnect (${connectingRetries})"
                            mRetryerHandler.postDelayed(Runnable { connectToCamera() }, 1000)
                        } else {
                            tvGeneralStatus.setTextColor(getColorCompat(this@UnderCrgSyncActivity, R.color.red))
                            tvGeneralStatus.text = "Camera is not available $ssid\nPlease turn it on and try again"
                        }
                    }
                }
            }
        ).start()
    }

    /**
     * On connect it resumes downloading with the cached work list when isCameraFileRead is set, or
     * reads the camera's video works first. On disconnect it reconnects only while packs remain
     * unprocessed.
     */
    override fun onCameraStatusChanged(enabled: Boolean) {
        mSyncStatus.isCameraConnected = enabled
        if(mSyncStatus.isCameraConnected) {
            tvGeneralStatus.setTextColor(getColorCompat(this@UnderCrgSyncActivity, R.color.green))
            tvGeneralStatus.text = "Camera is connected."
            if(mSyncStatus.isCameraFileRead) {
                startDownloadFromCamera()
            } else {
                tvDownloadStatus.text = "Reading video files from the camera..."
                readCameraFiles { cameraVidList: List<WorkWrapper> ->
                    mCameraFileList.clear()
                    mCameraFileList.addAll(cameraVidList)
                    mSyncStatus.camReadFileCount = mCameraFileList.size
                    startDownloadFromCamera()
                }
            }
        } else {
            // For example, with 3 packs of which 2 are processed, a lost camera triggers a
            // reconnect. Once all 3 are processed, a disconnect is ignored.
            if(mSyncStatus.downloadedCount + mSyncStatus.notExistOnCamCount + mSyncStatus.errDownloadingCount < mSyncStatus.dbPackageCount) {
                tvGeneralStatus.setTextColor(getColorCompat(this@UnderCrgSyncActivity, R.color.green))
                tvGeneralStatus.text = "Attempting camera connection..."
                connectToCamera()
            }
        }
    }

    /**
     * The listing runs through TaskRunner off the calling thread. A null result never reaches
     * callback, so downloading does not start.
     */
    private fun readCameraFiles(callback: (List<WorkWrapper>) -> Unit) {
        mTaskRunner.executeAsync(CameraVideoFileList(), object : Callback<List<WorkWrapper>?> {
            override fun onComplete(result: List<WorkWrapper>?) {
                result?.let{ callback(it) }
            }
        })
    }

    /**
     * One step of the download loop; every outcome goes through oneDownloaded, which calls back
     * here until the queue is empty. While the camera is disconnected it returns and leaves the
     * queue untouched, and onCameraStatusChanged restarts it after reconnecting.
     */
    private fun startDownloadFromCamera() {
        val idx = mSyncStatus.downloadedCount + mSyncStatus.notExistOnCamCount + mSyncStatus.errDownloadingCount
        tvDownloadStatus.text = "${idx + 1} of ${mSyncStatus.dbPackageCount} downloading..."

        if(!mSyncStatus.isCameraConnected) {
            return
        }

        if (mDownloadingQueue.isEmpty()) {
            allDownloaded()
        } else {
            val pack = mDownloadingQueue.poll()
            try {
                // The work is matched by its first URL containing originalFileName. first() throws
                // on a work without URLs, and the catch below turns that into a retryable failure.
                val cameraWork = mCameraFileList.firstOrNull { it.getUrls(true).first().contains(pack.originalFileName) }
                val outputPath: String = mExSdCardManager.exSdPath(pack.getVidFilename())
                val outputFile = File(outputPath)
                // A file already at the output path counts as downloaded without contacting the
                // camera.
                if (outputFile.exists()) {
                    prgPartialDownload.progress = 100
                    tvPartialDownloadStatus.text = "100%"
                    oneDownloaded(pack, cameraWork, isSuccessful = true)
                }
                else if(cameraWork == null) {
                    oneDownloaded(pack, null, isSuccessful = false, isFileExist = false)
                }
                else {
                    val fileUrls = cameraWork.getUrls(true)
                    // The URL to fetch must end with the pack's video filename, while the work
                    // itself was matched on originalFileName.
                    val url = fileUrls.firstOrNull { cameraUrl -> cameraUrl.endsWith(pack.getVidFilename()) }
                    if (url != null) {
                        // The download task reports progress from its own thread, so the views are
                        // updated through runOnUiThread.
                        val progressCallback = { progress: Int -> runOnUiThread {
                            prgPartialDownload.progress = progress
                            tvPartialDownloadStatus.text = "$progress%"
                        }}
                        mTaskRunner.executeAsync(CameraVideoFileDownload(url, outputPath, progressCallback), object : Callback<Long?> {
                            override fun onComplete(result: Long?) {
                                // Nothing written is a failed download; its file goes, so a retry
                                // does not take it as downloaded.
                                val isDownloaded = (result ?: 0L) > 0
                                if (!isDownloaded) File(outputPath).delete()
                                oneDownloaded(pack, cameraWork, isSuccessful = isDownloaded)
                            }
                        })
                    } else {
                        oneDownloaded(pack, null, isSuccessful = false)
                    }
                }
            } catch (e: Exception) {
                oneDownloaded(pack, null, isSuccessful = false)
            }
        }
    }

    /**
     * Success queues the pack for upload and resets its retry count. A file missing from the
     * camera is only counted. Any other failure re-queues the pack or, after MAX_RETRY_ENTITY
     * retries, records it as failed. The loop then continues with the next pack.
     */
    private fun oneDownloaded(pack: UndercarriageVidPack, cameraWork: WorkWrapper?, isSuccessful: Boolean, isFileExist: Boolean = true) {
        if(isSuccessful) {
            mSyncStatus.downloadedCount++
            pack.actionRetryCount = 0
            mUploadingQueue.add(pack)
        } else {
            if(!isFileExist) {
                mSyncStatus.notExistOnCamCount++
                tvVideosStatus.text = "${mSyncStatus.dbPackageCount} video[s] need to be processed.\nCouldn't find ${mSyncStatus.notExistOnCamCount} video file[s] on the camera."
            } else {
                if(pack.actionRetryCount < MAX_RETRY_ENTITY) {
                    pack.actionRetryCount++
                    mDownloadingQueue.add(pack)
                } else {
                    mSyncStatus.errDownloadingCount++
                    mFailedFileNames.add(pack.originalFileName)
                }
            }
        }
        // Integer percentage of finished packs; for example, 2 downloaded and 1 missing out of 4
        // gives 300 / 4 = 75. dbPackageCount is at least 1, because this phase only starts when
        // packs were found.
        val value = 100 * (mSyncStatus.downloadedCount + mSyncStatus.notExistOnCamCount + mSyncStatus.errDownloadingCount)
        prgDownload.progress = value / mSyncStatus.dbPackageCount
        startDownloadFromCamera()
    }

    /**
     * A null work reports false at once. Otherwise callback runs with the outcome the camera SDK
     * reports.
     */
    private fun deleteCameraFile(cameraWork: WorkWrapper?, callback: (Boolean) -> Unit) {
        if (cameraWork == null) {
            callback(false)
            return
        }
        InstaCameraManager.getInstance().deleteFileList(cameraWork.getUrlsForDelete().toList(), object : ICameraOperateCallback {
            override fun onSuccessful() {
                mCameraFileList.remove(cameraWork)
                callback(true)
            }
            override fun onFailed() {
                callback(false)
            }
            override fun onCameraConnectError() {
                callback(false)
            }
        })
    }

    /**
     * Runs once per remaining camera file. Every video work not kept for a failed pack is deleted,
     * including works that match no pack, and each delete re-enters this method. When the list is
     * empty it moves to the upload phase.
     */
    private fun allDownloaded() {
        // Clear the remaining video files from the camera one by one before switching to the internet,
        // keeping those that failed to download so a later sync can fetch them
        mCameraFileList.removeAll { work -> mFailedFileNames.any { work.getUrls(true).first().contains(it) } }
        if(!mCameraFileList.isEmpty()) {
            // Each work leaves the list before its delete, so a failed delete moves on to the next.
            deleteCameraFile(mCameraFileList.removeAt(0)) {
                allDownloaded()
            }
            return
        }
        tvDownloadStatus.text = "${mSyncStatus.downloadedCount} video file[s] have been downloaded." +
                if(mSyncStatus.errDownloadingCount > 0) {
                    "\nCouldn't download ${mSyncStatus.errDownloadingCount} video file[s] from camera."
                } else { "" }
        // Unregistering before the Wi-Fi disconnect means the camera loss it causes never reaches
        // onCameraStatusChanged.
        InstaCameraManager.getInstance().unregisterCameraChangedCallback(this)

        // This listener is told the current connection state and each later change, and its true
        // value starts the upload loop.
        DbRef.getInstance().getConnectionRef().addValueEventListener(mFirebaseConnectionListener)
        mNetworkManager.disconnect(object: DisconnectionSuccessListener {
            override fun success() { }
            override fun failed(errorCode: DisconnectionErrorCode) { }
        })
    }

    /**
     * A single Runnable instance lets removeCallbacks cancel a pending upload start.
     */
    private val mUploadRunnable = Runnable { startUploadToServer() }
    /**
     * One step of the upload loop, mirroring the download loop. While the connection flag is false
     * it returns, and the connection listener starts it again five seconds after the flag turns
     * true.
     */
    private fun startUploadToServer() {
        val idx = mSyncStatus.uploadedCount + mSyncStatus.errUploadingCount
        tvUploadStatus.text = "${idx + 1} of ${mSyncStatus.downloadedCount} Uploading..."

        if(!mSyncStatus.isInternetConnected) {
            return
        }

        if(mUploadingQueue.isEmpty()) {
            allUploaded()
        } else {
            val pack = mUploadingQueue.poll()
            try {
                val outF: String = mExSdCardManager.exSdPath(pack.getVidFilename())
                val fileForUpload = File(outF)
                val auth = AuthRef.getInstance()
                // The storage path uses the user id, the pack id and originalFileName, while the
                // local file is named by getVidFilename.
                val s3File = StorageRef.getInstance().getUndercarriageRef(auth.getUserId(), pack.id, pack.originalFileName)
                s3File.putFile(Uri.fromFile(fileForUpload))
                    .addOnProgressListener {
                        (100.0F * it.bytesTransferred / it.totalByteCount).apply {
                            prgPartialUpload.progress = toInt()
                            tvPartialUploadStatus.text = "${toInt()}%"
                        }
                    }
                    .addOnCompleteListener {
                        // Runs for both success and failure, so every upload reaches oneUploaded.
                        oneUploaded(pack, it.isSuccessful)
                    }
            } catch (e: Exception) {
                oneUploaded(pack, isSuccessful = false)
            }
        }
    }

    /**
     * Success marks the pack uploaded in the database and deletes the local copy. A failure
     * re-queues the pack until MAX_RETRY_ENTITY retries are used, then counts it as an error.
     */
    private fun oneUploaded(pack: UndercarriageVidPack, isSuccessful: Boolean) {
        if(isSuccessful) {
            mSyncStatus.uploadedCount++
            pack.actionRetryCount = 0
            DbInteractor.getInstance().setUndercarriageVidUploaded(pack)
            mExSdCardManager.delete(pack.getVidFilename())
        } else {
            if(pack.actionRetryCount < MAX_RETRY_ENTITY) {
                pack.actionRetryCount++
                mUploadingQueue.add(pack)
            } else {
                mSyncStatus.errUploadingCount++
            }
        }
        // downloadedCount is at least 1 here, because packs reach the upload queue only through
        // successful downloads. For example, 1 uploaded and 1 error out of 3 gives 200 / 3 = 66.
        val value = 100 * (mSyncStatus.uploadedCount + mSyncStatus.errUploadingCount)
        prgUpload.progress = value / mSyncStatus.downloadedCount
        startUploadToServer()
    }

    private fun allUploaded() {
        tvUploadStatus.text = "${mSyncStatus.uploadedCount} video file[s] have been uploaded." +
                if (mSyncStatus.errUploadingCount > 0) {
                    "\nCouldn't upload ${mSyncStatus.errUploadingCount} video file[s]."
                } else { "" }

        // Releasing before showing the button also clears isSyncing, so going back no longer asks
        // for confirmation.
        releaseResources()
        btnBackToHome.visibility = View.VISIBLE
    }

    /**
     * Reached both from allUploaded and from onDestroy. It stops listening for connection changes
     * and camera status and cancels a pending upload start.
     */
    private fun releaseResources() {
        mSyncStatus.isSyncing = false
        mRetryerHandler.removeCallbacks(mUploadRunnable)
        DbRef.getInstance().getConnectionRef().removeEventListener(mFirebaseConnectionListener)
        InstaCameraManager.getInstance().unregisterCameraChangedCallback(this)
    }

    /**
     * A null value counts as disconnected. Each true value cancels any pending start and posts a
     * new one five seconds later, so repeated true events lead to one delayed start. A false value
     * only updates the status; the upload loop stops at its next connection check.
     */
    private val mFirebaseConnectionListener = object: ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            mSyncStatus.isInternetConnected = snapshot.getValue(Boolean::class.java) ?: false
            if (mSyncStatus.isInternetConnected) {
                tvGeneralStatus.setTextColor(getColorCompat(this@UnderCrgSyncActivity, R.color.green))
                tvGeneralStatus.text = "Internet is connected."
                mRetryerHandler.removeCallbacks(mUploadRunnable)
                mRetryerHandler.postDelayed(mUploadRunnable, 5000)
            } else {
                tvGeneralStatus.setTextColor(getColorCompat(this@UnderCrgSyncActivity, R.color.red_2))
                tvGeneralStatus.text = "Attempting internet connection..."
            }
        }
        override fun onCancelled(error: DatabaseError) { }
    }

    override fun onBackPressed() {
        if(mSyncStatus.isSyncing) {
            // Only the dialog's confirming button leaves the activity; onDestroy then releases the
            // listeners.
            DialogHelper.showAlertDialog(this, "Warning", "Are you sure you want to stop syncing?", "stop syncing", "no") {
                _, _ -> super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending reconnect and upload start posted to this handler.
        mRetryerHandler.removeCallbacksAndMessages(null)
        releaseResources()
    }

    /**
     * Runs through TaskRunner. It builds the works from the camera manager's URL and info lists
     * and keeps only videos.
     */
    class CameraVideoFileList : Callable<List<WorkWrapper>?> {
        override fun call(): List<WorkWrapper> {
            val manager = InstaCameraManager.getInstance()
            return WorkUtils.getAllCameraWorks(
                manager.getCameraHttpPrefix(),
                manager.getCameraInfoMap(),
                manager.getAllUrlList(),
                manager.getRawUrlList(),
                manager.getAllInsDataList()
            )!!.filter { work -> work.isVideo }
        }
    }

    /**
     * Writes the file at link to path and returns the bytes written, or 0 when a
     * FileNotFoundException is thrown or the transfer fails with an IOException.
     */
    class CameraVideoFileDownload(private val link: String, private val path: String,
                                  private val progress: ((Int) -> Unit)?)
        : Callable<Long?> {
        /**
         * Only a FileNotFoundException while opening the connection is turned into 0 here.
         * Progress is the whole-number percentage of contentLengthLong; for example, 8192 of 32768
         * bytes gives 25.
         */
        override fun call(): Long {
            val url = URL(link)
            var connection: URLConnection
            var totalLength: Long
            var inputStream: InputStream
            try {
                // This connection gives the content length and the data stream, which is closed
                // after reading.
                connection = url.openConnection()
                connection.connect()
                totalLength = connection.contentLengthLong
                inputStream = connection.getInputStream()
            } catch (e: FileNotFoundException) {
                return 0
            }
            // use closes both streams whether the copy ends normally or throws; the caller deletes
            // the file when 0 comes back.
            return try {
                inputStream.use { input ->
                    FileOutputStream(File(path)).use { output ->
                        val data = ByteArray(1024*8)
                        var count: Int = input.read(data)
                        var total: Long = 0
                        // read returns -1 at the end of the stream, which ends the loop; a read of
                        // 0 bytes only writes nothing and reads again.
                        while (count >= 0) {
                            output.write(data, 0, count)
                            total += count
                            val progressValue: Int = (100 * total / totalLength).toInt()
                            progress?.invoke(progressValue)
                            count = input.read(data)
                        }
                        total
                    }
                }
            } catch (e: IOException) {
                0
            }
        }
    }
}
