/*
 * Shows a list of undercarriage captures read once from the database and lets the user start a new
 * capture, open sync or settings, and act on a tapped capture. onCreate builds the helpers, the
 * toolbar and the list, starts the load, and then runs a chain of checks: location permission,
 * then Bluetooth permission, then GPS. The load reads up to 250 records, turns them into packs
 * through CreateModelsTask on the TaskRunner, and adds them to the adapter. Tapping a capture that
 * waits for upload offers to delete it, and tapping a finished one downloads its output file to
 * preview, email or save it. When a new capture returns RESULT_OK, the list is loaded again.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.common.FullScreenImageDialog2
import com.selvefen.glo3d.automotive.pack.UndercarriageVidPack
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.UnderCrgDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.DownloadBitmapListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class UnderCrgDashActivity : ScreenOnActivity(), UnderCrgVidAdapter.UndercarriageVidListener {

    /**
     * Both are lateinit and set only in onCreate and initUI, so reading them before onCreate has
     * run throws.
     */
    lateinit var mDlgHlp: UnderCrgDialog
    lateinit var mAdapter: UnderCrgVidAdapter

    private lateinit var mPrefMgr: PrefManager
    private lateinit var mSaveMgr: SaveManager
    private val mTaskRunner = TaskRunner()

    companion object {
        // Request codes given to the started activities; onActivityResult acts only on
        // REQUEST_ADD_NEW_VIDEO.
        private const val REQUEST_ADD_NEW_VIDEO = 1000
        private const val REQUEST_TO_SYNC = 1001
        private const val REQUEST_ENABLE_GPS = 1002

        // Opens the dashboard only when Utility.isSupportInsta360Camera() is true; otherwise it
        // shows an alert and starts nothing.
        fun start(context: AppCompatActivity) {
            if (Utility.isSupportInsta360Camera()) {
                context.startActivity(Intent(context, UnderCrgDashActivity::class.java))
            } else {
                DialogHelper.showAlertDialog(
                    context, "Error",
                    "Your device doesn't support the " +
                            "requirements of the Insta360 camera connection.", "Got It!"
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_under_crg_dash)

        mDlgHlp = UnderCrgDialog(this)
        mSaveMgr = SaveManager(this)
        mPrefMgr = PrefManager(this)

        // initUI must run before loadUndercarriageVideos, because the load callback uses mAdapter;
        // the permission chain starts last.
        setupToolbar()
        initUI()
        loadUndercarriageVideos()
        checkForegroundPermissions()
    }

    /**
     * The loading dialog is closed only in onComplete, and a cancelled read finishes the activity
     * instead.
     */
    private fun loadUndercarriageVideos() {
        mDlgHlp.showLoading("Loading Data")
        // limitToLast(250) keeps at most the last 250 children in the ref's ordering.
        DbRef.getInstance().undercarriageRef.limitToLast(250)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Turning the snapshot into packs runs through the TaskRunner rather than
                    // inside the listener.
                    mTaskRunner.executeAsync(
                        CreateModelsTask(dataSnapshot),
                        object : Callback<List<UndercarriageVidPack>?> {
                            override fun onComplete(result: List<UndercarriageVidPack>?) {
                                mDlgHlp.dismiss()
                                // A null result closes the dialog but adds nothing, so the empty
                                // view stays visible.
                                result?.let {
                                    // The empty view is hidden only when items arrive; nothing in
                                    // this class shows it again.
                                    if (it.isNotEmpty()) {
                                        findViewById<View>(R.id.v_empty_list).visibility =
                                            View.GONE
                                    }
                                    mAdapter.addItems(it)
                                }
                            }
                        })
                }

                override fun onCancelled(error: DatabaseError) {
                    finish()
                }
            })
    }

    private fun setupToolbar() {
        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        title = "Undercarriage Capture"
    }

    /**
     * Returns true for every item, so all menu selections are consumed, but only the home button
     * acts.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return true
    }

    private fun initUI() {
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@UnderCrgDashActivity, RecyclerView.VERTICAL, false)
            mAdapter = UnderCrgVidAdapter(this@UnderCrgDashActivity, this@UnderCrgDashActivity)
            adapter = mAdapter
        }
        findViewById<BottomNavigationView>(R.id.bottom_navigation)
            .setOnNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    // Only the list page returns true and becomes selected; sync and settings
                    // return false, so the tab stays on the list while another activity opens.
                    R.id.page_glover_video_list -> true
                    R.id.page_glover_sync -> {
                        // Sync needs valid glover settings; without them a dialog offers to open
                        // settings on Confirm.
                        if (mPrefMgr.getGloverSettings().isValid()) {
                            UnderCrgSyncPreparingActivity.start(this, REQUEST_TO_SYNC)
                        } else {
                            mDlgHlp.showSettingNotComplete {
                                if (it == UnderCrgDialog.ActionRequest.Confirm) {
                                    UnderCrgSettingsActivity.start(this)
                                }
                            }
                        }

                        return@setOnNavigationItemSelectedListener false
                    }

                    R.id.page_glover_settings -> {
                        UnderCrgSettingsActivity.start(this)
                        return@setOnNavigationItemSelectedListener false
                    }

                    else -> return@setOnNavigationItemSelectedListener false
                }
            }
        // The button uses the same settings check, then a reset confirmation, and starts capture
        // with REQUEST_ADD_NEW_VIDEO so a successful return reloads the list.
        findViewById<FloatingActionButton>(R.id.fab_new_capture).setOnClickListener {
            if (mPrefMgr.getGloverSettings().isValid()) {
                mDlgHlp.showReset("To Start Your Capture") {
                    if (it == UnderCrgDialog.ActionRequest.Confirm) {
                        UnderCrgCaptureActivity.start(
                            this, REQUEST_ADD_NEW_VIDEO
                        )
                    }
                }
            } else {
                mDlgHlp.showSettingNotComplete {
                    if (it == UnderCrgDialog.ActionRequest.Confirm) {
                        UnderCrgSettingsActivity.start(this)
                    }
                }
            }
        }
    }

    /**
     * Only two states are handled; a pack that is neither waiting for upload nor done is ignored.
     */
    override fun onUndercarriageVidClick(pack: UndercarriageVidPack) {
        if (pack.isWaitingForUpload()) {
            val stock = Utility.getTextLabeled("Stock Number:", pack.stockNumber)
            val vin = Utility.getTextLabeled("VIN:", pack.vin)
            // The message is the question, then the labelled stock number, then the labelled VIN,
            // each on its own line.
            val content = "Are you sure you want to delete this capture?\n" + stock + "\n" + vin

            mDlgHlp.showMessage(
                "Delete",
                content, "Delete", "Cancel"
            ) {
                if (it == UnderCrgDialog.ActionRequest.Confirm) {
                    // The database delete and the adapter removal both run on Confirm; the list
                    // updates without waiting for the delete.
                    DbInteractor.getInstance().deleteUndercarriageVid(pack.id)
                    mAdapter.deleteItem(pack)
                }
            }
        } else if (pack.isProcessDone()) {
            // The choice is made by index: 1 sends an email, 2 saves a copy, and any other index
            // opens the full-screen preview.
            val dlg = ListDialog(
                this, "Preview", "Send As Email",
                "Save in Picture folder"
            )
            dlg.setListener { _, _, index, _ ->
                val listener = when (index) {
                    // The path passed to the listener is asserted non-null with !!.
                    1 -> DownloadBitmapListener { path: String?, _ ->
                        sendEmail(path!!)
                    }

                    2 -> DownloadBitmapListener { path: String?, _ ->
                        copyToPictureFolder(path!!)
                    }

                    else -> DownloadBitmapListener { path: String?, _ ->
                        FullScreenImageDialog2(
                            path, pack.vin, pack.stockNumber,
                            this, ".png"
                        ).show()
                    }
                }
                // Every choice first downloads pack.outputPath, and the chosen listener then
                // receives the local path.
                StorageRef.getInstance().downloadFileFromPath(this, pack.outputPath, listener)
            }
            dlg.show("Undercarriage image")
        }
    }

    /**
     * Builds one pack per child in snapshot order and then reverses the list, so children A, B, C
     * come out as C, B, A and the last-read record is shown first.
     */
    private class CreateModelsTask(private val dataSnapshot: DataSnapshot) :
        java.util.concurrent.Callable<List<UndercarriageVidPack>?> {

        override fun call(): List<UndercarriageVidPack> {
            val models = ArrayList<UndercarriageVidPack>()
            for (snapshot in dataSnapshot.children) {
                val model = UndercarriageVidPack()
                model.fillFromDataSnapshot(snapshot)
                models.add(model)
            }
            models.reverse()
            return models
        }
    }


    /**
     * Each step runs only when the one before it is granted: location, then Bluetooth, then
     * checkGPS. A denial ends the chain with no message.
     */
    private fun checkForegroundPermissions() {
        val permissionHelper = SensitivePermit(this)
        permissionHelper.locationPermit(object : SensitivePermit.Companion.IPermissionListener {
            override fun onPermissionResult(granted: Boolean) {
                if (granted) {
                    bluetoothPermission()
                }
            }

        })
    }

    private fun bluetoothPermission() {
        val permissionHelper = SensitivePermit(this)
        permissionHelper.bluetoothPermit(object : SensitivePermit.Companion.IPermissionListener {
            override fun onPermissionResult(granted: Boolean) {
                if (granted) {
                    checkGPS()
                }
            }

        })
    }

    /**
     * If the GPS provider is off, a dialog is posted through runOnUiThread. Confirm opens the
     * location settings with REQUEST_ENABLE_GPS, whose result is not handled, and Cancel finishes
     * the activity.
     */
    private fun checkGPS() {
        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!gpsEnabled) {
            runOnUiThread {
                mDlgHlp.showMessage(
                    "Turn on GPS",
                    "Please turn on your location service.",
                    "Open Settings",
                    "Cancel"
                ) {
                    if (it == UnderCrgDialog.ActionRequest.Confirm) {
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivityForResult(intent, REQUEST_ENABLE_GPS)
                    } else {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Copies the downloaded file with a .png extension; the toast follows the call directly, and
     * no result is checked.
     */
    private fun copyToPictureFolder(path: String) {
        mSaveMgr.copyToDownload(path, ".png")
        Toast.makeText(this, "Undercarriage Image Saved in Picture folder.", Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * The message/rfc822 type narrows the chooser to mail-style apps, and the attachment is the
     * URI SaveManager builds for the path. If no app can take the intent, the exception becomes a
     * toast.
     */
    private fun sendEmail(path: String) {
        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
            putExtra(
                Intent.EXTRA_STREAM,
                mSaveMgr.getFileUriFromInt2(path)
            )
        }
        try {
            startActivity(Intent.createChooser(emailIntent, "Choose Email App"))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "Email app not found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only a RESULT_OK from a new capture reloads the list; results from sync and GPS settings are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD_NEW_VIDEO) {
                loadUndercarriageVideos()
            }
        }
    }
}
