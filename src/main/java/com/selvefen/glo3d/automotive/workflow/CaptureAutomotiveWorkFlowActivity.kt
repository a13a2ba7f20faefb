/*
 * Runs one screen of an automotive capture workflow. It is started with an AutomotivePack as JSON
 * and a WorkFlowState ordinal, and it draws a breadcrumb of the pack's steps plus Back, Skip, Next
 * and Start Over buttons for the current state. Back and Skip change mCurrentState in place and
 * call initBrearCrumb and initUI again, while Next, and Back to a state outside the path, hand off
 * to WorkFlowUtils.startStep. On the SaveTour state a publish panel sets privacy and background
 * effect and fills mModelRequestPack. Next then checks subscription limits, may read the
 * recaptured model from Firebase, and runs UploadTask2 off the main thread before starting
 * UploadManager.
 */
package com.selvefen.glo3d.automotive.workflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.activity.scan.OnSeekBarChange
import com.selvefen.glo3d.automotive.common.UploadTask2
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.settings.vtt.ImageOverlay
import com.selvefen.glo3d.datapack.MembershipPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.RequestPacks
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dto.UploadModelDTO
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.service.UploadManager
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.selvefen.glo3d.view.SeekbarWithIntervals
import com.selvefen.glo3d.view.breadcrumb.BreadCrumbFactrory
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Saved progress lives in mPref.autoStep: initUI writes the pack with the current step each time
 * it draws, and Start Over or a finished upload clear it to null.
 */
class CaptureAutomotiveWorkFlowActivity : ScreenOnActivity() {

    private lateinit var mPref: PrefManager
    private lateinit var mAutoPack: AutomotivePack
    /**
     * Read from the intent as an ordinal, then replaced in place by skip and back.
     */
    private lateinit var mCurrentState: WorkFlowState
    private lateinit var mWFU: WorkFlowUtils

    private val breadColorsPassed = "#b09dff"
    private val breadColorsSelected = "#514faa"
    private val breadColorsDefault = "#787778"

    private lateinit var llPublish: LinearLayout
    private lateinit var btnStartOver: TextView
    private lateinit var btnBack: TextView
    private lateinit var btnSkip: TextView
    private lateinit var btnNext: TextView
    private lateinit var tvTitle: TextView

    private lateinit var rbPrivate: RadioButton
    private lateinit var rbPublic: RadioButton

    private lateinit var rbOriginal: RadioButton
    private lateinit var chkAutoAlign: CheckBox
    private lateinit var rbVTAutoAlign: RadioButton
    private lateinit var rbBlurBgAutoAlign: RadioButton
    private lateinit var rbWhiteBgAutoAlign: RadioButton

    private lateinit var ivVirtualTurntableBackground: ImageView
    private lateinit var ivBlurWhiteBackground: ImageView
    private lateinit var loadingBg: View

    private lateinit var tvSavingTitle: TextView
    private lateinit var tvSavingDesc: TextView
    private lateinit var sbiBlurLevel: SeekbarWithIntervals

    /**
     * Rebuilt from the vertical settings each time an effect radio turns on, so the blur degree
     * and type are reset by every effect change; next and runService read it.
     */
    private var mModelRequestPack = RequestPacks.ModelRequestPack()

