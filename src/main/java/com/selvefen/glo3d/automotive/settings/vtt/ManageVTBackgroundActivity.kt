package com.selvefen.glo3d.automotive.settings.vtt

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.imagecapture.ImageCaptureActivity
import com.selvefen.glo3d.automotive.settings.dbimage.DbImageActivity
import com.selvefen.glo3d.automotive.settings.vtt.customize.CustomizeVTActivity
import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.AuthRef
import com.selvefen.glo3d.firebase.DownloadBitmapListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.photography.cam.getAspectRatioForCrop
import com.selvefen.glo3d.photography.cam.getAspectRatioText
import com.selvefen.glo3d.photography.cam.getBgSize
import com.selvefen.glo3d.photography.cam.getBgSizeText
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.yalantis.ucrop.UCrop

import java.io.File
import kotlin.math.abs

class ManageVTBackgroundActivity : ScreenOnActivity() {

    private lateinit var mSaveMgr: SaveManager
    private lateinit var mPrefMgr: PrefManager

    private var requestedFilename: String? = null
    private var showVirtualTurntable = true

    private lateinit var ivBackground: ImageView
    private lateinit var tvTitleBackground: TextView
    private lateinit var ibtnMore: ImageButton
    private lateinit var loadingBackground: View

    private lateinit var switchVirtualTurntable: Switch
    private lateinit var ivVirtualTurntable: ImageView
    private lateinit var rbLine: RadioButton
    private lateinit var rbLight: RadioButton
    private lateinit var rbDark: RadioButton

    private lateinit var switchVirtualFloor: Switch
    private lateinit var ivVirtualFloor: ImageView
    private lateinit var tvTitleVirtualFloor: TextView
    private lateinit var loadingVirtualFloor: View

