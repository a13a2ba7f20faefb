/*
 * Shows a downloaded 2D interior image of a model and lets the user place, edit, recolor, drag and
 * delete flat hotspots on it, or only view them and open their content when edit mode is off.
 * onCreate reads the model JSON and the mode from the intent and fetches the vertical settings
 * once. The settings callback then starts the image download, and only a successfully loaded
 * bitmap leads to initUI wiring taps and drawing the stored hotspots. Each hotspot lives as a
 * HotspotPack in mModelPack.hotspots and is drawn by a FlatHotspotPoint built from a
 * FlatHotspotPack copy; the point listener writes moves and colors back by matching id.
 * mInProcessHotspotPack and mInProcessFlatHotspotPoint remember the hotspot whose dialog is open,
 * so results from picker and crop screens can reach a fresh dialog. Saving sends the edited
 * hotspots with the original list to the database and returns the model JSON as the activity
 * result.
 */
package com.selvefen.glo3d.activity.attachments.interior

import android.app.Activity
import android.content.Intent
import android.net.Uri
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

import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.activity.attachments.hotspot.ManageHotspotDialog
import com.selvefen.glo3d.cropper.CropImage
import com.selvefen.glo3d.datapack.FlatHotspotPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.ColorPickerDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.DownloadModelListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.photography.cam.getAspectRatioForCrop
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.extension.getRound4
import com.selvefen.glo3d.view.VerticalTextView
import com.selvefen.glo3d.view.hotspot.CropRect
import com.selvefen.glo3d.view.hotspot.HotspotContentManager
import com.selvefen.glo3d.view.hotspot.IHotspotContentChange
import com.selvefen.glo3d.view.hotspot.damage.FlatHotspotPoint
import com.selvefen.glo3d.view.hotspot.damage.IFlatHotspotPointListener
import com.selvefen.glo3d.view.popup.PopupBuilder
import com.selvefen.glo3d.view.popup.PopupItem
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.io.File

class Interior2DActivity : ScreenOnActivity() {
    //region var
    private lateinit var btnCancel: Button
    private lateinit var btnSave: Button
    private lateinit var btnBackSeatView: Button
    private lateinit var tvHint: VerticalTextView

    private lateinit var vContainer: FrameLayout
    private lateinit var ivInterior: ImageView

    private lateinit var mModelPack: ModelPack
    /**
     * A new list holding the same HotspotPack objects the model had on entry, so field edits to
     * existing hotspots show in both lists and only added or removed entries differ; saveModel
     * passes it with the edited model.
     */
    private lateinit var mOldHotspots: MutableList<HotspotPack>
    /**
     * Overwritten in initVar from the intent extra, which also falls back to true when absent.
     */
    private var isEditMode: Boolean = true
    /**
     * The model's default "image" hotspot: its filename is the downloaded background, and its id
     * is the parentId of every hotspot handled on this screen.
     */
    private lateinit var m2dInterior: HotspotPack
    /**
     * Set only once the bitmap has loaded; addHotspot reads it, which is why initUI (and so any
     * hotspot drawing) runs only from the download callback.
     */
    private lateinit var interior2DSize: Size

    /**
     * Set by getHotspotDialog; onActivityResult force-unwraps both fields, so a picker result
     * arriving before any dialog was opened would throw.
     */
    private var mInProcessFlatHotspotPoint: FlatHotspotPoint? = null
    private var mInProcessHotspotPack: HotspotPack? = null

    private lateinit var saveMgr: SaveManager

