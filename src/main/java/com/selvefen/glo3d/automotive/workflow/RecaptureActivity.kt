/*
 * Lets the user pick which capture steps to redo for an existing model, then hands that choice to
 * WorkFlowUtils. The start helper launches the screen only after the processing check and camera
 * permission pass, and it passes the model as JSON in the intent. onCreate decodes the model and
 * reads the vertical's settings from the database once. Only when that data arrives is it stored
 * in PrefManager, and initUI then builds and wires the checkboxes from it, so the screen stays
 * unwired until then. Checked boxes become WorkFlowState ordinals, and CarType and SaveTour are
 * always added.
 */
package com.selvefen.glo3d.automotive.workflow

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RecaptureActivity : ScreenOnActivity(), CompoundButton.OnCheckedChangeListener {
    companion object {
        /**
         * Does nothing when DialogHelper.isModelProcessing returns true or when camera permission
         * is denied. The model travels as a JSON string under "model_pack", which onCreate reads
         * back.
         */
        fun start(context: AppCompatActivity, modelPack: ModelPack) {
            if (DialogHelper.isModelProcessing(context, modelPack)) {
                return
            }
            val sensitivePermit = SensitivePermit(context)
            sensitivePermit.cameraPermit(object : SensitivePermit.Companion.IPermissionListener {
                override fun onPermissionResult(isGranted: Boolean) {
                    if (isGranted) {
                        val intent = Intent(context, RecaptureActivity::class.java)
                        intent.putExtra("model_pack", JsonUtil.toJson(modelPack))
                        context.startActivity(intent)
                    }
                }

            })
        }
    }

    lateinit var mModel: ModelPack
    private lateinit var mPref: PrefManager
    /**
     * Stores the fetched settings in PrefManager before calling initUI, because initUI reads every
     * flag from mPref.currentVerticalSettings. A cancelled read closes the screen instead.
     */
    private val mVerticalSettingsListener = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }

        override fun onDataChange(data: DataSnapshot) {
            val userSetting = UserSettingPack()
            userSetting.fillFromDataSnapshot(data)
            mPref.currentVerticalSettings = userSetting
            initUI()
        }
    }
    /**
     * Overwritten in onCreate from the model before the database lookup uses it.
     */
    private var mVerticalType = "cars"

    /**
     * Holds only the step checkboxes that initUI leaves visible, keyed by their step. The
     * select-all box is kept out, so select-all and the start button act on visible steps alone.
     */
    private var checkBoxs = HashMap<WorkFlowState, CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recapture)
        mModel = JsonUtil.getPack(intent.getStringExtra("model_pack"), ModelPack::class.java)
        mPref = PrefManager(this)
        mVerticalType = mModel.verticalType
        // This is a single-value read, so the listener fires once. setupToolbar runs right away,
        // while the checkboxes wait for the data.
        DbVerticals(mVerticalType).verticalSettings.addListenerForSingleValueEvent(
            mVerticalSettingsListener
        )
        setupToolbar()
    }
    private fun setupToolbar() {
        val actionBar: ActionBar = supportActionBar!!
        actionBar.run {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        title = "Capture ${mModel.pin}"
    }

    /**
     * Only the toolbar home item is handled, as a back press. Other items return false without
     * reaching super.
     */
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
        val spin = findViewById<CheckBox>(R.id.chk_capture_spin)
        // The spin step is gated by membership rather than by the vertical settings.
        if (mPref.membership.spinCapture) {
            spin.visibility = View.VISIBLE
            checkBoxs[WorkFlowState.Capture360Spin] = spin
        } else {
            spin.visibility = View.GONE
        }

        val overall = findViewById<CheckBox>(R.id.chk_overall)
        if (!mPref.currentVerticalSettings.isOverallExPhotosDisable) {
            overall.visibility = View.VISIBLE
            checkBoxs[WorkFlowState.OverallExteriorPhoto] = overall
        } else {
            overall.visibility = View.GONE
        }

        val exCloseUp = findViewById<CheckBox>(R.id.chk_ex_close_up)
        if (!mPref.currentVerticalSettings.isExPhotosDisable) {
            exCloseUp.visibility = View.VISIBLE
            checkBoxs[WorkFlowState.ExCloseup] = exCloseUp
        } else {
            exCloseUp.visibility = View.GONE

        }

        // consider photo type
        val showPanorama = (!mPref.currentVerticalSettings.isPanoramaPhotosDisable)
                && (!mPref.currentVerticalSettings.isInteriorCaptureDisabled)
                && "panoramic".equals(mPref.currentVerticalSettings.interiorCaptureType, false)

        // Shown only when all three conditions hold: panoramic photos are not disabled, interior
        // capture is not disabled, and interiorCaptureType equals "panoramic" with case compared
        // (ignoreCase is false), so a value of "Panoramic" hides the box.
        val chkPhotoPanorama = findViewById<CheckBox>(R.id.chk_panoramic_photo)
        if (showPanorama) {
            chkPhotoPanorama.visibility = View.VISIBLE
            checkBoxs[WorkFlowState.PanoramaPhoto] = chkPhotoPanorama
        } else {
            chkPhotoPanorama.visibility = View.GONE

        }


        val inCloseUp = findViewById<CheckBox>(R.id.chk_in_close_up)
        if (!mPref.currentVerticalSettings.isInPhotosDisable) {
            inCloseUp.visibility = View.VISIBLE
            checkBoxs[WorkFlowState.InCloseUp] = inCloseUp
        } else {
            inCloseUp.visibility = View.GONE
        }

        val condition = findViewById<CheckBox>(R.id.chk_condition)
        if (!mPref.currentVerticalSettings.isExConditionDisable) {
            condition.visibility = View.VISIBLE
            checkBoxs[WorkFlowState.ConditionReport] = condition
        } else {
            condition.visibility = View.GONE
        }

        val feature = findViewById<CheckBox>(R.id.chk_feature)
        if (!mPref.currentVerticalSettings.isFeatureDisable) {
            feature.visibility = View.VISIBLE
            checkBoxs[WorkFlowState.FeatureReport] = feature
        } else {
            feature.visibility = View.GONE
        }

        val doc = findViewById<CheckBox>(R.id.chk_doc)
        if (mPref.currentVerticalSettings.isRenleDorEnabled) {
            doc.visibility = View.VISIBLE
            checkBoxs[WorkFlowState.ScanDocument] = doc
        } else {
            doc.visibility = View.GONE
        }

        val mirrorUndeg = findViewById<CheckBox>(R.id.chk_mirror_undeg)
        if (mPref.currentVerticalSettings.isUndercarriageEnable) {
            mirrorUndeg.visibility = View.VISIBLE
            checkBoxs[WorkFlowState.UndercarriageMirror] = mirrorUndeg
        } else {
            mirrorUndeg.visibility = View.GONE
        }

        val walkaround = findViewById<CheckBox>(R.id.chk_walk_around_video)
        if (mPref.currentVerticalSettings.isWalkaroundVideoEnable) {
            walkaround.visibility = View.VISIBLE
            checkBoxs[WorkFlowState.WalkaroundVideo] = walkaround
        } else {
            walkaround.visibility = View.GONE

        }

        findViewById<CheckBox>(R.id.chk_select_all).apply {
            setOnCheckedChangeListener(this@RecaptureActivity)
        }
        checkBoxs.values.forEach { it.setOnCheckedChangeListener(this@RecaptureActivity) }




        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_start).setOnClickListener {
            // Ordinals are collected in the map's iteration order. For example, with ExCloseup and
            // FeatureReport checked the list holds 5 and 9, then gains 2 for CarType and 13 for
            // SaveTour.
            val selectLists: ArrayList<Int> = ArrayList()
            checkBoxs.forEach {
                if (it.value.isChecked) {
                    selectLists.add(it.key.ordinal)
                }
            }
            if (selectLists.isEmpty()) {
                DialogHelper.showAlertDialog(
                    this,
                    "Error",
                    "You must have at least one item active!",
                    "Ok"
                )
                return@setOnClickListener
            }

            // Appended after the empty check, so these never count as a user choice. The flow then
            // starts at CarType.
            selectLists.add(WorkFlowState.CarType.ordinal)
            selectLists.add(WorkFlowState.SaveTour.ordinal)

            val flowUtils = WorkFlowUtils(this, mModel.verticalType)
            // The pack is built and the first step started only inside the init callback.
            flowUtils.init {
                val pack = flowUtils.instance(mModel, selectLists)
                flowUtils.startStep(pack, WorkFlowState.CarType)
            }
        }
    }


    override fun onCheckedChanged(v: CompoundButton?, isChecked: Boolean) {
        // Any uncheck, including select-all's own, clears select-all. Its listener is detached
        // first, because re-entering this method for select-all with false would uncheck every
        // step box and undo the single box the user cleared.
        if (!isChecked) {
            findViewById<CheckBox>(R.id.chk_select_all).apply {
                setOnCheckedChangeListener(null)
                this.isChecked = false
                text = "Select All"
                setOnCheckedChangeListener(this@RecaptureActivity)
            }
        }
        // Checking select-all re-enters this method once per step box with true, which does
        // nothing. Unchecking re-enters it with false, which only repeats the select-all reset
        // above.
        if (v?.id == R.id.chk_select_all) {
            findViewById<CheckBox>(R.id.chk_select_all).apply {
                text = if (isChecked) "Unselect All" else "Select All"
            }
            checkBoxs.values.forEach { it.isChecked = isChecked }
        }
    }
}
