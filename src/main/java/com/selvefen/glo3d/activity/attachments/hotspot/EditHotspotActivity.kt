/*
 * Lets the user place and edit hotspots on a 360 image viewer for one model, then save them. The
 * model arrives as JSON in the launching intent, and hotspots are changed in place on that
 * ModelPack, while a copy of the starting list is kept for the save call. File picks, cropping and
 * the interior screens report back through onActivityResult, so the hotspot pack and point being
 * edited are stored in fields first and a dialog is rebuilt from them when the result arrives.
 * Saving a new master interior hotspot can chain two database reads that add template hotspots and
 * then open an interior or offset screen.
 */
package com.selvefen.glo3d.activity.attachments.hotspot

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.activity.attachments.conditoinrep.ConditionRep2DActivity
import com.selvefen.glo3d.activity.attachments.interior.Interior2DActivity
import com.selvefen.glo3d.activity.attachments.interior.PanoramaOffsetActivity
import com.selvefen.glo3d.automotive.pack.HSPack
import com.selvefen.glo3d.cropper.CropImage
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.photography.cam.getAspectRatioForCrop
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.DrawableHelper
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.TopBarBg
import com.selvefen.glo3d.view.hotspot.CropRect
import com.selvefen.glo3d.view.hotspot.HotspotContentManager
import com.selvefen.glo3d.view.hotspot.HotspotPoint2
import com.selvefen.glo3d.view.hotspot.IHotspotContentListener
import com.selvefen.glo3d.view.imageview.ImageView360
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.io.File

class EditHotspotActivity : ScreenOnActivity() {

    companion object {
        /**
         * Request codes that onActivityResult dispatches on; a code added here needs its own
         * branch there, otherwise it falls into the else branch, which only handles codes that
         * ManageHotspotDialog.isYourRequest accepts.
         */
        const val REQUEST_EDIT_ATTACHMENT = 101
        const val REQUEST_PICK_SPHERE = 104
        const val REQUEST_TAKE_IMAGE = 105
        const val REQUEST_PICK_IMAGE = 103
        const val REQUEST_PICK_PDF = 106
        const val REQUEST_PICK_INTERIOR_2D = 107
        const val REQUEST_OFFSET = 108
        const val REQUEST_EDIT_SPHERE = 1005

        /**
         * Serializes the whole ModelPack into the "model_pack" extra, which initVar parses back;
         * both sides must use the same key.
         */
        fun getIntent(context: Context, modelPack: ModelPack): Intent {
            val intent = Intent(context, EditHotspotActivity::class.java)
            intent.putExtra("model_pack", JsonUtil.toJson(modelPack))
            return intent
        }
    }

    private lateinit var mPref: PrefManager
    private lateinit var saveMgr: SaveManager
    private lateinit var mModelPack: ModelPack
    /**
     * Snapshot of the hotspot list as it was on entry, passed to the save call next to the edited
     * model; addAll copies only references, so a HotspotPack changed in place is changed in both
     * lists.
     */
    private lateinit var mOldHotspots: MutableList<HotspotPack>

    /**
     * Set just before an external pick or edit starts and read again in onActivityResult, which
     * uses them with !! on the crop and ManageHotspotDialog paths.
     */
    private var mInProcessHotspotPack: HotspotPack? = null
    private var mInProcessHotspotPoint: HotspotPoint2? = null

    /**
     * Starts empty and is passed to startNewHotspot from the first hotspot on; it is only filled
     * by the first read in fetchHotspots.
     */
    private val mVerticalSettings: UserSettingPack = UserSettingPack()

    private lateinit var img36View: ImageView360
    private lateinit var ibtnNext: ImageButton
    private lateinit var ibtnPrev: ImageButton
    private lateinit var btnBack: Button
    private lateinit var switchNextFrame: Switch
    private lateinit var btnAddNewHs: Button
    private lateinit var btnHotspotAttach: Button
    private lateinit var btnManageDefault: Button
    private lateinit var btnAttachmentPdf: ImageButton
    private lateinit var btnAttachmentSphere: TextView
    private lateinit var btnAttachmentCondition: TextView
    private lateinit var btnAttachmentVideo: ImageButton
    private lateinit var btnAttachmentGallery: TextView