    private val mVerticalSettings = UserSettingPack()
    /**
     * Fires once; filling the settings before loadImage means the default color and icon are ready
     * before any tap can create a hotspot. A cancelled read closes the screen.
     */
    private val mVerticalSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mVerticalSettings.fillFromDataSnapshot(dataSnapshot)
            loadImage()
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_interior_2d)

        setupUI()

        // Stays hidden unless initUI finds a top-button hotspot under the interior image.
        btnBackSeatView.visibility = View.GONE

        initVar()

        // A single-value read, so the listener runs one time and the image download is triggered
        // from it.
        DbVerticals(mModelPack.verticalType).verticalSettings.addListenerForSingleValueEvent(
            mVerticalSettingsListener
        )

    }

    private fun loadImage() {
        StorageRef.getInstance().downloadAttachment(
            true,
            this,
            mModelPack,
            m2dInterior.filename,
            object : DownloadModelListener {
                override fun onFinish(downloadedFileCount: Int) {
                    if (downloadedFileCount > 0) {
                        // A null bitmap returns here without calling initUI or finish, leaving the
                        // image empty and no buttons wired.
                        val bmp = saveMgr.getBitmap(saveMgr.getFileFromDownload(m2dInterior.filename).absolutePath) ?: return
                        interior2DSize = Size(bmp.width, bmp.height)
                        ivInterior.setImageBitmap(bmp)
                        initUI()
                    } else {
                        finish()
                    }
                }

                override fun onProgress(
                    totalFileCount: Int,
                    downloadedFileCount: Int,
                    progressPercent: Double,
                    isDownloadedAsset: Boolean
                ) {
                }

            })
    }

    private fun setupUI() {
        btnBackSeatView = findViewById(R.id.btn_back_seat_view)
        ivInterior = findViewById(R.id.iv_interior)
        btnCancel = findViewById(R.id.btn_cancel)
        btnSave = findViewById(R.id.btn_save)
        tvHint = findViewById(R.id.tv_hint)
        vContainer = findViewById(R.id.s_container)
    }

    private fun initVar() {
        saveMgr = SaveManager(this)
        mModelPack = JsonUtil.getPack(intent.getStringExtra(KEY_MODEL), ModelPack::class.java)
        isEditMode = intent.getBooleanExtra(KEY_MODE, true)
        mOldHotspots = mutableListOf()
        mOldHotspots.addAll(mModelPack.hotspots)
        // The force unwrap throws if the model has no default "image" hotspot.
        m2dInterior = mModelPack.getDefaultHotspot("image")!!

    }

    private fun initUI() {
        btnCancel.setOnClickListener { onBackPressed() }
        btnSave.setOnClickListener { saveModel() }

        val gestureDetector =
            GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                // Single-tap-confirmed is not raised for double taps; each confirmed tap creates
                // one new hotspot and opens its dialog.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    val hotspot = HotspotPack()
                    hotspot.parentId = m2dInterior.id
                    // The id is the current time in milliseconds as a string, the same key
                    // updateHotspot and findHotspot match on.
                    hotspot.id = System.currentTimeMillis().toString()
                    hotspot.contentType = "plane"
                    hotspot.color = mVerticalSettings.defaultHotspotColor
                    hotspot.icon = mVerticalSettings.defaultHotspotIcon
                    // Position is stored as a fraction of the view's size: a tap at x = 300 on a
                    // 1200-pixel-wide view gives left 0.25.
                    hotspot.left = (e.x / ivInterior.width).toDouble()
                    hotspot.top = (e.y / ivInterior.height).toDouble()
                    // Added to the model before the dialog opens, so a cancel with missing data
                    // must remove it again (see onHotspotContentCanceled).
                    mModelPack.hotspots.add(hotspot)
                    addHotspot(hotspot, true)

                    return true
                }
            })

        // Returning true consumes every touch so the detector sees the whole gesture.
        ivInterior.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)

            true
        }

        // The first top-button hotspot under this image is not drawn as a point; its text becomes
        // the back-seat button, which opens that hotspot's content.
        mModelPack.hotspots
            .asSequence()
            .filter { it.parentId == m2dInterior.id }
            .find { it.isTopButton }
            ?.run {
                btnBackSeatView.text = this.textContent
                btnBackSeatView.visibility = View.VISIBLE
                btnBackSeatView.setOnClickListener {
                    HotspotContentManager(
                        this@Interior2DActivity,
                        mModelPack,
                        this
                    ).showContent(false)
                }
            }

        // Hotspots lacking either coordinate, and the top button, are skipped here.
        mModelPack.hotspots
            .asSequence()
            .filter { it.parentId == m2dInterior.id && !it.isTopButton && it.top != null && it.left != null }
            .forEach {
                addHotspot(it, false)
            }

        // View mode removes the touch listener so taps no longer create hotspots; points already
        // drawn received a null CropRect in addHotspot.
        if (!isEditMode) {
            btnCancel.text = "Back"
            btnSave.visibility = View.GONE
            ivInterior.setOnTouchListener(null)
            tvHint.visibility = View.GONE

        }
    }

    private fun addHotspot(hotspotPack: HotspotPack, isNew: Boolean) {
        val flatHotspotPack = FlatHotspotPack()
        flatHotspotPack.id = hotspotPack.id
        flatHotspotPack.parentId = hotspotPack.parentId
        flatHotspotPack.contentType = hotspotPack.contentType
        flatHotspotPack.textContent = hotspotPack.textContent
        flatHotspotPack.urlContent = hotspotPack.urlContent
        flatHotspotPack.youtubeId = hotspotPack.youtubeId
        flatHotspotPack.color = hotspotPack.color
        flatHotspotPack.icon = hotspotPack.icon
        // A missing coordinate falls back to 0.1 of the image.
        flatHotspotPack.left = hotspotPack.left ?: 0.1
        flatHotspotPack.top = hotspotPack.top ?: 0.1
        val hotspotPoint = FlatHotspotPoint(
            this,
            interior2DSize.width.toFloat(),
            interior2DSize.height.toFloat(),
            flatHotspotPack
        )
        // The point is added to vContainer before init receives the container and image view; in
        // edit mode it gets a CropRect sized to the bitmap's pixel dimensions, otherwise null.
        hotspotPoint.mListener = FlatHotspotPointListener()
        vContainer.addView(hotspotPoint)
        hotspotPoint.init(vContainer, ivInterior)
        hotspotPoint.goToEditMode(if (isEditMode) CropRect(interior2DSize.width, interior2DSize.height) else null)
        hotspotPoint.update()


        // Only a hotspot created by a tap opens its dialog immediately; redraws and stored
        // hotspots do not.
        if (isNew) {
            getHotspotDialog(hotspotPack, hotspotPoint).showw()
        }
    }

    /**
     * Each call builds a new dialog and records the hotspot and point as in-process as a side
     * effect; onActivityResult relies on that to rebuild a dialog for a returned file.
     */
    private fun getHotspotDialog(hotspotPack: HotspotPack, hotspotPoint: FlatHotspotPoint): ManageHotspotDialog {
        mInProcessFlatHotspotPoint = hotspotPoint
        mInProcessHotspotPack = hotspotPack
        val dialog = ManageHotspotDialog(this, mModelPack, hotspotPack, null)
        dialog.mHotspotContentChange = object: IHotspotContentChange {
            override fun onHotspotContentSaved(isSuccess: Boolean, modelPack: ModelPack, hotspotPack: HotspotPack) {
                // The old point is removed and a new one drawn from the saved pack so new content
                // and color show; the new point is not the in-process one until another dialog
                // opens.
                vContainer.removeView(mInProcessFlatHotspotPoint)
                addHotspot(hotspotPack, false)
            }

            override fun onHotspotContentCanceled(isSuccess: Boolean, modelPack: ModelPack, hotspotPack: HotspotPack) {
                // Only a hotspot still missing data is dropped from the screen and the model, so
                // cancelling a fresh tap removes it while cancelling an edit keeps it.
                if (hotspotPack.isMissingData) {
                    vContainer.removeView(mInProcessFlatHotspotPoint)
                    mModelPack.hotspots.remove(hotspotPack)
                }
            }
        }

        return dialog
    }

    private fun openCrop(srcUri: Uri) {
        // The crop uses the model's fixed aspect ratio and writes a timestamp-named JPEG into the
        // internal path, quality 78, requested size 1280 by 1280.
        val ratio = getAspectRatioForCrop(mModelPack.fixedAspectRatio)
        val dstUri = Uri.fromFile(File(saveMgr.getIntPath() + File.separator + System.currentTimeMillis() + ".jpg"))
        CropImage.activity(srcUri)
            .setOutputUri(dstUri)
            .setAspectRatio(ratio.aspectRatioX, ratio.aspectRatioY)
            .setOutputCompressQuality(78)
            .setRequestedSize(1280, 1280)
            .start(this)
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result, including a cancelled crop, is ignored and the dialog state stays as
        // it was.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // result of the crop screen started in openCrop
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A null crop result is skipped; otherwise the cropped file is delivered under the
            // PickImage code, not the crop code.
            CropImage.getActivityResult(data)?.also {
                getHotspotDialog(mInProcessHotspotPack!!, mInProcessFlatHotspotPoint!!)
                    .onPickedFile(ManageHotspotDialog.Companion.ContentType.PickImage.code, it.uri)
            }

            return
        }

        // Request codes the dialog did not issue are ignored.
        if (!ManageHotspotDialog.isYourRequest(requestCode)) return

        // A picked image is not delivered directly; it goes through the crop screen and comes back
        // under the crop request code.
        if (ManageHotspotDialog.Companion.ContentType.PickImage.code == requestCode) {
            openCrop(data!!.data!!)

            return
        }
        // The camera result carries a file path in the "filename" extra; a missing extra throws.
        if (ManageHotspotDialog.Companion.ContentType.TakeImage.code == requestCode) {
            data!!.getStringExtra("filename")!!.also {
                getHotspotDialog(mInProcessHotspotPack!!, mInProcessFlatHotspotPoint!!)
                    .onPickedFile(requestCode, Uri.fromFile(File(it)))
            }

            return
        }

        // Every other dialog content type passes the returned data URI, which may be null.
        val selectedFileUri: Uri? = data?.data
        getHotspotDialog(mInProcessHotspotPack!!, mInProcessFlatHotspotPoint!!)
            .onPickedFile(requestCode, selectedFileUri)
    }

    /**
     * Routes point events back to the activity, reading and editing the activity's model and views
     * directly.
     */
    inner class FlatHotspotPointListener : IFlatHotspotPointListener {
        override fun onPointClick(
            isInEditMode: Boolean,
            hotspotPack: FlatHotspotPack,
            orientation: Float,
            flatHotspotPoint: FlatHotspotPoint
        ) {
            val hotspot = findHotspot(hotspotPack)
            // Decides on the activity's isEditMode, not the isInEditMode argument: edit mode opens
            // the manage dialog, view mode shows the hotspot's content.
            if (isEditMode) {
                getHotspotDialog(hotspot, flatHotspotPoint).showw()
            } else {
                HotspotContentManager(this@Interior2DActivity, mModelPack, hotspot)
                    .showContent(false)
            }
        }

        override fun onMoreClick(flatHotspotPoint: FlatHotspotPoint, hotspotPack: FlatHotspotPack) {
            // Kept so the popup and color callbacks call this listener's methods rather than their
            // own receivers.
            val listener = this

            PopupBuilder
                .withContext(this@Interior2DActivity)
                .withLayout(160, 2, 0)
                .withAnchor(flatHotspotPoint)
                .withItems(mutableListOf<PopupItem>().apply {
                    add(PopupItem(0, -1, "Edit Content", true))
                    add(PopupItem(1, -1, "Change Color", true))
                    // A red text color given as an ARGB int.
                    val item = PopupItem(2, -1, "Delete", true).also { it.textColor = 0xfff6402c.toInt() } //Red
                    add(item)
                })
                .withListener { popup, item ->
                    popup.dismiss()

                    if (!item.isEnable) {
                        return@withListener
                    }

                    when (item.id) {
                        0 -> {
                            // Edit Content reuses onPointClick, so it follows the same mode check.
                            listener.onPointClick(true, hotspotPack, 0f, flatHotspotPoint)
                        }

                        1 -> {
                            // A temporary pack carries the current color to the picker, so nothing
                            // changes until a color is chosen.
                            val tempHotspotPack = HotspotPack()
                            tempHotspotPack.color = hotspotPack.color
                            val intColor = ColorPickerDialog(this@Interior2DActivity, tempHotspotPack)
                            intColor.setListener(object : ColorPickerDialog.IColorPickerListener {
                                override fun onColorSelected(selectedPack: HotspotPack, color: Int, argb: IntArray) {
                                    // Stored as "r,g,b" from argb indices 1 to 3, dropping alpha:
                                    // argb [255, 246, 64, 44] becomes "246,64,44". The point is
                                    // redrawn, then the color and rounded position are copied into
                                    // the model.
                                    hotspotPack.color = argb[1].toString() + "," + argb[2] + "," + argb[3]
                                    flatHotspotPoint.update()
                                    listener.updateHotspot(hotspotPack)
                                }

                            })
                            intColor.show()
                        }

                        2 -> DialogHelper.showAlertDialog(this@Interior2DActivity, "Delete", "Are you sure you want to delete?", "yes", "no") { dialog, _ ->
                            DialogHelper.dismissDialog(dialog)
                            // Deletes an internal file named after the hotspot's filename plus
                            // ".jpg", then removes the point and the model entry.
                            SaveManager(this@Interior2DActivity).getFileFromInt(listener.findHotspot(hotspotPack).filename + ".jpg").delete()
                            vContainer.removeView(flatHotspotPoint)
                            mModelPack.hotspots.remove(listener.findHotspot(hotspotPack))
                        }
                    }
                }
                .build()
                .show()
        }

        /**
         * After a drag the new position is written back to the model.
         */
        override fun onPointMoveFinished(hotspotPack: FlatHotspotPack) {
            updateHotspot(hotspotPack)
        }

        private fun findHotspot(hotspotPack: FlatHotspotPack): HotspotPack {
            // Falls back to a new empty HotspotPack that is not in the list, so callers never get
            // null but edits to it do not reach the model.
            return mModelPack.hotspots.find { it.id == hotspotPack.id } ?: HotspotPack()
        }

        /**
         * Copies position (rounded by getRound4) and color onto the model hotspot with the same
         * id; with no match nothing changes.
         */
        fun updateHotspot(fp: FlatHotspotPack) {
            mModelPack.hotspots.find { it.id == fp.id }?.also {
                it.left = fp.left.getRound4()
                it.top = fp.top.getRound4()
                it.color = fp.color
            }
        }

    }

    private fun saveModel() {
        // The result is returned after a fixed 1000 ms delay on the main looper, not on any
        // completion signal from updateModelHotspots.
        DbInteractor.getInstance().updateModelHotspots(mModelPack, mOldHotspots)

        val dialog = DialogHelper.showWaitingDialog(this, "Saving", "Please waiting")
        Handler(Looper.getMainLooper()).postDelayed({
            dialog.dismiss()

            val data = Intent()
            // The result uses the key "model", unlike the "model_pack" key start uses for input.
            data.putExtra("model", JsonUtil.toJson(mModelPack))
            intent = data
            setResult(Activity.RESULT_OK, data)
            finish()
        }, 1000)
    }

    companion object {
        private const val KEY_MODEL = "model_pack"
        private const val KEY_MODE = "is_edit_mode"

        /**
         * Returns without launching when the subscription check fails; the model travels as JSON,
         * so the activity edits a deserialized copy and the caller sees changes only through the
         * result.
         */
        fun start(context: AppCompatActivity, modelPack: ModelPack, isEditMode: Boolean, requestCode: Int) {
            if (!SubscriptionWarningHlp(context).isValidToAddHotspot(true)) {
                return
            }

            val intent = Intent(context, Interior2DActivity::class.java)
            intent.putExtra(KEY_MODEL, JsonUtil.toJson(modelPack))
            intent.putExtra(KEY_MODE, isEditMode)
            context.startActivityForResult(intent, requestCode)
        }
    }
}
