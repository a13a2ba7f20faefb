/*
 * Lets the user place hotspots on an ImageView360 and attach content to them, then hands the
 * edited model back to the caller. The companion start writes the model and crop params as JSON
 * extras, which onCreate reads back. HotspotDialogAttachment handles content editing: the listener
 * remembers which hotspot is being edited, and onActivityResult routes picked, photographed or
 * cropped files to a new dialog for that hotspot. Save returns the model JSON with RESULT_OK, and
 * back asks before returning RESULT_CANCELED.
 */
package com.selvefen.glo3d.activity.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.HotspotPosPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.photography.cam.getAspectRatioForCrop
import com.selvefen.glo3d.photography.cam.getModelAspectRatio
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.hotspot.CropRect
import com.selvefen.glo3d.view.hotspot.HotspotDialogAttachment
import com.selvefen.glo3d.view.hotspot.HotspotPoint2
import com.selvefen.glo3d.view.hotspot.IHotspotContentListener
import com.selvefen.glo3d.view.imageview.ImageView360
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.model.CropParams

class HotspotActivity : ScreenOnActivity() {

    private lateinit var mPref: PrefManager

    private lateinit var mModelPack: ModelPack

    private var mCropParams: CropParams? = null

    private lateinit var mFilename: String

    private var mIsReverse: Boolean = false

    private lateinit var img360ModelViewer: ImageView360

    private var showWarnForCrop: Boolean = false

    private var mHotspotImageAttachment: Uri? = null

    /**
     * The hotspot whose content dialog was opened last. onActivityResult reads it so that results
     * from the picker, camera or cropper reach that hotspot.
     */
    private var mInProcessHotspotPack: HotspotPack? = null

    private var mInProcessHotspotPoint: HotspotPoint2? = null

    private val mHotspotContentListener = object : IHotspotContentListener {
        // The pair is stored before the dialog opens, because onActivityResult builds a fresh
        // dialog for it and needs both values.
        override fun onEditContent(modelPack: ModelPack, hotspotPack: HotspotPack, hotspotPoint2: HotspotPoint2) {
            mInProcessHotspotPack = hotspotPack
            mInProcessHotspotPoint = hotspotPoint2
            HotspotDialogAttachment(this@HotspotActivity, modelPack, hotspotPack, hotspotPoint2).show()
        }

        override fun onEditHotspot(modelPack: ModelPack, hotspotPack: HotspotPack, hotspotPoint2: HotspotPoint2) {

        }
    }