    private lateinit var vTopButtons: LinearLayout
    private lateinit var vPdfOthers: View
    private lateinit var vGalleryOthers: View
    private lateinit var vInteriorOthers: View
    private lateinit var vConditionOthers: View
    private lateinit var vTools: LinearLayout
    private lateinit var vNewHotspotTools: LinearLayout
    private lateinit var tvAddNewHotspot: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, and setupUI, initVar and initUI
        // must keep this order because initUI uses both the views and mModelPack.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_edit_hotspot)
        setupUI()
        initVar()
        initUI()
    }

    private fun setupUI() {
        img36View = findViewById(R.id.img360_model_viewer)
        ibtnNext = findViewById(R.id.ibtn_next)
        ibtnPrev = findViewById(R.id.ibtn_prev)
        btnBack = findViewById(R.id.btn_back)
        btnAddNewHs = findViewById(R.id.btn_add_new_hotspot)
        switchNextFrame = findViewById(R.id.switch_next_frame)
        btnHotspotAttach = findViewById(R.id.btn_hotspot_attach)
        btnAttachmentPdf = findViewById(R.id.btn_attachment_pdf)
        btnAttachmentSphere = findViewById(R.id.btn_attachment_sphere)
        btnAttachmentCondition = findViewById(R.id.btn_attachment_condition)
        btnAttachmentVideo = findViewById(R.id.btn_attachment_video)
        btnManageDefault = findViewById(R.id.btn_manage_default)

        vTopButtons = findViewById(R.id.ll_top_buttons)
        btnAttachmentGallery = findViewById(R.id.btn_attachment_gallery)

        vPdfOthers = findViewById(R.id.d_pdf_others)
        vGalleryOthers = findViewById(R.id.d_gallery_others)
        vInteriorOthers = findViewById(R.id.d_interior_others)
        vConditionOthers = findViewById(R.id.d_condition_others)
        vTools = findViewById(R.id.ll_tools)
        vNewHotspotTools = findViewById(R.id.ll_new_hotspot_tools)
        tvAddNewHotspot = findViewById(R.id.tv_add_new_hotspot)
    }

    private fun initVar() {
        mPref = PrefManager(this)
        saveMgr = SaveManager(this)
        // Reads the JSON written by getIntent; every later step works on this one parsed ModelPack
        // instance.
        mModelPack = JsonUtil.getPack(intent.getStringExtra("model_pack"), ModelPack::class.java)

        // A new list rather than the model's own, so adding or removing hotspots during editing
        // does not change this snapshot.
        mOldHotspots = ArrayList()
        mOldHotspots.addAll(mModelPack.hotspots)
    }

    private fun initUI() {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        val width = size.x
        val height = size.y

        // The display size is handed over as height first, then width, in the order setupBounds
        // takes them.
        img36View.setupBounds(height, width)
        img36View.showFrameNumber(false)
        img36View.initialize(mModelPack.smallestFileName, mModelPack)
        img36View.setEnableRotation(false)

        // Each existing hotspot is attached with a CropRect built from the model's own width and
        // height and the shared content listener.
        mModelPack.hotspots.forEach {
            img36View.addHotspot(this, it, CropRect(mModelPack.width, mModelPack.height), mHotspotContentListener)
        }

        ibtnNext.setOnClickListener {
            img36View.showNextFrame()
        }

        ibtnPrev.setOnClickListener {
            img36View.showPreviousFrame()
        }

        btnBack.setOnClickListener { onBackPressed() }

        btnAddNewHs.setOnClickListener {
            val listDialog = ListDialog(this@EditHotspotActivity, "Standard", "Condition (Damage)")
            // Item 0 ("Standard") passes false as the third argument and any other item
            // ("Condition (Damage)") passes true; both pass the current switch state and
            // mVerticalSettings.
            listDialog.setListener { _, _, i, _ ->
                when (i) {
                    0 -> img36View.startNewHotspot(this@EditHotspotActivity, mHotspotContentListener, false, switchNextFrame.isChecked, mVerticalSettings)
                    else -> img36View.startNewHotspot(this@EditHotspotActivity, mHotspotContentListener, true, switchNextFrame.isChecked, mVerticalSettings)
                }
                btnHotspotAttach.text = "Add Content"
                // Swaps the main tools for the new-hotspot tools until Done or Cancel calls
                // setupButtons(false).
                setupButtons(true)
            }
            listDialog.show("Type")
        }

        findViewById<View>(R.id.btn_hotspot_done).setOnClickListener {
            img36View.finishedHotspot(true)
            setupButtons(false)
        }

        btnHotspotAttach.setOnClickListener {
            // onHotspotAttachRequest returns false when there is no hotspot to attach to, and only
            // then is the alert shown.
            if (!img36View.onHotspotAttachRequest()) {
                DialogHelper.showAlertDialog(this@EditHotspotActivity, null, "Please insert a hotspot first.", "Got It")
            }
        }

        findViewById<View>(R.id.btn_hotspot_cancel).setOnClickListener {
            img36View.finishedHotspot(false)
            setupButtons(false)
        }

        findViewById<View>(R.id.btn_all_done).setOnClickListener {
            // Saving is blocked while any hotspot reports missing data; with 1 such hotspot the
            // text reads "1 of yours hotspot is", with 3 it reads "3 of yours hotspots are".
            val missingData = mModelPack.hotspots.filter { it.isMissingData }
            val missingCount = missingData.size
            when {
                missingCount > 0 -> {
                    val warning = "It seems $missingCount of yours hotspot${if (missingCount == 1) " is" else "s are"}"
                    DialogHelper.showAlertDialog(this@EditHotspotActivity , null, "$warning missing any content.\nPlease add content or remove the hotspot string before saving.", "Got It")
                }
                else -> saveModel()
            }
        }

        switchNextFrame.setOnCheckedChangeListener { _, isChecked ->
            img36View.mGoToNextFrame = isChecked
        }

        btnAttachmentPdf.setOnClickListener(mViewAttachmentClickListener)
        btnAttachmentSphere.setOnClickListener(mViewAttachmentClickListener)
        btnAttachmentCondition.setOnClickListener(mViewAttachmentClickListener)
        btnAttachmentVideo.setOnClickListener(mViewAttachmentClickListener)

        btnManageDefault.setOnClickListener {
            ManageDefaultHotspotDialog.manageDefault(this@EditHotspotActivity, mModelPack, img36View, mManageDefaultHotspotListener, mManageDefaultHotspotSavedListener)
        }

        setupButtons(false)
        setupQuickButtons()
    }

    /**
     * Shared by the four quick buttons; pdf, sphere and video open the model's default hotspot of
     * that content type when one exists, and nothing happens when there is none.
     */
    private val mViewAttachmentClickListener = View.OnClickListener { view ->
        val defaultHotspot: HotspotPack? = when {
            view.id == R.id.btn_attachment_pdf -> mModelPack.getDefaultHotspot("pdf")
            view.id == R.id.btn_attachment_sphere -> mModelPack.getDefaultHotspot("sphere")
            view.id == R.id.btn_attachment_video -> mModelPack.getDefaultHotspot("youtubeVideo")
            // The condition button starts ConditionRep2DActivity and then yields null, so the
            // content-manager step below is skipped for it.
            view.id == R.id.btn_attachment_condition -> ConditionRep2DActivity.startEx(this@EditHotspotActivity, mModelPack, true).let { null }
            else -> null
        }
        if (defaultHotspot != null) {
            HotspotContentManager(this@EditHotspotActivity, mModelPack, defaultHotspot).showContent(true)
        }
    }

    private val mManageDefaultHotspotListener = object : ManageDefaultHotspotDialog.ManageDefaultHotspotListener {
        override fun onPickFileRequest(modelPack: ModelPack, hotspotPack: HotspotPack) {
            mInProcessHotspotPack = hotspotPack
            val requestCode: Int
            var mime = "image/*"
            if ("pdf".equals(hotspotPack.contentType, ignoreCase = true)) {
                requestCode = REQUEST_PICK_PDF
                mime = "application/pdf"
            } else if ("sphere".equals(hotspotPack.contentType, ignoreCase = true)) {
                requestCode = REQUEST_PICK_SPHERE
            } else {
                requestCode = REQUEST_PICK_INTERIOR_2D
            }
            // The intent starts as ACTION_PICK with data and type set, but the action is then
            // replaced, so it is sent as ACTION_GET_CONTENT.
            val getIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            getIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mime)
            getIntent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(getIntent, requestCode)
        }

        override fun onDismiss(modelPack: ModelPack, hotspotPack: HotspotPack) {
            // Refreshes the quick buttons, since the default hotspots may have changed in the
            // dialog.
            setupQuickButtons()
        }
    }

    private val mHotspotContentListener: IHotspotContentListener = object : IHotspotContentListener {
        override fun onEditContent(modelPack: ModelPack, hotspotPack: HotspotPack, hotspotPoint2: HotspotPoint2) {
            // Remembered so that a later pick or crop result can rebuild ManageHotspotDialog for
            // this same hotspot.
            mInProcessHotspotPack = hotspotPack
            mInProcessHotspotPoint = hotspotPoint2
            ManageHotspotDialog(this@EditHotspotActivity, modelPack, hotspotPack, hotspotPoint2).showw()
        }

        override fun onEditHotspot(modelPack: ModelPack, hotspotPack: HotspotPack, hotspotPoint2: HotspotPoint2) {
            // The label follows the hotspot's state: "Add Content" while it has no content, "Edit
            // Content" otherwise.
            btnHotspotAttach.text = if (hotspotPack.isMissingData) "Add Content" else "Edit Content"
            img36View.startEditHotspot(hotspotPoint2, hotspotPack, switchNextFrame.isChecked)
            setupButtons(true)
        }
    }

    /**
     * Called on start and after the default-hotspot dialog is dismissed, so it resets all
     * visibility, colors and the manage-button label from the current model each time.
     */
    private fun setupQuickButtons() {
        vTopButtons.visibility = View.VISIBLE

        val sphereHotspot = mModelPack.getDefaultHotspot("sphere")
        val isSphereExist = sphereHotspot != null
        // True when the report list is empty, so the condition button below shows only when at
        // least one condition report exists.
        val isConditionExist = mModelPack.conditionReports.isEmpty()

        // The pdf, gallery and video buttons are always hidden here; only sphere and condition
        // depend on the model.
        btnAttachmentPdf.visibility = View.GONE
        btnAttachmentGallery.visibility = View.GONE

        btnAttachmentSphere.visibility = if (isSphereExist) View.VISIBLE else View.GONE
        btnAttachmentCondition.visibility = if (!isConditionExist) View.VISIBLE else View.GONE
        btnAttachmentVideo.visibility = View.GONE

        vPdfOthers.visibility = View.GONE
        vGalleryOthers.visibility = View.GONE
        // This divider shows only when the sphere button and the condition button are both
        // visible.
        vInteriorOthers.visibility = if (isSphereExist && !isConditionExist) View.VISIBLE else View.GONE
        vConditionOthers.visibility = View.GONE

        // One color serves the icons, text, dividers and bar border: white when the profile asks
        // for white text, gray primary otherwise.
        val colorResource: Int = if (mPref.userProfile.isThemeTextWhite) R.color.white else R.color.gray_primary
        val themeBgColor = mPref.userProfile.themeBgColor

        val targetColor = ContextCompat.getColor(this, colorResource)

        /** Buttons **/
        val pdfIcon = DrawableHelper.withContext(this)
            .withColor(colorResource)
            .withDrawable(R.drawable.ic_pdf_white_24dp)
            .tint()

        pdfIcon.applyTo(btnAttachmentPdf)

        btnAttachmentGallery.setTextColor(targetColor)
        btnAttachmentSphere.setTextColor(targetColor)
        btnAttachmentCondition.setTextColor(targetColor)

        val youtubeIcon = DrawableHelper.withContext(this)
            .withColor(colorResource)
            .withDrawable(R.drawable.ic_youtube_video_white_24dp)
            .tint()

        youtubeIcon.applyTo(btnAttachmentVideo)

        vTopButtons.background = TopBarBg(this@EditHotspotActivity)
            .getRoundedBG(themeBgColor, targetColor)

        /** Divider **/
        vPdfOthers.setBackgroundColor(targetColor)
        vGalleryOthers.setBackgroundColor(targetColor)
        vInteriorOthers.setBackgroundColor(targetColor)
        vConditionOthers.setBackgroundColor(targetColor)

        // With a default sphere hotspot the button manages it; without one it offers to add it.
        btnManageDefault.text = if (isSphereExist) "Manage General Content" else "Add General Content"
    }

    private fun setupButtons(hotspotAdding: Boolean) {
        // true switches to the new-hotspot tools and false switches back; the side being shown is
        // scaled in with a 100L argument while the other side scales out.
        if (hotspotAdding) {
            AnimationUtils.scaleOut(vTools)
            AnimationUtils.scaleOut(btnManageDefault)
            AnimationUtils.scaleOut(vTopButtons)
            AnimationUtils.scaleIn(vNewHotspotTools, 100L)
            AnimationUtils.scaleIn(tvAddNewHotspot, 100L)
        } else {
            AnimationUtils.scaleOut(vNewHotspotTools)
            AnimationUtils.scaleOut(tvAddNewHotspot)
            AnimationUtils.scaleIn(vTools, 100L)
            AnimationUtils.scaleIn(btnManageDefault, 100L)
            AnimationUtils.scaleIn(vTopButtons, 100L)
        }
    }

    fun onModelRotationChange(): Boolean {
        // Toggles the direction flag on the model and returns the new value after showing a toast.
        mModelPack.isReversed = !mModelPack.isReversed
        Toast.makeText(this, R.string.switched_direction, Toast.LENGTH_SHORT).show()
        return mModelPack.isReversed
    }

    fun onModelLoopChange(degree: Int) {
        mModelPack.degree = degree
    }

    /**
     * Opens the cropper for the source image and writes the result to a new file in the internal path
     *
     * @param uri Image Source Path
     * @return Unit
     */
    private fun openCrop(uri: Uri) {
        // Output goes to a new file named by the current time in milliseconds under the internal
        // path, so each crop writes its own file; the aspect ratio comes from the model, and
        // output is compressed at 78 and requested at 1280 by 1280.
        val aspectRatio = getAspectRatioForCrop(mModelPack.fixedAspectRatio)

        val dest = Uri.fromFile(File(saveMgr.intPath + File.separator + System.currentTimeMillis() + ".jpg"))

        CropImage.activity(uri)
            .setOutputUri(dest)
            .setAspectRatio(aspectRatio.aspectRatioX, aspectRatio.aspectRatioY)
            .setOutputCompressQuality(78)
            .setRequestedSize(1280, 1280)
            .start(this@EditHotspotActivity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) return
        when(requestCode) {

            REQUEST_PICK_SPHERE, REQUEST_PICK_PDF, REQUEST_PICK_INTERIOR_2D -> {
                // A new ManageDefaultHotspotDialog is built around the picked URI, so both
                // listeners must be attached again here.
                val dialog = ManageDefaultHotspotDialog(this@EditHotspotActivity, mModelPack, mInProcessHotspotPack!!, data!!.data)
                dialog.listener = mManageDefaultHotspotListener
                dialog.saveListener = mManageDefaultHotspotSavedListener
                dialog.show()
            }

            REQUEST_EDIT_SPHERE -> {
                // The interior screen returns the whole edited model as JSON under "model"; only
                // its sphere hotspots and its default sphere are used.
                val model : ModelPack = JsonUtil.getPack(data!!.getStringExtra("model"), ModelPack::class.java)
                val allSphere = model.sphereHotspots
                val rootSphere = model.getDefaultHotspot("sphere")

                updateHotspotsFromSphere(allSphere, rootSphere)
            }

            // Crop result
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                // A missing crop result ends handling quietly.
                val result = CropImage.getActivityResult(data) ?: return

                val resultUri = result.uri
                // The cropped file is passed on as if it were a picked image, using the PickImage
                // code.
                ManageHotspotDialog(this@EditHotspotActivity, mModelPack, mInProcessHotspotPack!!, mInProcessHotspotPoint)
                    .onPickedFile(ManageHotspotDialog.Companion.ContentType.PickImage.code, resultUri)
            }

            REQUEST_OFFSET -> {
                // Shifts each child of the interior sphere by the difference between its default
                // angle and the offset returned; with defaultLatitude 2 and a returned lat of 5, a
                // child at latitude 30 moves to 27. Missing extras count as 0.
                val hsInterior = mModelPack.getDefaultHotspot("sphere")!!
                val lat = data?.getFloatExtra("lat",0F) ?: 0F
                val lng = data?.getFloatExtra("lng",0F) ?: 0F

                mModelPack.hotspots.filter { it.parentId == hsInterior.id }.forEach {
                    it.latitude -= lat
                    it.latitude += hsInterior.defaultLatitude
                    it.longitude -= lng
                    it.longitude += hsInterior.defaultLongitude
                }

                // Reopens the interior content, so the user sees the shifted children at once.
                HotspotContentManager(this@EditHotspotActivity, mModelPack, hsInterior).showContent(true)
            }

            else -> {
                // Codes that ManageHotspotDialog does not claim end here.
                if (!ManageHotspotDialog.isYourRequest(requestCode)) return
                when (requestCode) {
                    // A picked image goes through the cropper first
                    ManageHotspotDialog.Companion.ContentType.PickImage.code -> {
                        openCrop(data!!.data!!)
                    }

                    ManageHotspotDialog.Companion.ContentType.TakeImage.code -> {
                        // The camera result carries a file path in "filename", not a content URI,
                        // so it is wrapped with Uri.fromFile.
                        val filename = data!!.getStringExtra("filename")!!
                        ManageHotspotDialog(this@EditHotspotActivity, mModelPack, mInProcessHotspotPack!!, mInProcessHotspotPoint).onPickedFile(requestCode, Uri.fromFile(File(filename)))
                    }

                    else -> {
                        // Any other content type passes on the returned URI, which may be null.
                        val fileUri = data?.data
                        ManageHotspotDialog(this@EditHotspotActivity, mModelPack, mInProcessHotspotPack!!, mInProcessHotspotPoint)
                            .onPickedFile(requestCode, fileUri)
                    }
                }
            }
        }
    }

    /**
     * Moves rootSphere to the end of the hotspot list (or adds it), removes whatever
     * sphereHotspots returns for the current model, then appends the hotspots returned by the
     * interior screen.
     */
    fun updateHotspotsFromSphere(hotspots: MutableList<HotspotPack>, rootSphere: HotspotPack) {
        mModelPack.hotspots.remove(rootSphere)
        mModelPack.hotspots.add(rootSphere)

        val otherHotspots : MutableList<HotspotPack> = mModelPack.hotspots
        val existingHotspots : MutableList<HotspotPack> = mModelPack.sphereHotspots
        // otherHotspots is just the list that mModelPack.hotspots returns, so this removeAll acts
        // on whatever that list is.
        otherHotspots.removeAll(existingHotspots)
        mModelPack.hotspots.addAll(hotspots)
    }

    private val mManageDefaultHotspotSavedListener = object : ManageDefaultHotspotDialog.ManageDefaultHotspotSaveListener {
        override fun onSaved(modelPack: ModelPack, hotspotPack: HotspotPack, isNew: Boolean) {
            // Offers template hotspots only for a newly created master interior of type "hotspot";
            // "No" runs an empty callback and nothing further happens.
            if (hotspotPack.type == "hotspot" && isNew && hotspotPack.isMasterInterior) {
                val message = "Do you want to add hotspots to the interior image?"
                DialogHelper.showAlertDialog(this@EditHotspotActivity, "Hotspots", message, "Yes",
                    "No", MaterialDialog.SingleButtonCallback { _, _ ->
                        fetchHotspots(hotspotPack)
                    }, MaterialDialog.SingleButtonCallback { _, _ -> })
            }
        }
    }

    /**
     * Makes two single-value reads in a chain. The vertical settings come first because they fill
     * mVerticalSettings, which the template read filters on. If either read fails, a short message
     * shows the error and the flow ends.
     */
    private fun fetchHotspots(hs: HotspotPack) {
        val hotspotReferenceListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Language id and car type pick the localized text and the template branch for
                // this model.
                val lang = mPref.generalUserSettings.captureLanguage.id
                val type = mModelPack.carType
                val url = dataSnapshot.child("outlines").child(type).child("interiorFullPath").value.toString()

                val hp = HotspotPack()
                val snapshotPN03 = dataSnapshot.child("panoramas").child("pn_003")
                // The pn_003 panorama only supplies the default angles, which are copied onto the
                // interior hotspot and later used by the offset step.
                hp.fillRefFromDataSnapshot(snapshotPN03, type, "walkaroundTemplate")

                hs.defaultLongitude = hp.defaultLongitude
                hs.defaultLatitude = hp.defaultLatitude

                dataSnapshot.child("interiors").children.forEach { snapshot ->
                    val pack = mVerticalSettings.inPhotosSetting.firstOrNull { it.id == snapshot.key }
                    if (pack == null || pack.isDisable) return@forEach
                    val hotspotPack = HotspotPack()
                    hotspotPack.fillRefFromDataSnapshot(snapshot, type, "walkaroundTemplate")
                    localize(hotspotPack, pack, lang)

                    // Since localize has just set isActive from a non-null setting that is not
                    // disabled, this check in effect filters only on type "hotspot".
                    if (!hotspotPack.isActive || hotspotPack.type != "hotspot") return@forEach

                    hotspotPack.icon = mVerticalSettings.defaultHotspotIcon
                    hotspotPack.color = mVerticalSettings.defaultHotspotColor

                    // Gallery content with the same id gives the template hotspot its file and
                    // content type.
                    val content = mModelPack.galleryContents.firstOrNull { it.id == hotspotPack.id }
                    if (content != null) {
                        hotspotPack.filename = content.filename
                        hotspotPack.contentType = content.contentType
                    }

                    // A hotspot that already exists is only moved under the interior hotspot, and
                    // the template copy is not added.
                    val existingHotspot = mModelPack.hotspots.firstOrNull { it.id == hotspotPack.id }
                    if (existingHotspot != null) {
                        existingHotspot.parentId = hs.id
                    }

                    // New template hotspots are added only for a sphere interior or for hotspots
                    // marked as 2D.
                    if (existingHotspot == null && (hs.contentType == "sphere" || hotspotPack.is2DHotspot)) {
                        mModelPack.hotspots.add(hotspotPack)
                    }
                }

                // An interior of content type "image" opens the 2D interior editor, which returns
                // through REQUEST_EDIT_SPHERE; any other type opens the panorama offset screen
                // with the template URL, which returns through REQUEST_OFFSET.
                if (hs.contentType == "image") {
                    Interior2DActivity.start(this@EditHotspotActivity, mModelPack, true, REQUEST_EDIT_SPHERE)
                } else {
                    PanoramaOffsetActivity.start(this@EditHotspotActivity, mModelPack, hs, url, REQUEST_OFFSET)
                }
            }

            // Picks the text for the given language key; with no setting the hotspot stays visible
            // and active with order 0.
            private fun localize(p: HotspotPack, local: HSPack?, lan: String?) {
                p.textContent = p.textContents[lan]
                p.isHidden = if (local != null) local.isHidden else false
                p.isActive = if (local != null) !local.isDisable else true
                p.order = if (local != null) local.order else 0
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@EditHotspotActivity, databaseError.message, Toast.LENGTH_SHORT).show()
            }
        }

        val settingsListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The settings must be filled before the template read starts, because the
                // template listener filters on them.
                mVerticalSettings.fillFromDataSnapshot(dataSnapshot)
                DbVerticals(mModelPack.verticalType)
                    .getVerticalHotspotTemplate(mModelPack.isRightHandDrive)
                    .addListenerForSingleValueEvent(hotspotReferenceListener)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@EditHotspotActivity, databaseError.message, Toast.LENGTH_SHORT).show()
            }
        }

        DbVerticals(mModelPack.verticalType)
            .verticalSettings.addListenerForSingleValueEvent(settingsListener)
    }

    private fun saveModel() {
        // The update call gets both the edited model and the starting snapshot; the screen then
        // closes after a fixed one-second wait that does not depend on that call's result.
        DbInteractor.getInstance().updateModelHotspots(mModelPack, mOldHotspots)
        val dialog = DialogHelper.showWaitingDialog(this@EditHotspotActivity , "Saving", "Please waiting")

        //Simulate Waiting
        Handler(Looper.getMainLooper()).postDelayed({
            dialog.dismiss()
            this.finish()
        }, 1000L)
    }
}
