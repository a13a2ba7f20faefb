/*
 * Lets the user pick up to 24 gallery images, copies them into internal storage, zips and uploads
 * them to Firebase Storage, and writes a background-removal request to the realtime database. On
 * create it loads user settings once, stores them in PrefManager, and only then loads past
 * requests once, showing the ten newest in the list. After a successful upload a child listener
 * waits for a request to change to a valid state, then adds it to the top of the list and
 * downloads and unzips its output into an external folder. One waiting dialog is shared by upload
 * and download, so the "Processing..." dialog left open after upload becomes the download dialog.
 * Tapping a list item calls the same download path.
 */
package com.selvefen.glo3d.activity.singleimage

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.RequestPacks
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.FileUtilsJ
import com.selvefen.glo3d.utils.ImageProcessing
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.utils.ZipHelper
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import java.io.File

/**
 * Implements the adapter's item listener, so taps on a row arrive in onPackSelected.
 */
class SingleImageBgActivity : ScreenOnActivity(), SingleImageBgAdapter.SingleImageItemListener {

    private lateinit var adapter: SingleImageBgAdapter
    private lateinit var mRecycler: RecyclerViewEmpSupport
    private lateinit var mSaveMgr: SaveManager
    private lateinit var mPrefMgr: PrefManager
    /**
     * Stays null until an upload succeeds, so removing the listener in onDestroy does nothing
     * before any upload.
     */
    private var mRequestRef: DatabaseReference? = null
    /**
     * Shared by upload and download; downloadZip reuses it while it is still showing instead of
     * opening a second dialog.
     */
    private var mWaitingDlg: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_view)

        mSaveMgr = SaveManager(this)
        mPrefMgr = PrefManager(this)

        setupToolbar()
        // The settings listener chains the request-history load, so the list fills only after
        // settings arrive. The adapter is only touched inside these callbacks, which run after
        // initUI has created it.
        DbRef.getInstance().userSettingRef.addListenerForSingleValueEvent(mUserSettingsListener)
        initUI()
    }

    private fun setupToolbar() {
        // The !! throws if the theme provides no action bar.
        val actionBar = (supportActionBar)!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        setTitle("Background Removal")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }

    private fun initUI() {
        // Shown until the history load hides it.
        findViewById<View>(R.id.v_empty_list).visibility = View.VISIBLE

        val fab: View = findViewById(R.id.fab)
        fab.visibility = View.VISIBLE
        fab.setOnClickListener {
            choicePhotos()
        }

        mRecycler = findViewById(R.id.recycler)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = SingleImageBgAdapter(this, this)
        mRecycler.layoutManager = layoutManager
        mRecycler.itemAnimator = DefaultItemAnimator()
        mRecycler.adapter = adapter
    }

    private fun choicePhotos() {
        val intent: Intent
        if ("Samsung".equals(Build.MANUFACTURER, ignoreCase = true)) {
            intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            intent.action = Intent.ACTION_GET_CONTENT

            if (mPrefMgr.countOfLongTap2Select < 4) {
                DialogHelper.showAlertDialog(this, "Select photos", "Press and hold to select photos", "Got it")
                        .setOnDismissListener { startActivityForResult(intent, REQUEST_PICK_PHOTOS) }
            } else {
                startActivityForResult(intent, REQUEST_PICK_PHOTOS)
            }
        } else {
            intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(intent, REQUEST_PICK_PHOTOS)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_PHOTOS) {
            val uriList = arrayListOf<Uri>()

            // The !! throws if the result is OK but carries no intent. A single URI in data takes
            // precedence over clipData, so a multi-select result is read only when data.data is
            // null.
            if (data!!.data != null) {
                val mImageUri = data.data
                uriList.add(mImageUri!!)
            } else if (data.clipData != null) {
                val mClipData = data.clipData
                val count = mClipData!!.itemCount
                for (i in 0 until count)
                    uriList.add(mClipData.getItemAt(i).uri)
            }

            // A cancelled or empty selection ends here, before any dialog or upload.
            if (uriList.isEmpty()) return

            try {
                // Sorts ascending by Utility.parsInt of each file's display name. Any exception is
                // only logged, and the upload continues with the list as it stands.
                uriList.sortWith(Comparator { uri, uri2 ->
                    val fNaem1 = FileUtilsJ.getFileName(this, uri)
                    val fNaem2 = FileUtilsJ.getFileName(this, uri2)
                    Utility.parsInt(fNaem1) - Utility.parsInt(fNaem2)
                })
            } catch (e: Exception) {
                Log.e("sorting", e.message + "::")
            }

            uploadImages(uriList)
        }
    }

    private fun uploadImages(uriList: ArrayList<Uri>) {

        val size = uriList.size
        // Rejects 25 or more images before any waiting dialog, file copy or upload; exactly 24 is
        // accepted.
        if (size > 24) {
            DialogHelper.showAlertDialog(this, null, "You can not select more than 24 images!", "Got it")
            return
        }

        mWaitingDlg = DialogHelper.showWaitingDialog(
                this@SingleImageBgActivity,
                "Please wait",
                "Uploading..."
        )

        // The !! on the next use throws if no id was generated. The same id names the zip file, so
        // storage path and request stay linked.
        val genId = DbInteractor.getInstance().newSingleImageBgRemove
        val zipFileName  = "$genId.zip"

        // Make Request Pack:
        val pack = RequestPacks.SingleImageBgRequest()
        pack.id = genId!!
        // Falls back to an empty path when the settings hold no background.
        pack.backgroundPath = mPrefMgr.userSettings.vtBackgroundFullPath ?: ""
        pack.outputSize = 2160
        pack.timestamp = -1
        pack.zipPath = StorageRef.getInstance().getSingleBgImageRemovalPath(zipFileName)
        pack.requested = "requested"

        // Save photos to disk
        val fileNames = arrayListOf<String>()
        // Copies are named single_image_0.jpg, single_image_1.jpg and so on in sorted order, so
        // the numbering inside the zip follows the sort.
        for ((i, uri) in uriList.withIndex()) {
            fileNames.add("single_image_$i.jpg")
            val path =  mSaveMgr.intPath + '/' + fileNames[i]
            mSaveMgr.copyFile(this, uri, path)
        }

        // Make zip file
        ImageProcessing(this).zipAll(fileNames, zipFileName)
        // Only the individual copies are deleted; the zip stays in internal storage because the
        // upload below reads it.
        fileNames.forEach { fName-> mSaveMgr.getFileFromInt(fName).delete() }

        val fileRef = StorageRef.getInstance().getSingleBgImageRemovalStorage(zipFileName)
        val uploadTask = fileRef.putFile(Uri.fromFile(mSaveMgr.getFileFromInt(zipFileName)))
        // The completion work runs on the UI thread and stops if the activity is already
        // destroyed. On success the child listener is attached before the request is saved, so the
        // later change to that request can be observed.
        uploadTask.addOnCompleteListener {
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (it.isSuccessful) {
                    mWaitingDlg?.setContent("Processing...")
                    mRequestRef = DbRef.getInstance().singleImageBgRemoveRequest
                    mRequestRef?.addChildEventListener(mRequestEventListener)
                    // The save callback is empty; the result arrives only through
                    // mRequestEventListener.
                    DbInteractor.getInstance().saveNewSingleImageBgRemoveRequest(pack) {}
                } else {
                    mWaitingDlg?.dismiss()
                    Toast.makeText(this, "Failed to upload!", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Any cancellation of the settings read closes the activity, and the history is then never
     * loaded.
     */
    private val mUserSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val pack = UserSettingPack()
            pack.fillFromDataSnapshot(dataSnapshot)
            mPrefMgr.setUserSettings(pack)

            DbRef.getInstance().singleImageBgRemoveRequest.addListenerForSingleValueEvent(mRequestListener)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    private val mRequestListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Hidden as soon as data arrives, even when no child is valid and the list stays
            // empty.
            findViewById<View>(R.id.v_empty_list).visibility = View.GONE

            val packList = ArrayList<RequestPacks.SingleImageBgRequest>()
            for (child in dataSnapshot.children) {
                val pack = RequestPacks.SingleImageBgRequest()
                pack.fillFromDataSnapshot(child)
                if (pack.isValid) {
                    packList.add(pack)
                }
            }
            // Keeps the ten highest timestamps; with fifteen valid requests the five oldest are
            // dropped.
            adapter.addItems(packList
                    .sortedByDescending { it.timestamp }
                    .take(10)
            )
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    private fun downloadZip(pack: RequestPacks.SingleImageBgRequest) {
        // After an upload the "Processing..." dialog is still showing and is reused; a tap on a
        // list item opens a new one.
        if (mWaitingDlg?.isShowing != true) {
            mWaitingDlg = DialogHelper.showWaitingDialog(
                    this, "Please wait", "Downloading..."
            )
        }
        mWaitingDlg?.setContent("Downloading...")

        // The folder and the temporary zip are both named from the formatted timestamp, so
        // downloading the same request twice targets the same names.
        val dateString = Utility.toFilename(Utility.fullDate(pack.timestamp))
        val filePath = "Background Removal${File.separator}$dateString${File.separator}"

        val zipFile = mSaveMgr.getFileFromInt("$dateString.zip")
        val saveLoc = mSaveMgr.recreateExternalPath(filePath, false)

        StorageRef.getInstance()
                .getRef(pack.outputPath)
                .getFile(zipFile)
                .addOnCompleteListener {
                    // On failure the partly written zip is deleted and the dialog closed before
                    // the toast.
                    if (!it.isSuccessful) {
                        mWaitingDlg?.dismiss()
                        zipFile.delete()
                        Toast.makeText(this, "Failed to download!", Toast.LENGTH_LONG).show()
                        return@addOnCompleteListener
                    }
                    // The dialog is dismissed, the zip deleted and the location shown only in the
                    // unzip completion callback.
                    ZipHelper.unzip(zipFile.absolutePath, saveLoc) {
                        mWaitingDlg?.dismiss()
                        zipFile.delete()
                        DialogHelper.showAlertDialog(this, "Done",
                                "Your files saved in:\n \"Picture\\Background Removal\\$dateString\"",
                                "Ok")
                    }
                }
    }

    private val mRequestEventListener = object: ChildEventListener {
        // Additions are ignored; only a change to an existing child can start a download.
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {}

        override fun onChildChanged(
            snapshot: DataSnapshot,
            previousChildName: String?
        ) {
            val pack = RequestPacks.SingleImageBgRequest()
            pack.fillFromDataSnapshot(snapshot)
            // The first valid change removes this listener, so one upload leads to exactly one
            // automatic download.
            if (pack.isValid) {
                mRequestRef?.removeEventListener(this)
                adapter.addItemTop(pack)
                mRecycler.scrollToPosition(0)
                downloadZip(pack)
            }
        }

        override fun onChildRemoved(snapshot: DataSnapshot) {}

        override fun onChildMoved(
            snapshot: DataSnapshot,
            previousChildName: String?
        ) {}

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    override fun onPackSelected(pack: RequestPacks.SingleImageBgRequest) {
        downloadZip(pack)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener if it is still registered, so changes arriving after close do not
        // reach the adapter or open dialogs.
        mRequestRef?.removeEventListener(mRequestEventListener)
    }

    companion object {
        const val REQUEST_PICK_PHOTOS = 100

        /**
         * Opens the activity only when the subscription check passes; otherwise returns without
         * starting it.
         */
        fun start(context: AppCompatActivity) {
            if (!SubscriptionWarningHlp(context).isValidSingleBgRemoval(true))
                return
            val intent = Intent(context, SingleImageBgActivity::class.java)
            context.startActivity(intent)
        }
    }
}
