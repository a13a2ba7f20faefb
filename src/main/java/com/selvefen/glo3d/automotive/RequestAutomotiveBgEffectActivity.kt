/*
 * Lets the user pick a background effect and an auto-alignment option for one model, then saves
 * them as a background request. onCreate reads the model from the intent and fetches the
 * vertical's settings once. When they arrive, the listener builds mVerticalSettings and
 * mModelRequestPack and calls setupEvents. setupEvents wires the controls and then restores the
 * last chosen effect, which rebuilds mModelRequestPack through the shared radio listener. Save
 * runs validateForSave's subscription and validity checks, and save then writes the request and
 * closes the screen after a fixed delay.
 */
package com.selvefen.glo3d.automotive

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.activity.scan.OnSeekBarChange
import com.selvefen.glo3d.automotive.settings.AutomotiveSettingsActivity
import com.selvefen.glo3d.automotive.settings.vtt.ImageOverlay
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.RequestPacks
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.photography.cam.getAspectRatioText
import com.selvefen.glo3d.photography.cam.isAspectRatioSame
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.SeekbarWithIntervals
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RequestAutomotiveBgEffectActivity : ScreenOnActivity() {

    private lateinit var mPref: PrefManager
    private lateinit var mModelPack: ModelPack
    private lateinit var mSubsWrn: SubscriptionWarningHlp

    private lateinit var tvTitle: TextView
    private lateinit var tvSavingTitle: TextView
    private lateinit var tvSavingDesc: TextView
    private lateinit var chkAutoAlign: CheckBox
    private lateinit var rbOriginal: RadioButton
    private lateinit var rbVTAutoAlign: RadioButton
    private lateinit var rbBlurBgAutoAlign: RadioButton
    private lateinit var rbWhiteBgAutoAlign: RadioButton

    private lateinit var sbiBlurLevel: SeekbarWithIntervals
    private lateinit var ivVirtualTurntableBackground: ImageView
    private lateinit var ivBlurWhiteBackground: ImageView
    private lateinit var loadingBg: View

    private lateinit var btnCancel: TextView
    private lateinit var btnSave: Button

    /**
     * Starts empty and is replaced when the database read returns. Every effect switch rebuilds
     * the request pack from it.
     */
    private var mVerticalSettings = UserSettingPack()
    /**
     * The request that save sends. The radio listener replaces it on every effect switch, so a
     * blur degree or type set for the previous effect is dropped.
     */
    private var mModelRequestPack = RequestPacks.ModelRequestPack()

    /**
     * Registered for a single value event, so it fires once. setupEvents is only called here, so
     * no button responds until the settings have loaded.
     */
    private val mVerticalSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mVerticalSettings = UserSettingPack().apply { fillFromDataSnapshot(dataSnapshot) }
            mModelRequestPack = RequestPacks.ModelRequestPack(mVerticalSettings, hasVTT())

            setupEvents()
        }

        // Without the vertical settings there is nothing to configure, so the screen closes.
        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_request_automotive_bg_effect)
        mPref = PrefManager(this)
        // Parses the JSON that start() put under "model_pack".
        mModelPack = JsonUtil.getPack(intent.getStringExtra("model_pack"), ModelPack::class.java)
        mSubsWrn = SubscriptionWarningHlp(this)

        tvTitle = findViewById(R.id.tv_title)
        chkAutoAlign = findViewById(R.id.chk_effect_auto_align)
        rbOriginal = findViewById(R.id.rb_effect_original)
        rbVTAutoAlign = findViewById(R.id.rb_effect_vt_auto_align)
        rbBlurBgAutoAlign = findViewById(R.id.rb_effect_blur_bg_auto_align)
        rbWhiteBgAutoAlign = findViewById(R.id.rb_effect_white_bg_auto_align)

        tvSavingTitle = findViewById(R.id.tv_saving_mode_title)
        tvSavingDesc = findViewById(R.id.tv_saving_mode_desc)

        ivVirtualTurntableBackground = findViewById(R.id.iv_virtual_turntable_background)
        ivBlurWhiteBackground = findViewById(R.id.iv_blur_white_background)

        loadingBg = findViewById(R.id.prg_background)
        sbiBlurLevel = findViewById(R.id.sbi_blur_level)

        btnCancel = findViewById(R.id.btn_cancel)
        btnSave = findViewById(R.id.btn_save)

        // Settings are looked up by the model's vertical type, and the rest of the setup continues
        // in mVerticalSettingsListener.
        val db = DbVerticals(mModelPack.verticalType)
        db.verticalSettings.addListenerForSingleValueEvent(mVerticalSettingsListener)
    }

    /**
     * Reads the membership from preferences on each call, so every caller sees the current value.
     */
    private fun hasVTT() = mPref.membership.virtualTurntable

    private fun setupEvents() {

        rbVTAutoAlign.text = if (hasVTT()) "Virtual Turntable" else "Background Image"

        btnCancel.setOnClickListener { finish() }

        btnSave.setOnClickListener { validateForSave() }

        // Level is progress plus one, so progress 0 gives blurDegree 1 and preview slmp_o_b_1, and
        // progress 3 gives degree 4 and slmp_o_b_4. A level outside 1 to 6 still sets the degree
        // but leaves the preview unchanged.
        sbiBlurLevel.setIntervals(BlurLevelIntervals())
        sbiBlurLevel.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val level = progress + 1
                mModelRequestPack.materials.blurDegree = level
                when (level) {
                    1 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_1)
                    2 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_2)
                    3 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_3)
                    4 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_4)
                    5 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_5)
                    6 -> ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_6)
                }
            }
        })

        // Shared by all four effect radio buttons. Uncheck events are ignored, so each switch is
        // handled only through the button that became checked.
        val rbSelectedListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) return@OnCheckedChangeListener

            // Hides every effect-specific view first, and the branch below then shows only what
            // its effect needs.
            sbiBlurLevel.visibility = View.GONE
            ivVirtualTurntableBackground.visibility = View.GONE
            loadingBg.visibility = View.GONE
            ivBlurWhiteBackground.visibility = View.GONE
            mModelRequestPack = RequestPacks.ModelRequestPack(mVerticalSettings, hasVTT())
            mModelRequestPack.materials.isAlignmentEnable = chkAutoAlign.isChecked
            // For automotive models the checkbox is locked, and for every effect except original
            // it is forced on below.
            chkAutoAlign.isEnabled = !mModelPack.isAutomotive()

            if (buttonView.id != R.id.rb_effect_original && mModelPack.isAutomotive()) {
                chkAutoAlign.isChecked = true
            }

            when (buttonView.id) {
                R.id.rb_effect_original -> {
                    // For an overall-exterior model, alignment is unchecked and disabled, giving
                    // type "original". For any other model, it is checked and enabled, giving type
                    // "alignment". Setting isChecked here also fires the checkbox listener, and
                    // these lines then set the same texts again.
                    chkAutoAlign.isEnabled = !mModelPack.isAutomotiveOverallExterior()
                    chkAutoAlign.isChecked = !mModelPack.isAutomotiveOverallExterior()
                    if (chkAutoAlign.isChecked) {
                        tvSavingTitle.text = "Auto alignment"
                        mModelRequestPack.type = "alignment"
                        tvSavingDesc.text = "Your 360 photo will be automatically aligned."
                    } else {
                        tvSavingTitle.text = "Original"
                        tvSavingDesc.text = "Your 360 photo will be saved as-is."
                        mModelRequestPack.type = "original"
                    }
                    mPref.selectedEffectRB = "effect_original"
                }
                R.id.rb_effect_vt_auto_align -> {
                    // Starts the asynchronous background load, which shows the loading view until
                    // the bitmap arrives.
                    loadVirtualTurntableBackground()
                    ivVirtualTurntableBackground.visibility = View.VISIBLE
                    // The title is built from the checkbox state at this moment. Later toggles are
                    // handled by the checkbox listener's suffix logic.
                    if (hasVTT()) {
                        tvSavingTitle.text =
                            "Virtual turntable background" + (if (chkAutoAlign.isChecked) " and Auto alignment" else "")
                        tvSavingDesc.text =
                            "This will create a turntable effect by keeping larger portion of the floor around the car."
                    } else {
                        tvSavingTitle.text =
                            "Background Image" + (if (chkAutoAlign.isChecked) " and Auto alignment" else "")
                        tvSavingDesc.text =
                            "This image will be assigned as a background to your overall exterior photos."
                    }
                    mPref.selectedEffectRB = "effect_vt_auto_align"
                    mModelRequestPack.type = "virtualTurntable"
                }
                R.id.rb_effect_blur_bg_auto_align -> {
                    ivBlurWhiteBackground.visibility = View.VISIBLE
                    tvSavingTitle.text =
                        "Blur background" + (if (chkAutoAlign.isChecked) " and Auto alignment" else "")
                    tvSavingDesc.text = "This will create a blur background effect."
                    sbiBlurLevel.visibility = View.VISIBLE
                    // Resets the slider, preview and blurDegree to level 1 so that they match the
                    // freshly built pack.
                    sbiBlurLevel.progress = 0
                    ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_b_1)
                    mPref.selectedEffectRB = "effect_blur_bg_auto_align"
                    mModelRequestPack.type = "blurBg"
                    mModelRequestPack.materials.blurDegree = 1
                }
                R.id.rb_effect_white_bg_auto_align -> {
                    ivBlurWhiteBackground.visibility = View.VISIBLE
                    tvSavingTitle.text =
                        "White background" + (if (chkAutoAlign.isChecked) " and Auto alignment" else "")
                    tvSavingDesc.text =
                        "Your 360 photo and all exterior 2D photos will have a white background."
                    // Shares the blur preview view but shows a fixed image, because white has no
                    // level.
                    ivBlurWhiteBackground.setImageResource(R.drawable.slmp_o_br)
                    mPref.selectedEffectRB = "effect_white_bg_auto_align"
                    mModelRequestPack.type = "whiteBg"
                }
            }
        }

        // Strips the suffix and then re-adds it only when checked, so repeated toggles never
        // double it. For example, "Blur background and Auto alignment" becomes "Blur background"
        // when unchecked. With the original effect selected, the whole title is replaced instead,
        // and the type switches between "alignment" and "original".
        chkAutoAlign.setOnCheckedChangeListener { _, isChecked ->
            mModelRequestPack.materials.isAlignmentEnable = chkAutoAlign.isChecked
            tvSavingTitle.text = tvSavingTitle.text.toString().replace(" and Auto alignment", "")
            if (isChecked) tvSavingTitle.text =
                tvSavingTitle.text.toString() + " and Auto alignment"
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

        rbOriginal.setOnCheckedChangeListener(rbSelectedListener)
        rbVTAutoAlign.setOnCheckedChangeListener(rbSelectedListener)
        rbBlurBgAutoAlign.setOnCheckedChangeListener(rbSelectedListener)
        rbWhiteBgAutoAlign.setOnCheckedChangeListener(rbSelectedListener)

        // Set before the saved effect is restored, so the first effect title is built with
        // alignment on.
        chkAutoAlign.isChecked = true

        // Restores the saved choice. An unknown or missing value falls back to the virtual
        // turntable effect. Checking it fires rbSelectedListener, which builds the request pack
        // for that effect.
        val selectEffectRB = when (mPref.selectedEffectRB) {
            "effect_white_bg_auto_align" -> rbWhiteBgAutoAlign
            "effect_blur_bg_auto_align" -> rbBlurBgAutoAlign
            "effect_original" -> rbOriginal
            else -> rbVTAutoAlign
        }
        selectEffectRB.isChecked = true
    }

    /**
     * Checks run in a fixed order, and the first one that fails returns without saving. The order
     * is: subscription checks for each requested feature, then the request's own validity, then
     * that some effect is requested, and last the aspect-ratio match, which applies only to the
     * virtual turntable effect.
     */
    private fun validateForSave() {
        if (mModelRequestPack.hasAutoAlign() && !mSubsWrn.isValidToAlignmentAdjustment(true)) {
            return
        }

        if (mModelRequestPack.isVTT() && !mSubsWrn.isValidVirtualTurntable(true)) {
            return
        }

        if (mModelRequestPack.isImg() && !mSubsWrn.isValidToBackgroundImage(true)) {
            return
        }

        if (mModelRequestPack.isBlur() && !mSubsWrn.isValidToBackgroundBlur(true)) {
            return
        }

        if (mModelRequestPack.isWhite() && !mSubsWrn.isValidToBackgroundWhite(true)) {
            return
        }

        if (!mModelRequestPack.isValid()) {
            DialogHelper.showAlertDialog(
                this,
                "Error",
                "Please choose an image for your model background!",
                "Ok"
            )
            return
        }

        if (!mModelRequestPack.hasRequest()) {
            DialogHelper.showAlertDialog(this, "Error", "Please choose an effect for your model!", "Ok")
            return
        }

        // The virtual turntable background uses the user's default fixed aspect ratio. A model
        // captured at a different ratio gets a three-way dialog.
        if (rbVTAutoAlign.isChecked &&
            !isAspectRatioSame(
                mModelPack.fixedAspectRatio,
                mPref.getGeneralUserSettings().defaultFixedAspectRatio
            )
        ) {
            val aspectRatioText1 = getAspectRatioText(mPref.getGeneralUserSettings().defaultFixedAspectRatio)
            val aspectRatioText2 = getAspectRatioText(mModelPack.fixedAspectRatio)

            DialogHelper.showAlertDialog(
                this, null,
                "Your current setting for the background is $aspectRatioText1, however the original capture for this model was $aspectRatioText2.\n" +
                        "If you proceed, you will have a partially cropped 360 photo background.\n" +
                        "To avoid this, you can change the setting and background to a $aspectRatioText2.",
                "Proceed", "Cancel", "Change Setting",
                { dialog, which -> save() },
                { dialog, which -> },
                { dialog, which ->
                    finish()
                    // Change Setting closes this screen and opens the automotive settings.
                    AutomotiveSettingsActivity.start(this, 0)
                }
            )
        } else {
            save()
        }
    }

    private fun save() {
        // The request is marked as a regeneration when the model has been edited before. For
        // example, editVersion 0 gives false and 1 gives true.
        mModelRequestPack.materials.isRegenerate = mModelPack.editVersion > 0

        val dlg = DialogHelper.showWaitingDialog(
            this,
            "Save requests",
            "Please wait..."
        )

        // The write is started and not awaited. The waiting dialog is dismissed and the screen
        // closed after a fixed 2000 ms, not on a completion callback.
        DbInteractor.getInstance()
            .saveBackgroundRequests(mModelPack.id, mModelRequestPack, false)

        Handler(Looper.getMainLooper()).postDelayed({
            dlg.dismiss()
            finish()
        }, 2000)
    }

    private fun loadVirtualTurntableBackground() {
        val turnTableBackgroundPath = mVerticalSettings.vtBackgroundFullPath
        // Returns early only for a blank path. A null path makes the comparison false, so loading
        // continues.
        if (turnTableBackgroundPath?.isBlank() == true) return
        try {
            loadingBg.visibility = View.VISIBLE
            val imgOverlay = ImageOverlay(
                this,
                mVerticalSettings, mPref.getGeneralUserSettings().defaultFixedAspectRatio
            )
            imgOverlay.getVirtualTurntableBackground(object : ImageOverlay.IBitmapRequest {
                override fun onBitmapReady(bitmap: Bitmap) {
                    // Skips touching the views once the activity is finishing, since the bitmap
                    // can arrive after the user has left.
                    if (!isFinishing) {
                        ivVirtualTurntableBackground.setImageBitmap(bitmap)
                        loadingBg.visibility = View.GONE
                    }
                }
            }, hasVTT())
        } catch (e: Exception) {
            // Load failures are only logged, and the effect selection stays as it was.
            Log.e("VirtualTurntableBG", "${e.message}:::")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results are handled. Anything else, including a cancelled child screen,
        // leaves the request unchanged.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_CHANGE_VT_BACKGROUND -> {
                // Reinitialises the request from the already loaded mVerticalSettings. Nothing
                // here fetches the settings again before reloading the background.
                mModelRequestPack.initFromUserSettings(mVerticalSettings, hasVTT())
                loadVirtualTurntableBackground()
            }
        }
    }

    companion object {
        const val REQUEST_CHANGE_VT_BACKGROUND = 101
        /**
         * Serialises the model to JSON under "model_pack", the key that onCreate parses.
         */
        fun start(context: Context, modelPack: ModelPack) {
            with(Intent(context, RequestAutomotiveBgEffectActivity::class.java)) {
                putExtra("model_pack", JsonUtil.toJson(modelPack))
                context.startActivity(this)
            }

        }
    }
}
