/*
 * Runs a pre-upload checklist for undercarriage videos and, once every step passes, closes itself
 * and opens UnderCrgSyncActivity. Each step starts only from the previous step's callback: count
 * waiting videos in Firebase, compare estimated size with free external storage, join the camera's
 * Wi-Fi and wait for the camera to report enabled, then drop that Wi-Fi and wait for Firebase to
 * report a connection. The four status TextViews, mCameraRetry and the start button are shared
 * across these callbacks. Any failing step re-enables the button so the user can run the check
 * again.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.arashivision.sdkcamera.camera.InstaCameraManager
import com.arashivision.sdkcamera.camera.callback.ICameraChangedCallback
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.ExSdCardManager
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.UnderCrgDialog
import com.selvefen.glo3d.ext.getColorCompat
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.PrefManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.thanosfisherman.wifiutils.WifiConnectorBuilder
import com.thanosfisherman.wifiutils.WifiUtils
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener

class UnderCrgSyncPreparingActivity : ScreenOnActivity(), ICameraChangedCallback {

  lateinit var btnStartSync: Button

  private lateinit var mPrefMgr: PrefManager
  private var mDlgHlp: UnderCrgDialog? = null

  /**
   * The button click goes to startUploading only while this is true; otherwise it starts a new
   * check run.
   */
  private var isAllChecked = false
  private lateinit var mNetworkManager: WifiConnectorBuilder.WifiUtilsBuilder
  private lateinit var mGloverSettings: GloverSettings
  /**
   * Set to 0 by startChecking and raised by one on each connectToCamera call; failures retry while
   * it is below 25, so a run starting at 0 makes at most 25 attempts.
   */
  var mCameraRetry = 0

  private lateinit var tvVideosStatus: TextView
  private lateinit var tvStorageStatus: TextView
  private lateinit var tvCameraNetworkStatus: TextView
  private lateinit var tvInternetNetworkStatus: TextView

  /**
   * Stays attached while the connection value is false and only updates the text; the first true
   * value detaches it, so the move to the upload screen happens once.
   */
  private val mFirebaseConnectionListener = object : ValueEventListener {
    override fun onDataChange(p0: DataSnapshot) {
      val connected = p0.getValue(Boolean::class.java) ?: false
      if (connected) {
        DbRef.getInstance().getConnectionRef().removeEventListener(this)
        tvInternetNetworkStatus.text = "✔ Internet available."
        tvInternetNetworkStatus.setTextColor(
          getColorCompat(this@UnderCrgSyncPreparingActivity, R.color.green)
        )
        allChecked()
      } else {
        tvInternetNetworkStatus.text = "Attempt internet connection..."
        tvInternetNetworkStatus.setTextColor(
          getColorCompat(this@UnderCrgSyncPreparingActivity, R.color.red)
        )
      }
    }

    override fun onCancelled(p0: DatabaseError) {
    }
  }

  /**
   * Returns railDuration times 12,800,000 times videoCount; e.g. railDuration 10 and 3 videos give
   * 10 × 12,800,000 × 3 = 384,000,000. The L suffix keeps the product in Long arithmetic.
   */
  private fun estimateVideoSize(videoCount: Int): Long {
    return mGloverSettings.railDuration * 12_800_000L * videoCount
  }

  /**
   * Settings and the Wi-Fi builder are lateinit and used by the check steps, so they are set
   * before setupUI wires the button.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_under_crg_sync_preparing)
    mDlgHlp = UnderCrgDialog(this)
    mPrefMgr = PrefManager(this)
    mGloverSettings = mPrefMgr.getGloverSettings()
    mNetworkManager = WifiUtils.withContext(applicationContext)
    setupToolbar()
    setupUI()
  }

  private fun setupToolbar() {
    // The !! throws if the activity's theme provides no action bar.
    val ab = supportActionBar!!
    ab.setHomeButtonEnabled(true)
    ab.setDisplayHomeAsUpEnabled(true)
    ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
    title = "Upload Check List"
  }

  /**
   * The toolbar's up arrow behaves like back; any other item returns false without calling super.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      onBackPressed()
      return true
    }
    return false
  }

  private fun setupUI() {
    btnStartSync = findViewById(R.id.btn_start_sync)
    tvVideosStatus = findViewById(R.id.tv_videos_status)
    tvStorageStatus = findViewById(R.id.tv_storage_status)
    tvCameraNetworkStatus = findViewById(R.id.tv_camera_network_status)
    tvInternetNetworkStatus = findViewById(R.id.tv_internet_network_status)

    btnStartSync.setOnClickListener {
      if (isAllChecked) {
        startUploading()
      } else {
        startChecking()
      }
    }

    tvVideosStatus.text = "Video checking..."
    tvVideosStatus.setTextColor(getColorCompat(this, R.color.gray_secondary))
    // Every row starts hidden and is made visible only when its step begins, so the visible rows
    // show how far a run got.
    tvVideosStatus.visibility = View.INVISIBLE

    tvStorageStatus.text = "Storage checking..."
    tvStorageStatus.setTextColor(getColorCompat(this, R.color.gray_secondary))
    tvStorageStatus.visibility = View.INVISIBLE

    tvCameraNetworkStatus.text = "Camera checking..."
    tvCameraNetworkStatus.setTextColor(getColorCompat(this, R.color.gray_secondary))
    tvCameraNetworkStatus.visibility = View.INVISIBLE

    tvInternetNetworkStatus.text = "Internet checking..."
    tvInternetNetworkStatus.setTextColor(getColorCompat(this, R.color.gray_secondary))
    tvInternetNetworkStatus.visibility = View.INVISIBLE
  }

  /**
   * Disabling the button stops a second tap from starting a parallel run; only the failure
   * branches of later steps enable it again.
   */
  private fun startChecking() {
    mCameraRetry = 0
    isAllChecked = false
    btnStartSync.text = "Checking..."
    btnStartSync.isEnabled = false

    tvVideosStatus.text = "Videos checking..."
    tvVideosStatus.setTextColor(getColorCompat(this, R.color.gray_secondary))
    tvVideosStatus.visibility = View.INVISIBLE

    tvStorageStatus.text = "Storage Checking..."
    tvStorageStatus.setTextColor(getColorCompat(this, R.color.gray_secondary))
    tvStorageStatus.visibility = View.INVISIBLE

    tvCameraNetworkStatus.text = "Camera Network Checking..."
    tvCameraNetworkStatus.setTextColor(getColorCompat(this, R.color.gray_secondary))
    tvCameraNetworkStatus.visibility = View.INVISIBLE

    tvInternetNetworkStatus.text = "Internet Network Checking..."
    tvInternetNetworkStatus.setTextColor(getColorCompat(this, R.color.gray_secondary))
    tvInternetNetworkStatus.visibility = View.INVISIBLE

    tvVideosStatus.visibility = View.VISIBLE
    fetchWaitingForUploadVideo { videosCount ->
      if (videosCount <= 0) {
        btnStartSync.text = "Start Checking"
        btnStartSync.isEnabled = true

        tvVideosStatus.text = "There is no video for processing!"
        tvVideosStatus.setTextColor(getColorCompat(this, R.color.red))
        return@fetchWaitingForUploadVideo
      }

      tvVideosStatus.text = "✔ $videosCount videos need to be processed."
      tvVideosStatus.setTextColor(getColorCompat(this, R.color.green))

      tvStorageStatus.visibility = View.VISIBLE
      checkStorage(videosCount) { hasEnoughSpace ->
        if (!hasEnoughSpace) {
          // The storage row has already been painted red by checkStorage, so only the button is
          // reset here.
          btnStartSync.text = "Start Checking"
          btnStartSync.isEnabled = true
        } else {
          connectToCamera()
        }
      }
    }
  }

  /**
   * Reads the referenced node once, builds an UndercarriageVidPack from each child and counts
   * those whose isWaitingForUpload is true. The result reaches the callback on the main thread
   * after a 1 second delay; a cancelled read calls back at once with 0.
   */
  private fun fetchWaitingForUploadVideo(callback: (videosCount: Int) -> Unit) {
    DbRef.getInstance().getUndercarriageRef("videoStatus", "capturing")
      .addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
          var videosCount = 0
          dataSnapshot.children.forEach {
            val uCP = UndercarriageVidPack()
            uCP.fillFromDataSnapshot(it)
            if (uCP.isWaitingForUpload()) {
              videosCount++
            }
          }
          Handler(Looper.getMainLooper()).postDelayed({
            callback(videosCount)
          }, 1000)
        }

        override fun onCancelled(databaseError: DatabaseError) {
          callback(0)
        }
      })
  }

  private fun checkStorage(videoCount: Int, callback: (hasEnoughSpace: Boolean) -> Unit) {
    val exManager = ExSdCardManager(this)
    val requiredSpace = estimateVideoSize(videoCount)
    val freeSpace = exManager.freeMemory()
    // Strict comparison, so free space exactly equal to the estimate fails; e.g. 384,000,000
    // required against 500,000,000 free passes and gets the ✔ prefix.
    val hasEnoughSpace = requiredSpace < freeSpace
    var text = "${exManager.bytesToHuman(freeSpace)} Storage Space Available."
    if (hasEnoughSpace) {
      text = "✔ $text"
    }
    // The result is shown and passed on only after a 1 second delay on the main thread.
    Handler(Looper.getMainLooper()).postDelayed({
      tvStorageStatus.setTextColor(
        getColorCompat(
          this,
          if (hasEnoughSpace) R.color.green else R.color.red
        )
      )
      tvStorageStatus.text =
        "${exManager.bytesToHuman(requiredSpace)} Storage Space Required.\n$text"
      callback(hasEnoughSpace)
    }, 1000)
  }

  /**
   * Joins the Wi-Fi network named by the camera settings with the pin as its password, waiting up
   * to 15 seconds. On success this activity is registered for camera status callbacks and the
   * camera is opened; the next step runs from onCameraStatusChanged.
   */
  internal fun connectToCamera() {
    mCameraRetry++
    tvCameraNetworkStatus.visibility = View.VISIBLE
    val name = mGloverSettings.camera.name
    val pin = mGloverSettings.camera.pin
    mNetworkManager
      .connectWith(name, pin)
      .setTimeout(15000)
      .onConnectionResult(object : ConnectionSuccessListener {
        override fun success() {
          InstaCameraManager.getInstance().registerCameraChangedCallback(this@UnderCrgSyncPreparingActivity)
          InstaCameraManager.getInstance().openCamera(2)
        }

        override fun failed(errorCode: ConnectionErrorCode) {
          runOnUiThread {
            if (mCameraRetry < 25) {
              tvCameraNetworkStatus.text =
                "Could not connect to camera $name\nRetry connecting (${mCameraRetry})"
              // Retries right away; the only spacing between attempts is the 15 second timeout.
              connectToCamera()
            } else {
              tvCameraNetworkStatus.setTextColor(getColorCompat(this@UnderCrgSyncPreparingActivity, R.color.red))
              tvCameraNetworkStatus.text =
                "Camera is not available $name\nPlease turn it on and try again"
              btnStartSync.text = "Start Checking"
              btnStartSync.isEnabled = true
            }
          }
        }
      })
      .start()
  }

  /**
   * Unregistering on the first enabled report keeps later status changes from starting the
   * internet step again. A disabled report only updates the text and waits.
   */
  override fun onCameraStatusChanged(enabled: Boolean) {
    if (enabled) {
      tvCameraNetworkStatus.setTextColor(getColorCompat(this, R.color.green))
      tvCameraNetworkStatus.text = "✔ ${mGloverSettings.camera.name} available."
      InstaCameraManager.getInstance().unregisterCameraChangedCallback(this)
      connectToInternet()
    } else {
      tvCameraNetworkStatus.setTextColor(getColorCompat(this, R.color.red))
      tvCameraNetworkStatus.text = "Attempt camera connection..."
    }
  }

  /**
   * The Firebase listener is attached before leaving the camera's Wi-Fi, so it sees the connection
   * once the device is back on another network. If the disconnect fails, the flow returns to the
   * camera step without resetting mCameraRetry.
   */
  private fun connectToInternet() {
    tvInternetNetworkStatus.visibility = View.VISIBLE
    DbRef.getInstance().getConnectionRef().addValueEventListener(mFirebaseConnectionListener)
    mNetworkManager.disconnect(object : DisconnectionSuccessListener {
      override fun success() {
      }

      override fun failed(errorCode: DisconnectionErrorCode) {
        connectToCamera()
      }
    })
  }

  private fun allChecked() {
    startUploading()
  }

  private fun startUploading() {
    finish()
    // Called after finish(); the activity is still a usable context here because it is not
    // destroyed until later.
    UnderCrgSyncActivity.start(this, 0)
  }

  /**
   * Detaches both listeners so a run that is still in progress cannot update views or open the
   * upload screen after this activity is gone.
   */
  override fun onDestroy() {
    super.onDestroy()
    DbRef.getInstance().getConnectionRef().removeEventListener(mFirebaseConnectionListener)
    InstaCameraManager.getInstance().unregisterCameraChangedCallback(this)
  }

  companion object {
    /**
     * Launches this screen for a result under the given requestCode.
     */
    fun start(context: AppCompatActivity, requestCode: Int) {
      val intent = Intent(context, UnderCrgSyncPreparingActivity::class.java)
      context.startActivityForResult(intent, requestCode)
    }
  }
}