    /**
     * Handles the single read of the user's settings that onCreate starts. On success it fills a
     * fresh UserSettingPack from the snapshot, stores it in PrefManager and only then builds the
     * UI state. On a cancelled read the activity closes, because every control depends on those
     * settings.
     */
    private val mUserSettingsListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val userSettings = UserSettingPack()
            userSettings.fillFromDataSnapshot(dataSnapshot)
            mPrefMgr.userSettings = userSettings
            initUI()
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    /**
     * The order matters here. mPrefMgr must exist before setupToolbar, because the title calls
     * hasVTT. findUI also registers every listener before the settings arrive, so the later initUI
     * assignments to switches and radio buttons run those listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_automotive_virtual_turntable)

        // Defaults to true when there is no intent or no extra. hasVTT combines this with the
        // membership flag.
        showVirtualTurntable = intent?.getBooleanExtra(EXTRA_SHOW_VIRTUAL_TURNTABLE, true) ?: true

        this.mSaveMgr = SaveManager(this)
        this.mPrefMgr = PrefManager(this)

        setupToolbar()
        findUI()

        DbRef.getInstance().getUserSettingRef()
                .addListenerForSingleValueEvent(mUserSettingsListener)
    }

    private fun setupToolbar() {
        with(supportActionBar!!) {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }

        // For example, a member opened with the extra left at true gets "Background Image &
        // Turntable". If the caller passed false, the title is just "Background Image".
        title = "Background Image" + (if (hasVTT()) " & Turntable" else "")
    }

    /**
     * The turntable card is offered only when the membership allows it and the caller did not turn
     * it off through the intent extra. If either is false, initUI hides the card and updateVisual
     * asks for the background without the turntable.
     */
    private fun hasVTT() = mPrefMgr.membership.virtualTurntable && showVirtualTurntable

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow goes through onBackPressed, so it also pushes the settings to
            // the database before leaving.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return false
    }

    /**
     * Ends by wiring every click and check listener, so each view field must be assigned before
     * initEvents runs.
     */
    private fun findUI() {
        ivBackground = findViewById(R.id.iv_background)
        tvTitleBackground = findViewById(R.id.tv_title_background)
        ibtnMore = findViewById(R.id.ibtn_more_background)
        loadingBackground = findViewById(R.id.loading_view_background)
        switchVirtualTurntable = findViewById(R.id.switch_virtual_turntable)
        ivVirtualTurntable = findViewById(R.id.iv_virtual_turntable)
        rbLine = findViewById(R.id.rb_virtual_turntable_line)
        rbLight = findViewById(R.id.rb_virtual_turntable_light)
        rbDark = findViewById(R.id.rb_virtual_turntable_dark)
        switchVirtualFloor = findViewById(R.id.switch_virtual_floor)
        ivVirtualFloor = findViewById(R.id.iv_virtual_floor)
        tvTitleVirtualFloor = findViewById(R.id.tv_title_virtual_floor)
        loadingVirtualFloor = findViewById(R.id.loading_view_virtual_floor)
        initEvents()
    }

    /**
     * Runs once per settings read, after PrefManager holds the fresh pack. It sets the labels and
     * checked states, then starts loading both images. Each image callback calls updateVisual
     * again.
     */
    private fun initUI() {
        val userSettings = mPrefMgr.userSettings

        findViewById<View>(R.id.card_view_virtual_turntable).visibility =
                if (hasVTT()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_background).text =
                "Background Image " + getAspectRatioText(mPrefMgr.userSettings.defaultFixedAspectRatio)
        findViewById<TextView>(R.id.tv_from_gallery_desc).text =
                getBgSizeText(mPrefMgr.userSettings.defaultFixedAspectRatio)

        // Captured before the radio and switch assignments below, because their listeners
        // overwrite vtEdgeType in PrefManager.
        val storedEdgeType = userSettings.vtEdgeType
        // Maps the stored type to a checked radio and to the switch state. For example, DARK
        // checks rbDark and gives true. NONE, or any unknown value, checks rbLine but gives false,
        // so the switch starts off.
        val overlayOn = when (userSettings.vtEdgeType) {
            UserSettingPack.VT_EDGE_TYPE_LINE -> rbLine.apply { isChecked = true }.let { true }
            UserSettingPack.VT_EDGE_TYPE_LIGHT -> rbLight.apply { isChecked = true }.let { true }
            UserSettingPack.VT_EDGE_TYPE_DARK -> rbDark.apply { isChecked = true }.let { true }
            else -> rbLine.apply { isChecked = true }.let { false }
        }

        switchVirtualTurntable.isChecked = overlayOn

        // Puts back the stored edge type, since the handlers run by the assignments above may have
        // replaced it. A switch flipped back off (no plan) keeps the none type.
        mPrefMgr.userSettings.apply {
            vtEdgeType = if (switchVirtualTurntable.isChecked) storedEdgeType else UserSettingPack.VT_EDGE_TYPE_NONE
            mPrefMgr.userSettings = this
        }

        // This assignment runs the floor listener, which writes the same value back and calls
        // updateVisual.
        switchVirtualFloor.isChecked = userSettings.isVirtualFloorEnable
        tvTitleVirtualFloor.visibility = View.GONE

        // Shows the turntable preview straight away. updateVisual sets it again after each change.
        val imageOverlay = ImageOverlay(this)
        ivVirtualTurntable.setImageBitmap(imageOverlay.getVirtualTurntableImage())

        updateVisual()
        reloadBackground()
        reloadVirtualFloor()
    }

    /**
     * Refreshes the preview from the current settings. It is called after every setting change and
     * after each image load. The composite background arrives through a callback, and the
     * isFinishing check keeps it from touching views after the activity is closing.
     */
    private fun updateVisual() {
        val userSettings = mPrefMgr.userSettings
        val overlay = ImageOverlay(this)
        try {
            loadingBackground.visibility = View.VISIBLE

            overlay.getVirtualTurntableBackground(
                object : ImageOverlay.IBitmapRequest {
                    override fun onBitmapReady(bitmap: Bitmap) {
                        if (!isFinishing) {
                            ivBackground.setImageBitmap(bitmap)
                            loadingBackground.visibility = View.GONE
                        }
                    }
                },
                hasVTT())
        } catch (e: Exception) {
            Log.e("VirtualTurntableBG", e.message + ":::")
        }

        // The floor switch and the edge-style radios can be changed only while the turntable
        // switch is on.
        switchVirtualFloor.isEnabled = switchVirtualTurntable.isChecked
        rbLine.isEnabled = switchVirtualTurntable.isChecked
        rbLight.isEnabled = switchVirtualTurntable.isChecked
        rbDark.isEnabled = switchVirtualTurntable.isChecked

        // Re-syncs the radios with the stored type. With NONE, all three end up unchecked. A radio
        // that becomes checked here runs its listener, which stores the same type and calls this
        // method again. On that second pass no state changes, so it stops.
        rbLine.isChecked = userSettings.vtEdgeType == UserSettingPack.VT_EDGE_TYPE_LINE
        rbLight.isChecked = userSettings.vtEdgeType == UserSettingPack.VT_EDGE_TYPE_LIGHT
        rbDark.isChecked = userSettings.vtEdgeType == UserSettingPack.VT_EDGE_TYPE_DARK

        ivVirtualTurntable.setImageBitmap(overlay.getVirtualTurntableImage())
    }

    private fun initEvents() {
        // Opens the app's own image list filtered to background images. The pick comes back under
        // REQUEST_GLO_GALLERY_PHOTOS_BACKGROUND in onActivityResult.
        findViewById<View>(R.id.btn_from_glo_gallery_background).setOnClickListener {
            DbImageActivity.start(this, DbImagePack.Companion.DbImageType.VTT, REQUEST_GLO_GALLERY_PHOTOS_BACKGROUND)
        }

        findViewById<View>(R.id.btn_from_gallery_background).setOnClickListener {
            choicePhotos(REQUEST_LOCAL_GALLERY_PHOTOS_BACKGROUND)
        }

        findViewById<View>(R.id.btn_from_camera_background).setOnClickListener { takeBackgroundPhoto() }

        // The dialog items map to indexes 0, 1 and 2 in the order the strings are passed. Items 1
        // and 2 both download the current background first.
        ibtnMore.setOnClickListener {
            val listDialog = ListDialog(
                this,
                "Customize background image",
                "Send As Email",
                "Save in Picture folder")
            listDialog.setListener { dialog, view, item, text ->
                when (item) {
                    0 -> {
                        CustomizeVTActivity.start(this@ManageVTBackgroundActivity, REQUEST_CUSTOMIZE_BG_IMAGE)
                    }

                    1 -> {
                        StorageRef.getInstance().downloadFileFromPath(
                            this,
                            mPrefMgr.userSettings.vtBackgroundFullPath,
                            object :
                                DownloadBitmapListener {
                                // Unless the background is a custom one, the downloaded file is
                                // cropped to the default aspect ratio before it is shared. The
                                // filename is assumed non-null when the callback fires.
                                override fun onBitmapDownload(filename: String?, bitmap: Bitmap?) {
                                    if (!mPrefMgr.userSettings.isCustomVTBg) {
                                        mSaveMgr.cropAs(
                                            filename,
                                            mPrefMgr.userSettings.defaultFixedAspectRatio)
                                    }

                                    sendEmail(filename!!)
                                }
                            })
                    }

                    2 -> {
                        StorageRef.getInstance().downloadFileFromPath(
                            this,
                            mPrefMgr.userSettings.vtBackgroundFullPath,
                            object :
                                DownloadBitmapListener {
                                override fun onBitmapDownload(filename: String?, bitmap: Bitmap?) {
                                    if (!mPrefMgr.userSettings.isCustomVTBg) {
                                        mSaveMgr.cropAs(
                                            filename,
                                            mPrefMgr.userSettings.defaultFixedAspectRatio)
                                    }

                                    copyToPictureFolder(filename!!)
                                }
                            })
                    }
                }
            }

            listDialog.show(null)
        }

        // Turning the switch on always resets the edge style to LINE. Turning it off stores NONE.
        switchVirtualTurntable.setOnCheckedChangeListener { buttonView, isChecked ->
            var overlayOn = isChecked

            // When the membership lacks the feature, the warning is shown and the switch is forced
            // back off. That nested change runs this listener again with false, which stores NONE
            // before this call continues.
            if (!mPrefMgr.membership.virtualTurntable && isChecked) {
                SubscriptionWarningHlp(this).showFeatureDialog("Virtual Turntable")
                overlayOn = false
                switchVirtualTurntable.isChecked = false
            }

            if (mPrefMgr.membership.virtualTurntable && isChecked) {
                overlayOn = true
            }

            // Edits the pack and assigns it back to mPrefMgr.userSettings, so the setter stores
            // it. The same pattern is used for every setting change in this class. Nothing reaches
            // the database until saveAllChanges.
            mPrefMgr.userSettings.apply {
                vtEdgeType = if (overlayOn) UserSettingPack.VT_EDGE_TYPE_LINE else UserSettingPack.VT_EDGE_TYPE_NONE
                mPrefMgr.userSettings = this
            }

            updateVisual()
        }

        // Shared by the three radios. It acts only on the radio that became checked, so the
        // unchecking of the others in the group does not write anything.
        val overlayVTRadioChanged = { buttonView: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                val vtEdgeType = when (buttonView.id) {
                    R.id.rb_virtual_turntable_line -> UserSettingPack.VT_EDGE_TYPE_LINE
                    R.id.rb_virtual_turntable_light -> UserSettingPack.VT_EDGE_TYPE_LIGHT
                    R.id.rb_virtual_turntable_dark -> UserSettingPack.VT_EDGE_TYPE_DARK
                    else -> UserSettingPack.VT_EDGE_TYPE_LINE
                }

                mPrefMgr.userSettings.apply {
                    this.vtEdgeType = vtEdgeType
                    mPrefMgr.userSettings = this
                }

                updateVisual()
            }
        }

        rbLine.setOnCheckedChangeListener(overlayVTRadioChanged)
        rbLight.setOnCheckedChangeListener(overlayVTRadioChanged)
        rbDark.setOnCheckedChangeListener(overlayVTRadioChanged)

        switchVirtualFloor.setOnCheckedChangeListener { buttonView, isChecked ->
            mPrefMgr.userSettings.apply {
                isVirtualFloorEnable = isChecked
                mPrefMgr.userSettings = this
            }
            updateVisual()
        }

        // Opens the app's image list filtered to floor images. The pick comes back under
        // REQUEST_GLO_GALLERY_PHOTOS_FLOOR.
        findViewById<View>(R.id.btn_from_glo_gallery_floor).setOnClickListener {
            DbImageActivity.start(this, DbImagePack.Companion.DbImageType.VF, REQUEST_GLO_GALLERY_PHOTOS_FLOOR)
        }

        findViewById<View>(R.id.btn_from_gallery_floor).setOnClickListener {
            choicePhotos(REQUEST_LOCAL_GALLERY_PHOTOS_FLOOR)
        }
    }

    /**
     * The toast is shown right after copyToDownload returns.
     */
    private fun copyToPictureFolder(filename: String) {
        mSaveMgr.copyToDownload(filename)
        Toast.makeText(this, "Background Image Saved in Picture folder.", Toast.LENGTH_SHORT).show()
    }

    /**
     * The message/rfc822 type narrows the chooser toward mail apps. The attachment is a URI that
     * SaveManager builds for the internal file. If no app can take the intent, a toast is shown
     * instead of crashing.
     */
    private fun sendEmail(filename: String) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_STREAM, mSaveMgr.getFileUriFromInt2(filename))

        try {
            startActivity(Intent.createChooser(emailIntent, "Choose Email App"))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "Email app not found", Toast.LENGTH_SHORT).show()
        }
    }

    private fun choicePhotos(requestCode: Int) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        if ("Samsung".equals(Build.MANUFACTURER, ignoreCase = true)) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            intent.action = Intent.ACTION_GET_CONTENT
        }

        startActivityForResult(intent, requestCode)
    }

    /**
     * The capture activity is given a path in internal storage under a fixed name. The
     * local-gallery flow uses the same file, so each new capture or pick overwrites the previous
     * one. The result returns the filename under REQUEST_TAKE_PHOTO_CAMERA_BACKGROUND.
     */
    private fun takeBackgroundPhoto() {
        val filePath = mSaveMgr.getFileFromInt("tmp_raw_img_bg.jpg").absolutePath
        ImageCaptureActivity.startForCustomVTT(this, filePath, REQUEST_TAKE_PHOTO_CAMERA_BACKGROUND)
    }

    private fun takeFloorPhoto() {
        val filePath = mSaveMgr.getFileFromInt("tmp_raw_img_bg.jpg").absolutePath
        ImageCaptureActivity.start(this, filePath, 1.333, REQUEST_TAKE_PHOTO_CAMERA_FLOOR)
    }

    /**
     * Shows the loading view until ImageOverlay delivers the background bitmap. The callback then
     * sets the title from the settings and calls updateVisual so the composite preview matches.
     */
    private fun reloadBackground() {
        loadingBackground.visibility = View.VISIBLE
        ImageOverlay(this).getBackground(object : ImageOverlay.IBitmapRequest {
            override fun onBitmapReady(bitmap: Bitmap) {
                loadingBackground.visibility = View.GONE

                val vtBackgroundTitle = mPrefMgr.userSettings.vtBackgroundTitle
                tvTitleBackground.text = vtBackgroundTitle

                ivBackground.setImageBitmap(bitmap)
                updateVisual()
            }
        })
    }

    /**
     * Same flow as reloadBackground, but for the floor image. It uses its own loading view.
     */
    private fun reloadVirtualFloor() {
        loadingVirtualFloor.visibility = View.VISIBLE
        ImageOverlay(this).getFloor(object : ImageOverlay.IBitmapRequest {
            override fun onBitmapReady(bitmap: Bitmap) {
                loadingVirtualFloor.visibility = View.GONE
                ivVirtualFloor.setImageBitmap(bitmap)
                updateVisual()
            }
        })
    }

    /**
     * Crops the floor image before upload. The output goes to a new internal file named by the
     * current time in milliseconds, at JPEG quality 78 and at most 1280 by 1280 pixels. UCrop
     * returns the result under UCrop.REQUEST_CROP, and onActivityResult treats that code as a
     * floor image.
     */
    private fun openCrop(srcUri: Uri) {
        val aspectRatio = getAspectRatioForCrop(1.0)

        val extraOutputFile = "${mSaveMgr.intPath}${File.separator}${System.currentTimeMillis()}.jpg"
        val destinationUri = Uri.fromFile(File(extraOutputFile))

        val options = UCrop.Options().apply {
            setCompressionQuality(78)
            withAspectRatio(aspectRatio.aspectRatioX, aspectRatio.aspectRatioY)
            setCropGridRowCount(3)
            setCropGridColumnCount(3)
            setFreeStyleCropEnabled(true)
            setKeepAspectRatioCrop(true)
            setHideBottomControls(true)
            withMaxResultSize(1280, 1280)
        }

        UCrop.of(srcUri, destinationUri)
            .withOptions(options)
            .start(this)
    }

    /**
     * Only RESULT_OK results are handled. A cancelled pick, capture or crop changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // The selected image is copied to the fixed temp file, decoded only to read its size,
            // and then recycled. It is accepted when each side is within 20 pixels of getBgSize
            // for the default aspect ratio. For example, if the required size were 1920 by 1080,
            // an image of 1910 by 1095 would pass (differences of 10 and 15). An image of 1920 by
            // 1101 would get the error dialog (difference of 21).
            if (requestCode == REQUEST_LOCAL_GALLERY_PHOTOS_BACKGROUND) {
                val size = getBgSize(mPrefMgr.userSettings.defaultFixedAspectRatio)
                val srcUri = data?.data
                val filePath = mSaveMgr.getFileFromInt("tmp_raw_img_bg.jpg").absolutePath
                mSaveMgr.copyFile(this, srcUri, filePath)

                val bitmap = mSaveMgr.getBitmapFromInt("tmp_raw_img_bg.jpg")
                val width = bitmap.width
                val height = bitmap.height
                bitmap.recycle()

                if (abs(height - size.height) <= 20 && abs(width - size.width) <= 20) {
                    deletePreviousLocalBackground()
                    uploadBackground(filePath)
                } else {
                    DialogHelper.showAlertDialog(
                        this,
                        "Error",
                        "The resolution of the selected custom background does not match.\n${getBgSizeText(
                            mPrefMgr.userSettings.defaultFixedAspectRatio)}",
                        "GOT IT")
                }
            } else if (requestCode == REQUEST_GLO_GALLERY_PHOTOS_BACKGROUND) {
                // A missing extra is parsed as an empty string. The stored path is first converted
                // by getNewAspect for the default aspect ratio, and the local copy is deleted
                // before the reload.
                val dbImagePackJson = data?.getStringExtra("db_image_pack") ?: ""
                val dbImagePack = JsonUtil.getPack(dbImagePackJson, DbImagePack::class.java)

                mPrefMgr.userSettings.apply {
                    vtBackgroundFullPath = DbImagePack.getNewAspect(
                        dbImagePack.fullPath,
                        mPrefMgr.userSettings.defaultFixedAspectRatio)
                    vtBackgroundTitle = dbImagePack.title

                    mPrefMgr.userSettings = this

                    deletePreviousLocalBackground()
                    reloadBackground()
                }
            } else if (requestCode == REQUEST_TAKE_PHOTO_CAMERA_BACKGROUND) {
                // The capture activity is expected to return the saved file's name under
                // "filename". That file is uploaded in the same way as a gallery pick, but without
                // the size check.
                val filename = data?.getStringExtra("filename")

                deletePreviousLocalBackground()
                uploadBackground(filename!!)
            } else if (requestCode == REQUEST_CUSTOMIZE_BG_IMAGE) {
                // Missing extras become empty strings, and those are stored as the new path and
                // title.
                val vtBgFullPath = data?.getStringExtra("vt_bg_full_path") ?: ""
                val vtBgTitle = data?.getStringExtra("vt_bg_title") ?: ""

                mPrefMgr.userSettings.apply {
                    vtBackgroundFullPath = vtBgFullPath
                    vtBackgroundTitle = vtBgTitle

                    mPrefMgr.userSettings = this

                    deletePreviousLocalBackground()
                    reloadBackground()
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // Only the floor flows open the cropper, so a crop result is always uploaded as
                // the floor image.
                val resultUri = UCrop.getOutput(data!!)

                deletePreviousLocalFloor()
                uploadVirtualFloor(resultUri!!)
            }  else if (requestCode == REQUEST_LOCAL_GALLERY_PHOTOS_FLOOR) {
                // An exception here, such as a result with no data URI, leaves the floor
                // unchanged.
                try {
                    val selectedImageUri = data?.data
                    openCrop(selectedImageUri!!)
                } catch (e: Exception) {
                }
            } else if (requestCode == REQUEST_TAKE_PHOTO_CAMERA_FLOOR) {
                val filename = data?.getStringExtra("filename")
                val cropResource = Uri.fromFile(File(filename))
                openCrop(cropResource)
            } else if (requestCode == REQUEST_GLO_GALLERY_PHOTOS_FLOOR) {
                // Unlike the background branch, the floor path is stored as picked, with no aspect
                // conversion.
                val dbImagePackJson = data?.getStringExtra("db_image_pack") ?: ""
                val dbImagePack = JsonUtil.getPack(dbImagePackJson, DbImagePack::class.java)

                mPrefMgr.userSettings.apply {
                    vFloorBackgroundFullPath = dbImagePack.fullPath

                    mPrefMgr.userSettings = this

                    deletePreviousLocalFloor()
                    reloadVirtualFloor()
                }
            }
        }
    }

    /**
     * Uploads the local file to the user's storage folder under a name made from the current time
     * in milliseconds. The settings point to the new image only after the upload succeeds. Callers
     * delete the local copy before calling, so a failed upload leaves the old path set and only
     * shows a toast.
     */
    private fun uploadBackground(source: String) {
        val waitingDialog = DialogHelper.showWaitingDialog(this,
            "Please wait...", "Saving image...")

        val timestamp = System.currentTimeMillis()
        val originalFilename = "$timestamp.jpg"
        val newFilename = "thumb_$originalFilename"

        StorageRef.getInstance()
            .getUserDbImageRef(AuthRef.getInstance().userId, originalFilename)
            .putFile(Uri.fromFile(File(source)))
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val fullPath = DbImagePack.getFullPathFromFilename(originalFilename)

                    mPrefMgr.userSettings.apply {
                        vtBackgroundFullPath = fullPath
                        vtBackgroundTitle = "Custom"

                        mPrefMgr.userSettings = this

                        DialogHelper.dismissDialog(waitingDialog)
                        reloadBackground()
                    }
                } else {
                    DialogHelper.dismissDialog(waitingDialog)
                    Toast.makeText(this, "Failed to save Background Image!", Toast.LENGTH_LONG)
                        .show()
                }
            }
    }

    /**
     * Same flow as uploadBackground, but it takes a URI, such as the UCrop output. On success it
     * sets only the floor path and reloads the floor.
     */
    private fun uploadVirtualFloor(source: Uri) {
        val waitingDialog = DialogHelper.showWaitingDialog(this,
                "Please wait...", "Saving image...")

        val timestamp = System.currentTimeMillis()
        val originalFilename = "$timestamp.jpg"

        StorageRef.getInstance()
                .getUserDbImageRef(AuthRef.getInstance().userId, originalFilename)
                .putFile(source)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val fullPath = DbImagePack.getFullPathFromFilename(originalFilename);

                        mPrefMgr.userSettings.apply {
                            vFloorBackgroundFullPath = fullPath

                            mPrefMgr.userSettings = this

                            DialogHelper.dismissDialog(waitingDialog)
                            reloadVirtualFloor()
                        }
                    } else {
                        DialogHelper.dismissDialog(waitingDialog)
                        Toast.makeText(this, "Failed to save Virtual Floor!", Toast.LENGTH_LONG)
                            .show()
                    }
                }
    }

    /**
     * The settings are pushed and the result is set before super.onBackPressed finishes the
     * activity, so the caller receives RESULT_OK.
     */
    override fun onBackPressed() {
        saveAllChanges()
        super.onBackPressed()
    }

    /**
     * Sends each of the five turntable fields to the database as a separate updateUserSetting
     * call, taking the values from PrefManager. Within this class it is called only from
     * onBackPressed, so leaving the screen any other way, such as after a cancelled settings read,
     * does not push these changes.
     */
    private fun saveAllChanges() {
        mPrefMgr.userSettings.apply {
            DbInteractor.getInstance()
                .updateUserSetting("vtEdgeType", vtEdgeType)
            DbInteractor.getInstance()
                .updateUserSetting("vtBackgroundFullPath", vtBackgroundFullPath)
            DbInteractor.getInstance()
                .updateUserSetting("vtBackgroundTitle", vtBackgroundTitle)
            DbInteractor.getInstance()
                .updateUserSetting("isVirtualFloorEnable", isVirtualFloorEnable)
            DbInteractor.getInstance()
                .updateUserSetting("vFloorBackgroundFullPath",
                                   vFloorBackgroundFullPath)
        }
        setResult(Activity.RESULT_OK)
    }

    private fun deletePreviousLocalBackground() {
        ImageOverlay.deletePreviousLocalBackground(this)
    }

    private fun deletePreviousLocalFloor() {
        ImageOverlay.deletePreviousLocalFloor(this)
    }

    /**
     * Each request code tags one result flow in onActivityResult. Crop results use UCrop's own
     * code.
     */
    companion object {
        private const val REQUEST_WRITE_CAMERA_PERMISSION = 98
        private const val REQUEST_COPY_BACKGROUND = 99
        private const val REQUEST_LOCAL_GALLERY_PHOTOS_BACKGROUND = 100
        private const val REQUEST_GLO_GALLERY_PHOTOS_BACKGROUND = 101
        private const val REQUEST_TAKE_PHOTO_CAMERA_BACKGROUND = 102
        private const val REQUEST_LOCAL_GALLERY_PHOTOS_FLOOR = 103
        private const val REQUEST_GLO_GALLERY_PHOTOS_FLOOR = 104
        private const val REQUEST_TAKE_PHOTO_CAMERA_FLOOR = 105
        private const val REQUEST_CUSTOMIZE_BG_IMAGE = 106


        private const val EXTRA_SHOW_VIRTUAL_TURNTABLE = "show_virtual_turntable"

        /**
         * Shows only an alert dialog on the caller's screen and launches no activity.
         */
        fun start(context: AppCompatActivity, requestCode: Int = 0, showVirtualTurntable: Boolean = true) {
            DialogHelper.showAlertDialog(
                context,
                null,
                "You need to use the web application to change this setting.",
                "Got It"
            )
        }
    }
}