    private lateinit var mDb: DbInteractor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotspot)
        mPref = PrefManager(this)

        mCropParams = JsonUtil.getPack(intent?.getStringExtra("crop_params"), CropParams::class.java)
        mModelPack = JsonUtil.getPack(intent?.getStringExtra("model"), ModelPack::class.java)
        // These keys match the ones written by start. The filename extra must be present, or the
        // !! throws.
        mFilename = intent?.getStringExtra("filename")!!
        mIsReverse = intent?.getBooleanExtra("is_reverse", false)!!

        mDb = DbInteractor.getInstance()

        bindViews()
    }

    private fun bindViews() {
        findViewById<ImageButton>(R.id.btn_cancel).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.btn_add_hotspot).setOnClickListener {
            addNewHotspot()
        }
        // Returns the whole model pack as JSON under the same "model" key that start uses,
        // including hotspots added here.
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            val returnIntent = Intent()
            returnIntent.putExtra("model", JsonUtil.toJson(mModelPack))
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
        img360ModelViewer = findViewById<ImageView360>(R.id.img360_model_viewer)
        img360ModelViewer.initialize(mFilename, mModelPack)
        img360ModelViewer.setEnableFling(false)
        img360ModelViewer.showFrameNumber(true)
        img360ModelViewer.setReverse(mIsReverse)

        // add the saved hotspots that fit the crop after a short delay
        Handler(Looper.myLooper()!!).postDelayed({
            // One CropRect serves every saved hotspot. Those it rejects are not drawn, but they
            // stay in the model pack and are returned on save.
            val cropRect = CropRect(mCropParams, mModelPack)
            mModelPack.image360Hotspots.forEach {
                if (cropRect.isValid(it!!)) {
                    img360ModelViewer.addHotspot(this, it, cropRect, mHotspotContentListener)
                }
            }
        }, 300)
    }

    private fun addNewHotspot() {
        // Refuses once image360Hotspots holds 20 entries.
        if (mModelPack.image360Hotspots.size >= 20) {
            DialogHelper.showAlertDialog(this, "Hotspot", "You can not set more than 20 hotspots.", "Ok")
            return
        }
        // Seeds a position for each frame index from 0 to frameRate - 1, all at (0.5, 0.5). A
        // frameRate of 36 gives keys 0 to 35.
        val hotspotMap = HashMap<Int, HotspotPosPack>()
        for (i in 0 until mModelPack.frameRate) {
            hotspotMap[i] = HotspotPosPack(0.5, 0.5, true)
        }
        val hotspotPack = HotspotPack()
        hotspotPack.setId(mDb.getNewHotspotId(mModelPack.ownerId, mModelPack.id))
        hotspotPack.setLocalFrames(hotspotMap)
        hotspotPack.setContentType("plane")
        hotspotPack.setParentId("360Image")
        // Adding the hotspot to the model pack is what lets Save return it. The viewer gets a
        // fresh CropRect built from the same params.
        mModelPack.hotspots.add(hotspotPack)
        img360ModelViewer.addHotspot(this, hotspotPack, CropRect(mCropParams, mModelPack), mHotspotContentListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks, photos and crops are ignored, leaving the hotspot unchanged.
        if (resultCode != Activity.RESULT_OK) return

        // A finished crop is passed on as if it were a picked image, with the PickImage code and
        // the cropped file's uri.
        if (requestCode == UCrop.REQUEST_CROP) {
            val uri = UCrop.getOutput(data!!)
            val pack = getInProcessHotspotPack()
            val point = getInProcessHotspotPoint()
            HotspotDialogAttachment(this, mModelPack, pack, point).onPickedFile(HotspotDialogAttachment.Companion.ContentType.PickImage.code, uri)
        } else if (HotspotDialogAttachment.isYourRequest(requestCode)) {
            // Picked and photographed images go through the cropper first. Any other attachment
            // request goes straight to the dialog with whatever uri came back, which may be null.
            if (requestCode == HotspotDialogAttachment.Companion.ContentType.PickImage.code) {
                val uri = data!!.data!!
                openCrop(uri)
            } else if (requestCode == HotspotDialogAttachment.Companion.ContentType.TakeImage.code) {
                openCrop(HotspotDialogAttachment.getPhotoUri(this))
            } else {
                val uri = data?.data
                val pack = getInProcessHotspotPack()
                val point = getInProcessHotspotPoint()
                HotspotDialogAttachment(this, mModelPack, pack, point).onPickedFile(requestCode, uri)
            }
        }
    }

    /**
     * Throws if no content dialog has been opened in this activity instance, since only
     * onEditContent sets the field.
     */
    private fun getInProcessHotspotPack(): HotspotPack {
        return mInProcessHotspotPack!!
    }

    private fun getInProcessHotspotPoint(): HotspotPoint2? {
        return mInProcessHotspotPoint
    }

    /**
     * Crops to the model's aspect ratio into a new JPEG named by the current time in milliseconds.
     * Free-style cropping is on, but the ratio is kept, and output is capped at 1280 by 1280 at
     * quality 78. The result returns through onActivityResult with UCrop.REQUEST_CROP.
     */
    private fun openCrop(srcUri: Uri) {
        val aspectRatio = getAspectRatioForCrop(getModelAspectRatio(this, mModelPack))
        val destinationUri = Uri.fromFile(SaveManager(this).getFileFromInt(System.currentTimeMillis().toString() + ".jpg"))
        val options = UCrop.Options()
        options.setCompressionQuality(78)
        options.withAspectRatio(aspectRatio.aspectRatioX, aspectRatio.aspectRatioY)
        options.setCropGridRowCount(3)
        options.setCropGridColumnCount(3)
        options.setFreeStyleCropEnabled(true)
        options.setKeepAspectRatioCrop(true)
        options.setHideBottomControls(true)
        options.withMaxResultSize(1280, 1280)
        UCrop.of(srcUri, destinationUri)
                .withOptions(options)
                .start(this)
    }

    override fun onBackPressed() {
        // Confirming finishes with RESULT_CANCELED and no model extra, so nothing edited here is
        // handed back.
        DialogHelper.showAlertDialog(this, "Hotspot", "Discard changes?", "Yes", "Cancel", { dialog, action ->
            setResult(Activity.RESULT_CANCELED)
            finish()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        /**
         * Crop params are serialized even when null. The requestCode lets the caller match the
         * result that carries the edited model.
         */
        fun start(context: Activity, requestCode: Int, filename: String, modelPack: ModelPack, isReverse: Boolean, cropParams: CropParams?) {
            val intent = Intent(context, HotspotActivity::class.java)
            intent.putExtra("model", JsonUtil.toJson(modelPack))
            intent.putExtra("filename", filename)
            intent.putExtra("crop_params", JsonUtil.toJson(cropParams))
            intent.putExtra("is_reverse", isReverse)
            context.startActivityForResult(intent, requestCode)
        }
    }

}