    /**
     * Reads prefs on every call, so values written by the privacy listener are seen by later calls
     * such as runService.
     */
    private fun getSettings(): UserSettingPack = mPref.currentVerticalSettings
    private fun getCredits(): MembershipPack = mPref.user.membership
    private fun hasVTT(): Boolean = getCredits().virtualTurntable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_capture_automotive_workflow)
        mPref = PrefManager(this)
        // Runs after setContentView and after mPref is built, because it calls findViewById and
        // reads settings.
        ready()
    }

    private fun ready() {
        val settings = getSettings()
        val hasVTT = hasVTT()
        mModelRequestPack = RequestPacks.ModelRequestPack(settings, hasVTT)
        mAutoPack = JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)
        // The extra is an ordinal written by start; the default 0 selects the first WorkFlowState,
        // and a value outside the enum throws ArrayIndexOutOfBoundsException.
        mCurrentState = WorkFlowState.values()[intent.getIntExtra("state", 0)]
        mWFU = WorkFlowUtils(this, mAutoPack.verticalType)
        llPublish = findViewById(R.id.ll_publish)
        tvTitle = findViewById(R.id.tv_title)
        btnStartOver = findViewById(R.id.btn_start_over)
        btnBack = findViewById(R.id.btn_back)
        btnNext = findViewById(R.id.btn_next)
        btnSkip = findViewById(R.id.btn_skip)
        rbPrivate = findViewById(R.id.rb_privacy_private)
        rbPublic = findViewById(R.id.rb_privacy_public)
        rbOriginal = findViewById(R.id.rb_effect_original)
        chkAutoAlign = findViewById(R.id.chk_effect_auto_align)
        rbVTAutoAlign = findViewById(R.id.rb_effect_vt_auto_align)
        rbBlurBgAutoAlign = findViewById(R.id.rb_effect_blur_bg_auto_align)
        rbWhiteBgAutoAlign = findViewById(R.id.rb_effect_white_bg_auto_align)
        tvSavingTitle = findViewById(R.id.tv_saving_mode_title)
        tvSavingDesc = findViewById(R.id.tv_saving_mode_desc)
        ivVirtualTurntableBackground = findViewById(R.id.iv_virtual_turntable_background)
        ivBlurWhiteBackground = findViewById(R.id.iv_blur_white_background)
        loadingBg = findViewById(R.id.prg_background)
        sbiBlurLevel = findViewById(R.id.sbi_blur_level)
        initBrearCrumb()
        initUI()
    }

    private fun initBrearCrumb() {
        val llBreeadCrumb = findViewById<LinearLayout>(R.id.ll_bread_crumb)
        // Cleared first, because this runs again on every back or skip and would otherwise append
        // a second row of crumbs.
        llBreeadCrumb.removeAllViews()
        // The current step's order is found by matching localId to the state's ordinal; with no
        // match it is 0. Example: current order 3 colours steps of order 1 and 2 as passed, 3 as
        // selected and 4 or more as default.
        val step = getSettings().captureStepSetting.find { it.localId == mCurrentState.ordinal }
        val currentOrder = step?.order ?: 0
        for (settingStep in getSettings().captureStepSetting) {
            // Display order follows the settings list, but only steps that the pack includes get a
            // crumb.
            if (mAutoPack.steps.contains(settingStep.localId)) {
                // localId is used directly as a WorkFlowState ordinal, so both must stay aligned.
                val state = WorkFlowState.values()[settingStep.localId]
                val color = when {
                    settingStep.order < currentOrder -> breadColorsPassed
                    settingStep.order == currentOrder -> breadColorsSelected
                    else -> breadColorsDefault
                }
                val txt = if (mAutoPack.isRightHandDrive) state.ukTitle else state.usTitle
                val v = BreadCrumbFactrory(this).make(color, txt, null)
                llBreeadCrumb.addView(v)
                if (mCurrentState == state)
                    // The crumb for the current state is made the focused child of the row.
                    llBreeadCrumb.requestChildFocus(v, v)
            }
        }
    }

    private fun initUI() {
        val title = if (mAutoPack.isRightHandDrive) mCurrentState.ukTitle else mCurrentState.usTitle
        tvTitle.text = title
        // SaveTour swaps the state title and Skip button for the publish panel; setupPublishUI may
        // later hide that panel again.
        if (mCurrentState == WorkFlowState.SaveTour) {
            tvTitle.visibility = View.GONE
            btnSkip.visibility = View.GONE
            llPublish.visibility = View.VISIBLE
            btnNext.text = mCurrentState.label
            setupPublishUI()
        } else {
            tvTitle.visibility = View.VISIBLE
            btnSkip.visibility = View.VISIBLE
            llPublish.visibility = View.GONE
            btnNext.text = "Start ${mCurrentState.label}"
            btnSkip.text = "Skip ${mCurrentState.label}"
        }
        // Offset -1 asks for the previous state among the pack's steps; null when there is none,
        // giving the plain "Back" label.
        val backState = mWFU.getState(mCurrentState, mAutoPack.steps, -1)
        btnBack.text = if (backState != null) "Back To ${backState.label}" else "Back"
        btnStartOver.setOnClickListener {
            // Clearing the saved step before finishing means the workflow is not resumed from this
            // point.
            mPref.autoStep = null
            finish()
        }
        btnBack.setOnClickListener { back() }
        btnNext.setOnClickListener { next() }
        btnSkip.setOnClickListener { skip() }
        // Stored on every draw, so the saved pack always records the state shown now.
        mAutoPack.step = mCurrentState.ordinal
        mPref.autoStep = mAutoPack
    }

    private fun setupPublishUI() {
        rbVTAutoAlign.text = if (hasVTT()) "Virtual Turntable" else "Background Image"
        sbiBlurLevel.setIntervals(arrayListOf("L1", "L2", "L3", "L4", "L5", "L6"))
        sbiBlurLevel.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // The seek bar reports 0 to 5 and the blur degree runs 1 to 6; for example, i = 2
                // sets blurDegree 3 and shows the third blur preview.
                mModelRequestPack.materials.blurDegree = i + 1
                when (i + 1) {
                    1 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_1)
                    2 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_2)
                    3 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_3)
                    4 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_4)
                    5 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_5)
                    6 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_6)
                }
            }
        })

        // Acts only on the button being checked. It writes the choice both to the remote vertical
        // setting and to local prefs, so getSettings and runService use it right away.
        val privacyRBCheckedListener = CompoundButton.OnCheckedChangeListener { compoundButton, b ->
            if (b) {
                when (compoundButton.id) {
                    R.id.rb_privacy_private -> {
                        DbInteractor.getInstance().updateVerticalSetting(mAutoPack.verticalType, "capturePermissionState", "private")
                        val settings = mPref.currentVerticalSettings
                        settings.capturePermissionState = "private"
                        mPref.currentVerticalSettings = settings
                    }
                    R.id.rb_privacy_public -> {
                        DbInteractor.getInstance().updateVerticalSetting(mAutoPack.verticalType, "capturePermissionState", "public")
                        val settings = mPref.currentVerticalSettings
                        settings.capturePermissionState = "public"
                        mPref.currentVerticalSettings = settings
                    }
                }
            }
        }
        rbPrivate.setOnCheckedChangeListener(privacyRBCheckedListener)
        rbPublic.setOnCheckedChangeListener(privacyRBCheckedListener)

        // Each radio change fires for the button being unchecked too, so those events are ignored.
        // Every preview is hidden first, then the request pack is rebuilt from settings and given
        // the current alignment flag.
        val effectRBCheckedListener = CompoundButton.OnCheckedChangeListener { button, value ->
            if (!value) return@OnCheckedChangeListener
            sbiBlurLevel.visibility = View.GONE
            ivVirtualTurntableBackground.visibility = View.GONE
            loadingBg.visibility = View.GONE
            ivBlurWhiteBackground.visibility = View.GONE
            val settings = getSettings()
            val hasVTT = hasVTT()
            mModelRequestPack = RequestPacks.ModelRequestPack(settings, hasVTT)
            mModelRequestPack.materials.isAlignmentEnable = chkAutoAlign.isChecked
            // Every effect other than Original forces auto alignment on and locks the checkbox;
            // setting it fires the checkbox listener, which updates the materials flag and the
            // title.
            chkAutoAlign.isEnabled = false
            if (button.id != R.id.rb_effect_original)
                chkAutoAlign.isChecked = true
            when (button.id) {
                R.id.rb_effect_original -> {
                    // Alignment is offered for Original only when the pack has a spin. The
                    // checkbox listener runs here with rbOriginal already checked, so it sets the
                    // same type and texts.
                    chkAutoAlign.isEnabled = mAutoPack.hasSpin
                    chkAutoAlign.isChecked = mAutoPack.hasSpin
                    if (chkAutoAlign.isChecked) {
                        tvSavingTitle.text = "Auto alignment"
                        mModelRequestPack.type = "alignment"
                        tvSavingDesc.text = "Your 360 photo will be automatically aligned."
                    } else {
                        tvSavingTitle.text = "Original"
                        tvSavingDesc.text = "Your 360 photo will be saved as-is."
                        mModelRequestPack.type = "original"
                    }
                    mPref.setSelectedEffectRB("effect_original")
                }
                R.id.rb_effect_vt_auto_align -> {
                    // The background loads asynchronously; the image view is shown at once and
                    // filled when the bitmap arrives.
                    loadVirtualTurntableBackground()
                    ivVirtualTurntableBackground.visibility = View.VISIBLE
                    if (hasVTT()) {
                        tvSavingTitle.text = "Virtual turntable background" + if (chkAutoAlign.isChecked) " and Auto alignment" else ""
                        tvSavingDesc.text = "This will create a turntable effect by keeping larger portion of the floor around the car."
                    } else {
                        tvSavingTitle.text = "Background Image" + if (chkAutoAlign.isChecked) " and Auto alignment" else ""
                        tvSavingDesc.text = "This image will be assigned as a background to your overall exterior photos."
                    }
                    mPref.setSelectedEffectRB("effect_vt_auto_align")
                    // The type stays virtualTurntable whether or not the account has VTT; only the
                    // wording differs.
                    mModelRequestPack.type = "virtualTurntable"
                }
                R.id.rb_effect_blur_bg_auto_align -> {
                    ivBlurWhiteBackground.visibility = View.VISIBLE
                    tvSavingTitle.text = "Blur background" + if (chkAutoAlign.isChecked) " and Auto alignment" else ""
                    tvSavingDesc.text = "This will create a blur background effect."
                    sbiBlurLevel.visibility = View.VISIBLE
                    // Resets the slider to the first level to match blurDegree 1 set below, so a
                    // previous level is not kept after the pack is rebuilt.
                    sbiBlurLevel.progress = 0
                    ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_1)
                    mPref.setSelectedEffectRB("effect_blur_bg_auto_align")
                    mModelRequestPack.type = "blurBg"
                    mModelRequestPack.materials.blurDegree = 1
                }
                R.id.rb_effect_white_bg_auto_align -> {
                    ivBlurWhiteBackground.visibility = View.VISIBLE
                    tvSavingTitle.text = "White background" + if (chkAutoAlign.isChecked) " and Auto alignment" else ""
                    tvSavingDesc.text = "Your 360 photo and all exterior 2D photos will have a white background."
                    ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_br)
                    mPref.setSelectedEffectRB("effect_white_bg_auto_align")
                    mModelRequestPack.type = "whiteBg"
                }
            }
        }
        rbOriginal.setOnCheckedChangeListener(effectRBCheckedListener)
        rbVTAutoAlign.setOnCheckedChangeListener(effectRBCheckedListener)
        rbBlurBgAutoAlign.setOnCheckedChangeListener(effectRBCheckedListener)
        rbWhiteBgAutoAlign.setOnCheckedChangeListener(effectRBCheckedListener)

        // The suffix is stripped and then re-added only when checked, so the title never doubles.
        // Example: unchecking turns "Blur background and Auto alignment" into "Blur background".
        // For Original, title, description and type are replaced outright.
        chkAutoAlign.setOnCheckedChangeListener { _, b ->
            mModelRequestPack.materials.isAlignmentEnable = chkAutoAlign.isChecked
            tvSavingTitle.text = tvSavingTitle.text.toString().replace(" and Auto alignment", "")
            if (b) tvSavingTitle.text = "${tvSavingTitle.text} and Auto alignment"

            if (rbOriginal.isChecked) {
                if (chkAutoAlign.isChecked) {
                    tvSavingTitle.text = "Auto alignment"
                    mModelRequestPack.type = "alignment"
                    tvSavingDesc.text = "Your 360 photo will be automatically aligned."
                } else {
                    tvSavingTitle.text = "Original"
                    tvSavingDesc.text = "Your 360 photo will be saved as-is."
                    mModelRequestPack.type = "original"
                }
            }
        }

        // Checking the default fires the privacy listener whenever it changes the button's state,
        // which writes the same value back to the database and prefs.
        val def = if (getSettings().capturePermissionState == "public") rbPublic else rbPrivate
        def.isChecked = true
        // Checked before an effect is chosen, so the rebuilt request pack copies alignment as
        // enabled unless a branch below clears it.
        chkAutoAlign.isChecked = true

        // Controls stay editable only when a spin was captured and the setting is askEveryTime;
        // otherwise the effect chosen below is applied but locked.
        val showPublish = (!mAutoPack.capture360SpinSkipped &&
                getSettings().backgroundRequestType == "askEveryTime")

        // A skipped spin forces Original with alignment off, whatever the setting says.
        if (mAutoPack.capture360SpinSkipped) {
            rbOriginal.isChecked = true
            chkAutoAlign.isChecked = false
        } else {
            // A fixed background setting picks its radio directly. Any other value, askEveryTime
            // included, restores the last effect saved with setSelectedEffectRB, and the virtual
            // turntable is the fallback.
            when (getSettings().backgroundRequestType) {
                "blurBg" -> rbBlurBgAutoAlign.isChecked = true
                "virtualTurntable" -> rbVTAutoAlign.isChecked = true
                "whiteBg" -> rbWhiteBgAutoAlign.isChecked = true
                "original" -> {
                    rbOriginal.isChecked = true
                    chkAutoAlign.isChecked = false
                }
                "alignment" -> {
                    rbOriginal.isChecked = true
                    chkAutoAlign.isChecked = true
                }
                else -> {
                    when (mPref.selectedEffectRB) {
                        "effect_white_bg_auto_align" -> rbWhiteBgAutoAlign.isChecked = true
                        "effect_blur_bg_auto_align" -> rbBlurBgAutoAlign.isChecked = true
                        "effect_original" -> rbOriginal.isChecked = true
                        else -> rbVTAutoAlign.isChecked = true
                    }
                }
            }
        }

        // Applied after the radios are set, overriding the enabled states the effect listener
        // chose for the checkbox.
        sbiBlurLevel.isEnabled = showPublish
        chkAutoAlign.isEnabled = showPublish
        rbOriginal.isEnabled = showPublish
        rbVTAutoAlign.isEnabled = showPublish
        rbBlurBgAutoAlign.isEnabled = showPublish
        rbWhiteBgAutoAlign.isEnabled = showPublish

        // Overrides the panel visibility set in initUI, so SaveTour can show the plain title when
        // the effect is preset.
        if (showPublish) {
            tvTitle.visibility = View.GONE
            llPublish.visibility = View.VISIBLE
        } else {
            tvTitle.visibility = View.VISIBLE
            llPublish.visibility = View.GONE
        }
    }

    /**
     * Hardware back steps through the workflow instead of closing the screen.
     */
    override fun onBackPressed() = back()

    private fun skip() {
        // With no next state among the pack's steps, the current state is kept and the same screen
        // is simply redrawn.
        mWFU.getState(mCurrentState, mAutoPack.steps, 1)?.apply {
            mCurrentState = this
        }
        initBrearCrumb()
        initUI()
    }

    private fun back() {
        // With no previous state it falls back to the current one. States in the path are redrawn
        // here; any other state is launched through startStep.
        val state = mWFU.getState(mCurrentState, mAutoPack.steps, -1) ?: mCurrentState
        if (state.isInPath) {
            mCurrentState = state
            initBrearCrumb()
            initUI()
        } else {
            mWFU.startStep(mAutoPack, state)
        }
    }

    private fun next() {
        // Subscription checks run in this order and stop at the first failure; an effect and auto
        // alignment are both checked when both apply.
        if (mCurrentState == WorkFlowState.SaveTour) {
            val warningHlp = SubscriptionWarningHlp(this)
            if (mModelRequestPack.hasAutoAlign()) {
                if (!warningHlp.isValidToAlignmentAdjustment(true))
                    return
            }
            if (mModelRequestPack.isVTT) {
                if (!warningHlp.isValidVirtualTurntable(true))
                    return
            }
            if (mModelRequestPack.isImg) {
                if (!warningHlp.isValidToBackgroundImage(true))
                    return
            }
            if (mModelRequestPack.isBlur) {
                if (!warningHlp.isValidToBackgroundBlur(true))
                    return
            }
            if (mModelRequestPack.isWhite) {
                if (!warningHlp.isValidToBackgroundWhite(true))
                    return
            }
            // Reached only after the subscription checks pass; an invalid pack gets an alert and
            // no upload starts.
            if (!mModelRequestPack.isValid) {
                DialogHelper.showAlertDialog(this, "Error", "Please choose an image for your model background!", "Ok")
                return
            }
            saveModel()
        } else {
            // For every state except SaveTour, Next launches that state's step through a fresh
            // WorkFlowUtils.
            WorkFlowUtils(this, mAutoPack.verticalType).startStep(mAutoPack, mCurrentState, false)
        }
    }

    private fun loadVirtualTurntableBackground() {
        // Returns early only for a non-null blank path; a null path still goes on to load.
        if (getSettings().vtBackgroundFullPath?.isBlank() == true)
            return
        try {
            loadingBg.visibility = View.VISIBLE
            // The bitmap comes back through the callback, which does nothing once the activity is
            // finishing. Only exceptions thrown while starting the request are caught and logged.
            ImageOverlay(this, getSettings(), mPref.generalUserSettings.defaultFixedAspectRatio)
                    .getVirtualTurntableBackground(object : ImageOverlay.IBitmapRequest {
                        override fun onBitmapReady(bm: Bitmap) {
                            if (!isFinishing) {
                                ivVirtualTurntableBackground.setImageBitmap(bm)
                                loadingBg.visibility = View.GONE
                            }
                        }
                    }, hasVTT())
        } catch (e: Exception) {
            Log.e("VirtualTurntableBG", e.message + ":::")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the background-change request is handled: the materials are
        // reloaded from settings and the preview is fetched again.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CHANGE_VT_BACKGROUND -> {
                    mModelRequestPack.initFromUserSettings(getSettings(), hasVTT())
                    loadVirtualTurntableBackground()
                }
            }
        }
    }

    private fun saveModel() {
        // A recapture first reads the original model once. A valid model goes to the upload, a
        // missing one offers to save as new or start over, and a cancelled read only shows an
        // error.
        if (mAutoPack.isRecapture) {
            DbRef.getInstance().getModelRef(mAutoPack.recaptureModelOwnerId, mAutoPack.recaptureModelId).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                    DialogHelper.showAlertDialog(this@CaptureAutomotiveWorkFlowActivity, "Error", "Could not read the original model: ${p0.message}", "Ok")
                }

                override fun onDataChange(snap: DataSnapshot) {
                    val recaptureModel = ModelPack().apply { fillFromDataSnapshot(snap) }
                    if (recaptureModel.isValid) {
                        runService(recaptureModel)
                    } else {
                        DialogHelper.showAlertDialog(this@CaptureAutomotiveWorkFlowActivity, "Error", "It seems the original model doesn't exist anymore!\nYou can either cancel this edit capture or save it as a new model.",
                                "Save New Model", "Cancel", MaterialDialog.SingleButtonCallback { _, _ ->
                            runService(null)
                        }, MaterialDialog.SingleButtonCallback { _, _ ->
                            btnStartOver.performClick()
                        })
                    }
                }
            })
        } else {
            runService(null)
        }
    }

    private fun runService(recaptureModel: ModelPack?) {
        // The waiting dialog stays up until the async task completes. The privacy value falls back
        // to "private" when the setting is null.
        val waitingDlg = DialogHelper.showWaitingDialog(this, "Preparing", "Please wait...")
        val task = UploadTask2(this, mAutoPack, recaptureModel, mModelRequestPack, getSettings().capturePermissionState ?: "private")
        TaskRunner().executeAsync(task, object : Callback<UploadModelDTO> {
            override fun onComplete(result: UploadModelDTO?) {
                // A null result throws here; otherwise the upload is handed to UploadManager,
                // saved progress is cleared and the screen closes.
                UploadManager.start(this@CaptureAutomotiveWorkFlowActivity, result!!)
                DialogHelper.dismissDialog(waitingDlg)
                mPref.autoStep = null
                finish()
            }
        })
    }

    // Volume keys act as the next button
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Both volume keys call next in any state, so on SaveTour they trigger the same checks and
        // save as the Next button.
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            next()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    companion object {

        /**
         * Request code matched in onActivityResult to reload the virtual turntable background.
         */
        const val REQUEST_CHANGE_VT_BACKGROUND = 101

        fun start(context: Context, workFlowState: WorkFlowState, automotivePack: AutomotivePack) {
            val intent = Intent(context, CaptureAutomotiveWorkFlowActivity::class.java)
            // NEW_TASK allows starting from a non-activity context; CLEAR_TOP clears any
            // activities above an existing instance.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            // Passed as an ordinal and read back in ready with WorkFlowState.values().
            intent.putExtra("state", workFlowState.ordinal)
            context.startActivity(intent)
        }
    }
}
