/*
 * Lets the user mark damage hotspots on a 360-degree spin of a vehicle, attach content to each,
 * and then pass the result to the next workflow step. The start helper sends the AutomotivePack as
 * JSON. onCreate binds the views, builds a ModelPack from that pack and the first saved frame, and
 * wires the viewer and buttons. To edit content, the user goes out to ConditionAttachmentActivity;
 * the hotspot being edited is held in two fields until onActivityResult copies the returned
 * content back. Finishing copies the model's hotspots into the pack, but only when none of them
 * lacks content.
 */
package com.selvefen.glo3d.automotive.conditionrep

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.FlatHotspotPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.hotspot.CropRect
import com.selvefen.glo3d.view.hotspot.HotspotPoint2
import com.selvefen.glo3d.view.hotspot.IHotspotContentListener
import com.selvefen.glo3d.view.imageview.ImageView360

class SpinConditionRepActivity : ScreenOnActivity() {

    companion object {
        /**
         * Request code passed to ConditionAttachmentActivity and matched again in
         * onActivityResult.
         */
        val REQUEST_EDIT_ATTACHMENT = 101
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val subscriptionWarning = SubscriptionWarningHlp(context)
            // Returns without launching anything when the subscription check fails.
            if (!subscriptionWarning.isValidToRegisterExConditionReport(true)) return
            val intent = Intent(context, SpinConditionRepActivity::class.java)
            // The pack travels as a JSON string under "automotive_pack", which initVar parses
            // back.
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            context.startActivity(intent)
        }
    }

    private lateinit var saveMgr: SaveManager
    private lateinit var mPref: PrefManager

    private lateinit var btnAddNewHotspot: Button
    private lateinit var btnAllDone: Button
    private lateinit var btnBack: Button
    private lateinit var btnHotspotAttach: TextView
    private lateinit var btnHotspotCancel: TextView
    private lateinit var btnHotspotDone: TextView
    private lateinit var ibtnNext: ImageButton
    private lateinit var ibtnPrev: ImageButton
    private lateinit var img360View: ImageView360
    private lateinit var switchNextFrame: Switch
    private lateinit var tvAddNewHotspot: TextView
    private lateinit var vNewHotspotTool: LinearLayout
    private lateinit var vTools: LinearLayout

    private lateinit var mAutoPack: AutomotivePack
    private lateinit var mModelPack: ModelPack

    /**
     * The hotspot whose content is open in the attachment screen. onEditContent sets it, and
     * onActivityResult clears it whatever the result code.
     */
    private var mInProcessHotspotPack: HotspotPack? = null
    private var mInProcessHotspotPoint: HotspotPoint2? = null

    private val mHotspotContentListener: IHotspotContentListener = object : IHotspotContentListener {
        override fun onEditContent(modelPack: ModelPack, hotspotPack: HotspotPack, hotspotPoint2: HotspotPoint2) {
            mInProcessHotspotPack = hotspotPack
            mInProcessHotspotPoint = hotspotPoint2

            // Only these five fields go to the attachment screen, and the same five are copied
            // back in onActivityResult.
            val flatHotspotPack = FlatHotspotPack()
            flatHotspotPack.textContent = hotspotPack.textContent
            flatHotspotPack.contentType = hotspotPack.contentType
            flatHotspotPack.filename = hotspotPack.filename
            flatHotspotPack.icon = hotspotPack.icon
            flatHotspotPack.color = hotspotPack.color

            ConditionAttachmentActivity.start(this@SpinConditionRepActivity, flatHotspotPack, mAutoPack.aspectRatio, REQUEST_EDIT_ATTACHMENT)
        }

        override fun onEditHotspot(modelPack: ModelPack, hotspotPack: HotspotPack, hotspotPoint2: HotspotPoint2) {
            // The label follows isMissingData, so a hotspot still without content offers "Add
            // Content".
            btnHotspotAttach.text = if (hotspotPack.isMissingData) "Add Content" else "Edit Content"
            img360View.startEditHotspot(hotspotPoint2, hotspotPack, switchNextFrame.isChecked)
            setupButtons(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_spin_condition_rep)
        // Order matters: setupUI binds the views that initUI uses, and initVar builds mModelPack,
        // which initUI reads.
        setupUI()

        initVar()
        initUI()
    }

    private fun setupUI() {
        btnAddNewHotspot = findViewById(R.id.btn_add_new_hotspot)
        btnAllDone = findViewById(R.id.btn_all_done)
        btnBack = findViewById(R.id.btn_back)
        btnHotspotAttach = findViewById(R.id.btn_hotspot_attach)
        btnHotspotCancel = findViewById(R.id.btn_hotspot_cancel)
        btnHotspotDone = findViewById(R.id.btn_hotspot_done)
        ibtnNext = findViewById(R.id.ibtn_next)
        ibtnPrev = findViewById(R.id.ibtn_prev)
        img360View = findViewById(R.id.img360_model_viewer)
        vNewHotspotTool = findViewById(R.id.ll_new_hotspot_tools)
        vTools = findViewById(R.id.ll_tools)
        switchNextFrame = findViewById(R.id.switch_next_frame)
        tvAddNewHotspot = findViewById(R.id.tv_add_new_hotspot)
    }

    private fun initVar() {
        mPref = PrefManager(this)
        saveMgr = SaveManager(this)

        // Parses the pack that start serialized into the intent.
        mAutoPack = JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)

        // The model covers a full 360 degrees with frames numbered from 0. For example, frameRate
        // 36 gives firstFrame 0 and lastFrame 35.
        mModelPack = ModelPack()
        mModelPack.id = mAutoPack.resultFrameName
        mModelPack.editVersion = 0
        mModelPack.frameRate = mAutoPack.frameRate
        mModelPack.degree = 360
        mModelPack.isReversed = true
        mModelPack.firstFrame = 0
        mModelPack.lastFrame = mModelPack.frameRate - 1

        // The first frame is stored as id + "_0.jpg". Its size sets the model dimensions: a
        // 1920x1080 frame gives aspectRatio 1.777…. The bitmap is recycled because only its
        // dimensions are kept.
        val bmp = saveMgr.getBitmapFromInt(mModelPack.id + "_0.jpg")
        mModelPack.aspectRatio = bmp.width.toDouble() / bmp.height.toDouble()
        mModelPack.width = bmp.width
        mModelPack.height = bmp.height
        bmp.recycle()

        // Loads the hotspots saved from an earlier pass so the viewer shows them again.
        val hotspots = mModelPack.hotspots
        hotspots.addAll(mAutoPack.spinConditionReportHotspots)
    }

    private fun initUI() {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y

        img360View.setupBounds(height, width)
        img360View.showFrameNumber(false)
        img360View.initialize(mModelPack.id, mModelPack)
        img360View.setEnableRotation(false)

        // Each existing hotspot gets a crop rect of the full frame size and the shared content
        // listener.
        for (pack in mModelPack.hotspots) {
            img360View.addHotspot(this, pack, CropRect(mModelPack.width, mModelPack.height), mHotspotContentListener)
        }

        ibtnNext.setOnClickListener {
            img360View.showNextFrame()
        }
        ibtnPrev.setOnClickListener {
            img360View.showPreviousFrame()
        }
        btnBack.setOnClickListener {
            onBackPressed()
        }
        btnAddNewHotspot.setOnClickListener {
            // Switches the toolbar before starting. The label is fixed to "Add Content" because a
            // new hotspot has no content yet.
            setupButtons(true)
            btnHotspotAttach.text = "Add Content"
            img360View.startNewHotspot(this@SpinConditionRepActivity, mHotspotContentListener, true, switchNextFrame.isChecked, mPref.getCurrentVerticalSettings())
        }
        btnHotspotDone.setOnClickListener {
            img360View.finishedHotspot(true)
            setupButtons(false)
        }
        btnHotspotAttach.setOnClickListener {
            // When the viewer refuses the attach request, an alert asks the user to tap the
            // damaged spots first.
            if (!img360View.onHotspotAttachRequest())
                DialogHelper.showAlertDialog(this@SpinConditionRepActivity, null, "Please tap the damaged spots first.", "Got It")
        }
        btnHotspotCancel.setOnClickListener {
            img360View.finishedHotspot(false)
            setupButtons(false)
        }
        btnAllDone.setOnClickListener {
            // A hotspot counts as missing content when its text is empty and it has no filename.
            val missingDataHotspots = mModelPack.hotspots.filter {
                it.textContent!!.isEmpty() && it.filename.isNullOrEmpty()
            }

            val count = missingDataHotspots.size
            // Worked message: a count of 1 reads "hotspot is missing", and 3 reads "hotspots are
            // missing". The handler then returns without saving or advancing.
            if (count > 0) {
                val msg = "It seems " + count + " of yours damage hotspot" + (if (count == 1) " is" else "s are") +
                        " missing any content.\nPlease add content or remove the hotspot string before next step."
                DialogHelper.showAlertDialog(this, null, msg, "Got It")
                return@setOnClickListener
            }

            // Replaces the pack's list with the model's current hotspots before the workflow
            // advances, then the screen closes.
            mAutoPack.spinConditionReportHotspots.clear()
            mAutoPack.spinConditionReportHotspots.addAll(mModelPack.hotspots)

            val workFlow = WorkFlowUtils(this@SpinConditionRepActivity, mAutoPack.verticalType)
            workFlow.startNextStep(mAutoPack, WorkFlowState.ConditionReport)

            finish()
        }

        // Forwards the switch to the viewer. Its state is also read whenever a hotspot edit or new
        // hotspot starts.
        switchNextFrame.setOnCheckedChangeListener { _, isChecked ->
            img360View.mGoToNextFrame = isChecked
        }

        setupButtons(false)
    }

    /**
     * True shows the hotspot editing tools and hides the main tools; false does the reverse. The
     * All Done label is recomputed on each call, so it reads "Skip" whenever the model has no
     * hotspots.
     */
    private fun setupButtons(isHotspotAdding: Boolean) {
        if (isHotspotAdding) {
            AnimationUtils.scaleOut(vTools)
            AnimationUtils.scaleIn(vNewHotspotTool, 100)
            AnimationUtils.scaleIn(tvAddNewHotspot, 100)
        } else {
            AnimationUtils.scaleOut(vNewHotspotTool)
            AnimationUtils.scaleOut(tvAddNewHotspot)
            AnimationUtils.scaleIn(vTools, 100)
        }

        btnAllDone.text = (
                if (mModelPack.hotspots.isEmpty()) "Skip"
                else "Condition Report Complete")
    }

    /**
     * Back cancels the ConditionReport step instead of advancing it, so the edited hotspots are
     * not copied into the pack.
     */
    override fun onBackPressed() {
        val workFlow = WorkFlowUtils(this@SpinConditionRepActivity, mAutoPack.verticalType)
        workFlow.cancelStep(mAutoPack, WorkFlowState.ConditionReport)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_EDIT_ATTACHMENT) {
            // Parsed before the result code is checked, so a cancelled result is parsed too but
            // not used.
            val flatPack = JsonUtil.getPack(data?.getStringExtra("flat_hotspot_pack"), FlatHotspotPack::class.java)
            if (resultCode == Activity.RESULT_OK) {
                mInProcessHotspotPack?.textContent = flatPack.textContent
                mInProcessHotspotPack?.contentType = flatPack.contentType
                mInProcessHotspotPack?.filename = flatPack.filename
                mInProcessHotspotPack?.icon = flatPack.icon
                mInProcessHotspotPack?.color = flatPack.color
                // Lets the point refresh its look for the new content type.
                mInProcessHotspotPoint?.setupContentType()

                // Runs the done handler, which finishes the hotspot and restores the main toolbar,
                // so the user does not have to tap Done after attaching.
                btnHotspotDone.performClick()
            }

            // Cleared for every result so that a later result cannot write into a stale hotspot.
            mInProcessHotspotPack = null
            mInProcessHotspotPoint = null
        }
    }

}
