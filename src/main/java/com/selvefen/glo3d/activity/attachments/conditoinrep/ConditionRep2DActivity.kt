/*
 * Lets the user place, view and edit condition markers on a 2D exterior image of a vehicle model.
 * startEx launches it with the model as JSON. onCreate then re-reads the model from the database,
 * fetches the vertical's settings, and downloads the exterior image or draws a bundled silhouette;
 * only after that chain does initUI wire the handlers, so everything touching mModelPack or
 * mContainerSize runs later. A tap creates a FlatHotspotPack positioned as a fraction of the image
 * view and opens ConditionAttachmentActivity, and onActivityResult keeps or rolls back that
 * marker. Save passes the loaded and edited lists to DbInteractor and returns the model as the
 * activity result.
 */
package com.selvefen.glo3d.activity.attachments.conditoinrep

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.common.FullScreenImageDialog2
import com.selvefen.glo3d.automotive.conditionrep.ConditionAttachmentActivity
import com.selvefen.glo3d.datapack.FlatHotspotPack
import com.selvefen.glo3d.datapack.HSIcon
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.ColorPickerDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.DownloadModelListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.VerticalTextView
import com.selvefen.glo3d.view.hotspot.CropRect
import com.selvefen.glo3d.view.hotspot.HotspotCustomIconDialog
import com.selvefen.glo3d.view.hotspot.IHotspotCustomIconListener
import com.selvefen.glo3d.view.hotspot.damage.FlatHotspotPoint
import com.selvefen.glo3d.view.hotspot.damage.IFlatHotspotPointListener
import com.selvefen.glo3d.view.popup.PopupBuilder
import com.selvefen.glo3d.view.popup.PopupItem
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ConditionRep2DActivity : ScreenOnActivity() {

    /**
     * Filled from the database snapshot in mModelListener, not from the intent; its
     * conditionReports list is edited in place by taps, attachment results and deletions.
     */
    private lateinit var mModelPack: ModelPack
    /**
     * Starts as an empty pack, so if the settings read is cancelled, new markers still take their
     * default color and icon from it.
     */
    private var mVerticalSetting = UserSettingPack()
    private lateinit var prefMgr: PrefManager
    private lateinit var saveMgr: SaveManager
    private lateinit var vContainer: FrameLayout
    /**
     * Pixel size of the loaded image, set in onFinish or getSilhouette before initUI; every
     * FlatHotspotPoint is built against it, so it must be assigned before addHotspot runs.
     */
    private lateinit var mContainerSize: Size
    /**
     * Copy of the reports as loaded, taken before any edit, so saveCondition can pass the original
     * list beside the edited one.
     */
    private lateinit var mOldConditions: MutableList<FlatHotspotPack>

    private lateinit var tvHint: VerticalTextView
    private lateinit var ivSilhouette: ImageView
    private lateinit var ivHidden: ImageView
    /**
     * Hidden flag given to newly tapped markers; starts true and flips with the eye button.
     */
    private var mIsHidden = true
    /**
     * Read from the intent in initVar; false turns the screen into a read-only viewer.
     */
    private var isEditMode = true

    /**
     * Marker whose attachment screen is open; its view is removed when that screen returns,
     * because a fresh point is drawn from the returned pack.
     */
    private var mInProcessFlatHotspotPoint: FlatHotspotPoint? = null

    private lateinit var btnDone: Button
    private lateinit var btnBack: Button

    companion object {
        /**
         * Request codes tell onActivityResult whether the returned pack came from a new tap or an
         * edit; only a cancelled new one is undone.
         */
        val REQUEST_NEW_ATTACHMENT = 100
        val REQUEST_EDIT_ATTACHMENT = 101

        /**
         * Returns without launching when the subscription check fails. The model travels as JSON
         * under "model", the same key the result uses.
         */
        fun startEx(context: AppCompatActivity, modelPack: ModelPack, isEditMode: Boolean) {

            if (!SubscriptionWarningHlp(context).isValidToRegisterExConditionReport(true))
                return

            val intent = Intent(context, ConditionRep2DActivity::class.java)
            val strModel = JsonUtil.toJson(modelPack)
            intent.putExtra("model", strModel)
            intent.putExtra("is_edit_mode", isEditMode)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features have to be requested before setContentView, so this precedes the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_condition_rep)

        // setupUI must run before initVar, which clears the image on ivSilhouette.
        setupUI()
        initVar()

        // Only ownerId and id are read from this pack; the full model is reloaded so the screen
        // works on the stored version.
        val pack = JsonUtil.getPack(intent.getStringExtra("model"), ModelPack::class.java)

        val ref = DbRef.getInstance()
        ref.getModelRef(pack.ownerId, pack.id)
            .addListenerForSingleValueEvent(mModelListener)
    }

    private fun setupUI() {
        ivSilhouette = findViewById(R.id.iv_silhouette)
        btnDone = findViewById(R.id.btn_done)
        btnBack = findViewById(R.id.btn_back)
        ivHidden = findViewById(R.id.iv_hidden)
        tvHint = findViewById(R.id.tv_hint)
        vContainer = findViewById(R.id.s_container)
    }

    private fun initVar() {
        ivSilhouette.setImageBitmap(null)
        prefMgr = PrefManager(this)
        saveMgr = SaveManager(this)
        isEditMode = intent.getBooleanExtra("is_edit_mode", true)
    }

    private fun onModelLoaded() {
        // Fresh list, so later edits to conditionReports do not change this snapshot.
        mOldConditions = ArrayList()
        mOldConditions.addAll(mModelPack.conditionReports)

        // Takes the text after the last slash, e.g. "a/b/ext.png" gives "ext.png"; a path with no
        // slash gives the whole string because lastIndexOf returns -1.
        val filename = mModelPack.conditionReportFullPathExterior
            .substring(mModelPack.conditionReportFullPathExterior.lastIndexOf("/") + 1)
        StorageRef.getInstance()
            .download(
                true,
                this,
                filename,
                mModelPack.conditionReportFullPathExterior,
                object : DownloadModelListener {
                    override fun onProgress(
                        frameRate: Int,
                        frameNumber: Int,
                        progress: Double,
                        result: Boolean
                    ) {
                    }

                    override fun onFinish(downloadedFileCount: Int) {
                        // A count of zero is treated as a failed download and falls back to the
                        // bundled image.
                        if (downloadedFileCount > 0) {
                            val file = saveMgr.getFileFromDownload(filename)
                            val bmp = saveMgr.getBitmap(file.absolutePath)
                            // Container size follows the downloaded bitmap's pixel size.
                            mContainerSize = Size(bmp.width, bmp.height)
                            ivSilhouette.setImageBitmap(bmp)
                        } else {
                            // nothing downloaded: use the bundled sedan silhouette
                            ivSilhouette.setImageBitmap(getSilhouette(R.drawable.s_c_ex_large_sedan))
                        }
                        // Called from both branches, so the UI is wired only once the image and
                        // its size are set.
                        initUI()
                    }
                })
    }

    /**
     * Renders a drawable resource into an ARGB_8888 bitmap at its intrinsic size, mirrors it for
     * right-hand-drive models, and records the result's size in mContainerSize. Returns null for a
     * non-positive id or a missing drawable, leaving mContainerSize unassigned.
     */
    fun getSilhouette(resourceId: Int): Bitmap? {
        if (resourceId <= 0) {
            return null
        }
        val drawable = ContextCompat.getDrawable(this, resourceId) ?: return null
        var bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        // Bounds cover the whole canvas so the drawable fills the bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        if (mModelPack.isRightHandDrive) {
            val matrix = Matrix()
            // preScale(-1, 1) flips only the x axis; createBitmap with this matrix returns a
            // mirrored copy of the same size, e.g. 800x400 stays 800x400.
            matrix.preScale(-1.0f, 1.0f)
            bitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
        }
        mContainerSize = Size(bitmap.width, bitmap.height)
        return bitmap
    }

    private fun initUI() {
        btnDone.text = "Save"
        btnDone.setOnClickListener {
            saveCondition()
        }
        btnBack.setOnClickListener {
            finish()
        }
        // Only markers created after the toggle take the new flag; existing ones keep theirs.
        ivHidden.setOnClickListener {
            mIsHidden = !mIsHidden
            ivHidden.setImageResource(
                if (mIsHidden) R.drawable.ic_eye_off_gray_24dp else R.drawable.ic_eye_gray_24dp
            )
        }
        val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            // onSingleTapConfirmed fires only when no second tap follows, so a double tap does not
            // add a marker.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                val flatHotspotPack = FlatHotspotPack()
                flatHotspotPack.parentId = "exterior"
                // Id is the current time in milliseconds as text.
                flatHotspotPack.id = System.currentTimeMillis().toString()
                flatHotspotPack.contentType = "plane"
                flatHotspotPack.color = mVerticalSetting.defaultConditionColor
                flatHotspotPack.icon = mVerticalSetting.defaultConditionIcon
                // Position is stored as a fraction of the view: a tap at x=300 on a 1200-px-wide
                // view gives left 0.25, so the marker follows the image at any size.
                flatHotspotPack.left = (e.x / ivSilhouette.width).toDouble()
                flatHotspotPack.top = (e.y / ivSilhouette.height).toDouble()
                flatHotspotPack.isHidden = mIsHidden
                // The attachment screen opens asynchronously, so the pack is already in
                // conditionReports when onActivityResult looks for it.
                addHotspot(flatHotspotPack, true)
                mModelPack.conditionReports.add(flatHotspotPack)
                return true
            }
        }
        val gestureDetector = GestureDetector(this, gestureListener)

        ivSilhouette.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            // Consumes every event so the detector sees complete touch sequences.
            true
        }
        for (flatHotspotPack in mModelPack.conditionReports) {
            // Existing markers are drawn with isNew false, so no attachment screen opens for them.
            addHotspot(flatHotspotPack, false)
        }
        if (!isEditMode) {
            btnBack.text = "Back"
            btnDone.visibility = View.GONE
            // Removing the touch listener stops new markers in view-only mode.
            ivSilhouette.setOnTouchListener(null)
            tvHint.visibility = View.GONE
            ivHidden.visibility = View.GONE
        }
    }

    /**
     * Creates a marker view for the pack, adds it to the container and draws it; for a new marker
     * it also records it as in process and opens the attachment screen.
     */
    private fun addHotspot(flatHotspotPack: FlatHotspotPack, isNew: Boolean) {
        val flatHotspotPoint = FlatHotspotPoint(
            this,
            mContainerSize.width.toFloat(),
            mContainerSize.height.toFloat(),
            flatHotspotPack
        )
        flatHotspotPoint.mListener = FlatHotspotPointListener()
        vContainer.addView(flatHotspotPoint)
        flatHotspotPoint.init(vContainer, ivSilhouette)
        var cropRect: CropRect? = null
        // goToEditMode receives a CropRect only in edit mode and null otherwise.
        if (isEditMode) {
            cropRect = CropRect(mContainerSize.width, mContainerSize.height)
        }
        flatHotspotPoint.goToEditMode(cropRect)
        flatHotspotPoint.update()
        if (isNew) {
            mInProcessFlatHotspotPoint = flatHotspotPoint
            ConditionAttachmentActivity.start(
                this,
                flatHotspotPack,
                mModelPack.fixedAspectRatio, REQUEST_NEW_ATTACHMENT, mModelPack
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both request codes return the edited pack as JSON under "flat_hotspot_pack".
        if (requestCode == REQUEST_NEW_ATTACHMENT || requestCode == REQUEST_EDIT_ATTACHMENT) {
            val strFlatHotspotPack = data?.getStringExtra("flat_hotspot_pack")
            val flatHotspotPack: FlatHotspotPack = JsonUtil.getPack(
                strFlatHotspotPack,
                FlatHotspotPack::class.java
            )

            // Success replaces the marker: the old view goes, the list entry matching the returned
            // pack is removed and the returned one appended, then a fresh point is drawn with
            // isNew false so no second attachment screen opens.
            if (resultCode == Activity.RESULT_OK) {
                vContainer.removeView(mInProcessFlatHotspotPoint)
                mModelPack.conditionReports.remove(flatHotspotPack)
                mModelPack.conditionReports.add(flatHotspotPack)
                addHotspot(flatHotspotPack, false)

            } else {
                // Only a cancelled new marker is rolled back: its jpg named after the pack's
                // filename is deleted and it leaves both the container and the list. A cancelled
                // edit leaves everything unchanged.
                if (requestCode == REQUEST_NEW_ATTACHMENT) {
                    val saveMgr = SaveManager(this)
                    val imgFile = saveMgr.getFileFromInt(flatHotspotPack.filename + ".jpg")
                    imgFile.delete()

                    vContainer.removeView(mInProcessFlatHotspotPoint)
                    mModelPack.conditionReports.remove(flatHotspotPack)
                }

            }
        }
    }

    private fun saveCondition() {
        val dbInteractor = DbInteractor.getInstance()
        // Receives the list as loaded and the edited list together.
        dbInteractor.update2DCondition(
            mModelPack,
            mOldConditions,
            mModelPack.conditionReports
        )
        val waitDialog: MaterialDialog = DialogHelper.showWaitingDialog(this, "Saving", "Please waiting")
        val handler = Handler(Looper.getMainLooper())
        // The result is sent after a fixed 1000 ms on the main looper, not from a completion
        // callback of update2DCondition.
        handler.postDelayed({
            waitDialog.dismiss()
            val resultIntent = Intent()
            // Result carries the updated model as JSON under "model".
            resultIntent.putExtra("model", JsonUtil.toJson(mModelPack))
            setIntent(resultIntent)
            this.setResult(RESULT_OK, resultIntent)
            this.finish()
        }, 1000)
    }

    private val mModelListener = object : ValueEventListener {
        // Builds the model from the snapshot, then chains the settings read for its vertical;
        // onModelLoaded runs only from that second listener.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mModelPack = ModelPack()
            mModelPack.fillFromDataSnapshot(dataSnapshot)

            val verticalType = mModelPack.verticalType

            val dbVertical = DbVerticals(verticalType)
            dbVertical.getVerticalSettings()
                .addListenerForSingleValueEvent(mVerticalUserSettingsListener)
        }

        override fun onCancelled(error: DatabaseError) {
            // Without a model the screen has nothing to show, so it closes.
            finish()
        }
    }

    private val mVerticalUserSettingsListener = object : ValueEventListener {
        // Both outcomes call onModelLoaded; a failed settings read only leaves the default
        // settings in place.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val userSetting = UserSettingPack()
            userSetting.fillFromDataSnapshot(dataSnapshot)
            mVerticalSetting = userSetting
            onModelLoaded()
        }

        override fun onCancelled(databaseError: DatabaseError) {
            onModelLoaded()
        }
    }

    /**
     * Inner so it can reach the activity's fields and start activities from it.
     */
    inner class FlatHotspotPointListener : IFlatHotspotPointListener {
        override fun onPointMoveFinished(flatHotspotPack: FlatHotspotPack) {

        }

        override fun onPointClick(
            isInEditMode: Boolean,
            flatHotspotPack: FlatHotspotPack,
            orientation: Float,
            flatHotspotPoint: FlatHotspotPoint
        ) {
            // Branches on the activity's isEditMode, not the isInEditMode argument, so menu item
            // 0, which passes true, still opens the viewer in view-only mode.
            if (isEditMode) {
                mInProcessFlatHotspotPoint = flatHotspotPoint
                ConditionAttachmentActivity.start(
                    this@ConditionRep2DActivity,
                    flatHotspotPack,
                    mModelPack.fixedAspectRatio, REQUEST_EDIT_ATTACHMENT, mModelPack
                )
            } else {
                val fullScreenImageDialog = FullScreenImageDialog2(
                    flatHotspotPack.filename,
                    "",
                    flatHotspotPack.textContent,
                    this@ConditionRep2DActivity
                )
                fullScreenImageDialog.show()
            }
        }

        /**
         * Shows a popup anchored on the marker with four actions selected by item id: 0 edit
         * content, 1 color, 2 icon, 3 delete.
         */
        override fun onMoreClick(flatHotspotPoint: FlatHotspotPoint, flatHotspotPack: FlatHotspotPack) {
            val items: MutableList<PopupItem> = ArrayList()
            items.add(PopupItem(0, -1, "Edit Content", true))
            items.add(PopupItem(1, -1, "Change Color", true))
            items.add(PopupItem(2, -1, "Change Icon", true))
            val deleteItem = PopupItem(3, -1, "Delete", true)
            deleteItem.textColor = 0xFFF6402C.toInt()
            items.add(deleteItem)

            PopupBuilder.withContext(this@ConditionRep2DActivity)
                .withLayout(160, 2, 0)
                .withAnchor(flatHotspotPoint)
                .withItems(items)
                .withListener { popupWindow, item ->
                    popupWindow.dismiss()
                    // All four items are created enabled, so every choice reaches the when.
                    if (item.isEnable) {
                        when (item.id) {
                            0 -> onPointClick(true, flatHotspotPack, 0f, flatHotspotPoint)
                            1 -> {
                                val hsPack = HotspotPack()
                                // The color picker is seeded through a HotspotPack holding the
                                // marker's current color.
                                hsPack.color = flatHotspotPack.getColor()
                                val dialog =
                                    ColorPickerDialog(this@ConditionRep2DActivity as Activity, hsPack)
                                dialog.setListener { _, _, argb ->
                                    val colorStr = argb[1].toString() + "," + argb[2] + "," + argb[3]
                                    flatHotspotPack.setColor(colorStr)
                                    flatHotspotPoint.update()
                                }
                                dialog.show()
                            }
                            2 -> {
                                val dialog = HotspotCustomIconDialog(
                                    this@ConditionRep2DActivity,
                                    flatHotspotPack.getIcon(),
                                    object : IHotspotCustomIconListener {
                                        override fun onCustomIconSelected(selectedIcon: HSIcon?) {
                                            // A null selection stores an empty icon string.
                                            val text = selectedIcon?.iconText ?: ""
                                            flatHotspotPack.setIcon(text)
                                            // setupContentType redraws the marker after the icon
                                            // change.
                                            flatHotspotPoint.setupContentType()
                                        }
                                    })
                                dialog.show()
                            }
                            3 -> {
                                val activity = this@ConditionRep2DActivity
                                DialogHelper.showAlertDialog(
                                    activity,
                                    "Delete",
                                    "Are you sure you want to delete?",
                                    "yes",
                                    "no"
                                ) { dialog, _ ->
                                    DialogHelper.dismissDialog(dialog)
                                    // After confirmation the marker's jpg is deleted and the
                                    // marker leaves both the container and the list, so the next
                                    // save no longer includes it.
                                    val imgFile = SaveManager(activity)
                                        .getFileFromInt(flatHotspotPack.getFilename() + ".jpg")
                                    imgFile.delete()
                                    vContainer.removeView(flatHotspotPoint)
                                    mModelPack.conditionReports.remove(flatHotspotPack)
                                }
                            }
                        }
                    }
                }.build().show()
        }
    }
}
