package com.selvefen.glo3d.automotive.settings

import android.content.Intent
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ConnectionActivity
import com.selvefen.glo3d.activity.camera.CameraPreviewActivity
import com.selvefen.glo3d.activity.scan.OnSeekBarChange
import com.selvefen.glo3d.automotive.settings.desc.DefaultDescActivity
import com.selvefen.glo3d.automotive.settings.feature.FeatureSettingActivity
import com.selvefen.glo3d.automotive.settings.galleryitems.HSTemplateSettingActivity
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.LanguagePack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.ColorPickerDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.photography.cam.aspectRatioTitleMap
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.SeekbarWithIntervals
import com.selvefen.glo3d.view.hotspot.HotspotCustomIconDialog
import java.util.Locale

class AutomotiveSettingsActivity : ConnectionActivity() {

    companion object {
        val REQUEST_CODE_360CAMERA_TYPE: Int
        fun start(context: AppCompatActivity, requestCode: Int) {
            // Spin-capture members get this full settings screen and everyone else gets the basic
            // one. Both are started with the same request code, so the caller handles a single
            // result either way.
            context.startActivityForResult(if (PrefManager(context)
                            .membership.spinCapture) Intent(context, AutomotiveSettingsActivity::class.java)
                                        else Intent(context, AutomotiveBasicSettingsActivity::class.java), requestCode)
        }
    }

    internal lateinit var mPMgr: PrefManager
    internal val mDBRef = DbInteractor.getInstance()
    private var mLanguages = ArrayList<LanguagePack>()
    /**
     * The sub-settings screens receive this id as it stands, including when it is still empty.
     */
    internal var mVerticalTypeId = ""
    /**
     * These packs collect the edits made on this screen. General settings hold language, aspect
     * ratio and upload size; vertical settings hold the rest.
     */
    private lateinit var mNewGeneralSetting: UserSettingPack
    internal lateinit var mNewVerticalSetting: UserSettingPack

    private lateinit var scroll_view: ScrollView
    private lateinit var cv_background: CardView
    private lateinit var cv_interior_hotspot_view: CardView
    private lateinit var btn_upload_size: LinearLayout
    private lateinit var tv_upload_size: TextView
    private lateinit var btn_language: LinearLayout
    private lateinit var tv_default_language: TextView
    private lateinit var rb_usa: RadioButton
    private lateinit var rb_uk: RadioButton
    private lateinit var iv_us: ImageView
    private lateinit var iv_uk: ImageView
    private lateinit var rb_capture_type_select: RadioButton
    private lateinit var rb_turntable: RadioButton
    private lateinit var rb_walkaround: RadioButton
    private lateinit var iv_capture_type_select: ImageView
    private lateinit var iv_turntable: ImageView
    private lateinit var iv_walkaround: ImageView
    private lateinit var btn_default_fixed_aspect_ratio: LinearLayout
    private lateinit var btn_360exterior_camera_type: LinearLayout
    private lateinit var tv_upload_size_hint: TextView
    private lateinit var btn_default_privacy_status: LinearLayout
    private lateinit var tv_default_privacy_status: TextView
    private lateinit var rb_theme_text_white: RadioButton
    private lateinit var rb_theme_text_black: RadioButton
    private lateinit var btn_theme_color: LinearLayout
    private lateinit var btn_hotspot_default_icon: LinearLayout
    private lateinit var btn_hotspot_default_color: LinearLayout
    private lateinit var btn_banner_images: LinearLayout
    private lateinit var switch_blur_plate_enable: Switch
    private lateinit var btn_virtual_turntable: LinearLayout
    private lateinit var iv_in_panoramic_info: ImageView
    private lateinit var rb_in_2d: RadioButton
    private lateinit var rb_in_panoramic: RadioButton
    private lateinit var iv_in_2d: ImageView
    private lateinit var iv_in_panoramic: ImageView
    private lateinit var switch_in_capture_enable: Switch
    private lateinit var switch_exterior_photos_enable: Switch
    private lateinit var switch_interior_photos_enable: Switch
    private lateinit var switch_panorama_photos_enable: Switch
    private lateinit var switch_promotional_enable: Switch
    private lateinit var btn_exterior_photos: LinearLayout
    private lateinit var btn_panorama_photos: LinearLayout
    private lateinit var btn_interior_photos: LinearLayout
    private lateinit var btn_promotional_photos: LinearLayout
    private lateinit var switch_color_correction_enable: Switch
    private lateinit var switch_hdr_enable: Switch
    private lateinit var sbi_ex_default_glo: SeekbarWithIntervals
    private lateinit var sbi_hotspot_default_glo: SeekbarWithIntervals
    private lateinit var rb_condition_360spin: RadioButton
    private lateinit var rb_condition_2d: RadioButton
    private lateinit var rb_condition_no_mapping: RadioButton
    private lateinit var iv_condition_360spin: ImageView
    private lateinit var iv_condition_2d: ImageView
    private lateinit var iv_condition_no_mapping: ImageView
    private lateinit var btn_condition_default_icon: LinearLayout
    private lateinit var btn_condition_default_color: LinearLayout
    private lateinit var switch_ex_condition_report_enable: Switch
    private lateinit var switch_in_condition_report_enable: Switch
    private lateinit var switch_feature_report_enable: Switch
    private lateinit var btn_default_desc: LinearLayout
    private lateinit var switch_car_specs_enable: Switch
    private lateinit var btn_feature_rep: LinearLayout
    private lateinit var btn_car_specs: LinearLayout
    private lateinit var switch_vin_correction_enable: Switch
    private lateinit var switch_advance_vin_decipher: Switch
    private lateinit var switch_scan_documents: Switch
    private lateinit var switch_two_step_auth_enable: Switch

    /**
     * This only wires up listeners. Each one writes the user's choice into the pending settings
     * packs or the profile, or opens a sub-screen or dialog.
     */
    private fun initEvents() {
        // Language
        btn_language.setOnClickListener{
            val languagesStr = ArrayList<String>()
            for (l in mLanguages) {
                languagesStr.add(l.title)
            }
            val langList = ListDialog(this, languagesStr)
            // The lookup matches by title. If nothing matches it falls back to the first language,
            // and that fallback needs mLanguages to be non-empty.
            langList.setListener { baseAdapter, view, i, language ->      // onItemClick
                val defltLanguage = mLanguages.find { it.title == language }
                        ?: mLanguages.first()
                tv_default_language.text = defltLanguage.title.toString()
                // The whole LanguagePack is stored, not just the title shown in the label.
                mNewGeneralSetting.captureLanguage = defltLanguage
            }
            langList.show("Select Language")
        }

        // US / UK
        val rbUsUk = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // These buttons do not rely on a RadioGroup. Each checked button unchecks its
                // siblings by hand, and those unchecks come back here with isChecked false and are
                // ignored.
                when (compoundButton.id) {
                    R.id.rb_usa -> {
                        mNewVerticalSetting.isRightHandDrive = false
                        rb_uk.isChecked = false
                    }
                    R.id.rb_uk -> {
                        mNewVerticalSetting.isRightHandDrive = true
                        rb_usa.isChecked = false
                    }
                }
            }
        }
        rb_uk.setOnCheckedChangeListener(rbUsUk)
        rb_usa.setOnCheckedChangeListener(rbUsUk)

        // Tapping an icon checks its radio button, so the choice goes through the same listener as
        // tapping the button itself.
        iv_us.setOnClickListener { rb_usa.isChecked = true }
        iv_uk.setOnClickListener { rb_uk.isChecked = true }

        // Capture Type Selector / Turntable / Walk Around
        val rbCaptureType = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // Three buttons are kept mutually exclusive by hand. Checking one clears the other
                // two, and captureType always matches the last one checked.
                when (compoundButton.id) {
                    R.id.rb_capture_type_select -> {
                        mNewVerticalSetting.captureType = UserSettingPack.CAPTURE_TYPE_ASKEVERYTIME
                        rb_turntable.isChecked = false
                        rb_walkaround.isChecked = false
                    }
                    R.id.rb_turntable -> {
                        mNewVerticalSetting.captureType = UserSettingPack.CAPTURE_TYPE_TURNTABLE
                        rb_capture_type_select.isChecked = false
                        rb_walkaround.isChecked = false
                    }
                    R.id.rb_walkaround -> {
                        mNewVerticalSetting.captureType = UserSettingPack.CAPTURE_TYPE_WALKAROUND
                        rb_capture_type_select.isChecked = false
                        rb_turntable.isChecked = false
                    }
                }
            }
        }
        rb_capture_type_select.setOnCheckedChangeListener(rbCaptureType)
        rb_turntable.setOnCheckedChangeListener(rbCaptureType)
        rb_walkaround.setOnCheckedChangeListener(rbCaptureType)

        iv_capture_type_select.setOnClickListener { rb_capture_type_select.isChecked = true }
        iv_turntable.setOnClickListener { rb_turntable.isChecked = true }
        iv_walkaround.setOnClickListener { rb_walkaround.isChecked = true }

        // Default Capture - Model Aspect Ratio
        btn_default_fixed_aspect_ratio.setOnClickListener {
            val aspectRatio = ArrayList<String>()
            aspectRatio.add("4:3")
            aspectRatio.add("3:2")
            aspectRatio.add("16:9")
            val modelSizeDialog = ListDialog(this, aspectRatio)
            modelSizeDialog.setListener { baseAdapter, view, i, s ->
                val aspectRatioValue = aspectRatioTitleMap[s]!!.toDouble()
                if (aspectRatioValue != mNewGeneralSetting.defaultFixedAspectRatio) {
                    onAspectRatioChanged(aspectRatioValue, s!!)
                }
            }
            modelSizeDialog.show("Model Aspect Ratio")
        }

        // 360 Exterior Camera Type
        btn_360exterior_camera_type.setOnClickListener {
            // The chosen camera type comes back as a result under REQUEST_CODE_360CAMERA_TYPE.
            CameraPreviewActivity.startByType(this, mNewVerticalSetting.ex360CameraType, REQUEST_CODE_360CAMERA_TYPE)
        }

        // Upload Size hint
        tv_upload_size_hint.setOnClickListener {
            val hintMessage = "The Lower resolution, " + "The Higher loading speed"
            DialogHelper.showAlertDialog(this, "Upload Size", hintMessage, "Got IT")
        }

        // Upload Size
        btn_upload_size.setOnClickListener {
            val uploadSize = ListDialog(this, "Full-HD", "2K", "4K")
            uploadSize.setListener { baseAdapter, view, i, s ->      // onItemClick
                mNewGeneralSetting.modelSize = s!!
                tv_upload_size.text = mNewGeneralSetting.modelSize
            }
            uploadSize.show("Spin Resolution")
        }

        // Default Privacy Status
        btn_default_privacy_status.setOnClickListener {
            val uploadSize = ListDialog(this, "Private", "Public")
            uploadSize.setListener { baseAdapter, view, i, s ->      // onItemClick
                mNewVerticalSetting.capturePermissionState = s!!.toLowerCase(Locale.getDefault())
                tv_default_privacy_status.text = mNewVerticalSetting.capturePermissionState
            }
            uploadSize.show("Default Privacy Status")
        }

        // Color Theme
        val rbThemeColor = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (!isChecked) {
                return@OnCheckedChangeListener
            }
            // Unlike the other options, the theme text colour is saved to the stored profile and
            // pushed to the database straight away. The other listeners here only write into
            // mNewGeneralSetting or mNewVerticalSetting.
            val user = mPMgr.userProfile
            user.isThemeTextWhite = compoundButton.id == R.id.rb_theme_text_white
            mPMgr.userProfile = user

            // The value is read back from the stored profile, so the database receives what was
            // actually saved.
            mDBRef.updateThemeTextColor(mPMgr.userProfile.isThemeTextWhite)
            onThemeChanged()
        }
        rb_theme_text_white.setOnCheckedChangeListener(rbThemeColor)
        rb_theme_text_black.setOnCheckedChangeListener(rbThemeColor)

        // Theme Background color
        btn_theme_color.setOnClickListener {
            // The HotspotPack only carries the current colour into ColorPickerDialog. The picked
            // colour is handled by ThemeColorPickerListener.
            val packTmp = HotspotPack()
            packTmp.setColor(mPMgr.userProfile.themeBgColor)

            val dialog = ColorPickerDialog(this, packTmp)
            dialog.setListener(ThemeColorPickerListener(this))
            dialog.show()
        }

        // Default Interior Hotspot
        btn_hotspot_default_icon.setOnClickListener {
            val pack = HotspotPack()
            pack.setIcon(mNewVerticalSetting.defaultHotspotIcon)

            // The icon is passed after going through HotspotPack.setIcon, not straight from the
            // settings. The condition icon picker below passes its value directly.
            HotspotCustomIconDialog(this, pack.icon, HotspotIconListener(this)).show()
        }
        btn_hotspot_default_color.setOnClickListener {
            val packTmp = HotspotPack()
            packTmp.setColor(mNewVerticalSetting.defaultHotspotColor)

            val dialog = ColorPickerDialog(this, packTmp)
            dialog.setListener(HotspotColorPickerListener(this))
            dialog.show()
        }

        // Hide items - general
        btn_banner_images.setOnClickListener { useWebApp() }
        switch_blur_plate_enable.setOnCheckedChangeListener { compoundButton, isChecked -> if(mNewVerticalSetting.isAutoBlurPlate) {} }
        // Virtual Turntable
        btn_virtual_turntable.setOnClickListener{
        useWebApp()
        }

        // Turntable View
        iv_in_panoramic_info.setOnClickListener { DialogHelper.showInteriorPanoramicCapture(this) }
        // Choosing 2D turns panorama photos off, and choosing panoramic turns them on and shows
        // the panoramic capture info dialog.
        val rbInTurntableView = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                when (compoundButton.id) {
                    R.id.rb_in_2d -> { mNewVerticalSetting.interiorCaptureType = "2d"
                        // Re-checking the button that fired this callback is a no-op, because the
                        // listener only fires on a state change.
                        rb_in_2d.isChecked = true
                        rb_in_panoramic.isChecked = false
                        // Turning the switch off goes through its listener's else branch, so
                        // choosing 2D also stores isPanoramaPhotosDisable = true.
                        switch_panorama_photos_enable.isChecked = false
                    }
                    R.id.rb_in_panoramic -> { mNewVerticalSetting.interiorCaptureType = "panoramic"
                        rb_in_panoramic.isChecked = true
                        // rb_in_2d is unchecked before the panorama switch is turned on. Otherwise
                        // the switch listener would still see 2D selected and open the "change
                        // your interior hotspot view" dialog in response to this very choice.
                        rb_in_2d.isChecked = false
                        switch_panorama_photos_enable.isChecked = true
                        DialogHelper.showInteriorPanoramicCapture(this)
                    }
                }
            }
        }
        rb_in_2d.setOnCheckedChangeListener(rbInTurntableView)
        rb_in_panoramic.setOnCheckedChangeListener(rbInTurntableView)

        iv_in_2d.setOnClickListener { rb_in_2d.isChecked = true }
        iv_in_panoramic.setOnClickListener { rb_in_panoramic.isChecked = true }

        // Interior - General
        switch_in_capture_enable.setOnCheckedChangeListener { compoundButton, isChecked ->
            mNewVerticalSetting.isInteriorCaptureDisabled = !isChecked
            // Turning interior capture off only disables the view-type controls. The current
            // choice stays stored in interiorCaptureType.
            rb_in_2d.isEnabled = isChecked
            rb_in_panoramic.isEnabled = isChecked
            iv_in_2d.isEnabled = isChecked
            iv_in_panoramic.isEnabled = isChecked
        }

        // Gallery Items - Capture Gallery Items
        switch_exterior_photos_enable.setOnCheckedChangeListener { compoundButton, isChecked ->
            mNewVerticalSetting.isExPhotosDisable = !isChecked
        }
        switch_interior_photos_enable.setOnCheckedChangeListener { compoundButton, isChecked ->
            mNewVerticalSetting.isInPhotosDisable = !isChecked
        }

        switch_panorama_photos_enable.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked && rb_in_2d.isChecked) {
                val dialogMessage = "To capture interior panoramic photos, you need to change your \"interior hotspot view\" to 3D(panoramic)"
                DialogHelper.showAlertDialog(this, "", dialogMessage, "Go to setting", "Cancel") { dialogInterface, _ ->
                    DialogHelper.dismissDialog(dialogInterface)

                    // The scroll is posted to the view's queue so it runs after the dialog has
                    // been dismissed.
                    scroll_view.post {
                        // The scroll stops at the bottom of cv_background, and the interior
                        // hotspot view card is then flashed from drawColor6 back to white over
                        // 3500 ms.
                        scroll_view.scrollTo(0, cv_background.bottom);
                    }
                    val color = ContextCompat.getColor(this, R.color.drawColor6)
                    val colorWhite = ContextCompat.getColor(this, R.color.white)
                    cv_interior_hotspot_view.setCardBackgroundColor(color)
                    AnimationUtils.transitionColor(cv_interior_hotspot_view, color, colorWhite, 3500)
                }.setOnDismissListener { switch_panorama_photos_enable.isChecked = false }
            } else mNewVerticalSetting.isPanoramaPhotosDisable = !isChecked
        }
        switch_promotional_enable.setOnCheckedChangeListener { compoundButton, isChecked ->
            mNewVerticalSetting.isPromotionalImagesDisable = !isChecked
        }

        // Gallery Items - Capture Gallery Items - Go to settings
        btn_exterior_photos.setOnClickListener { HSTemplateSettingActivity.start(this, HSTemplateSettingActivity.EXTERIORS, mVerticalTypeId)}
        btn_panorama_photos.setOnClickListener { HSTemplateSettingActivity.start(this, HSTemplateSettingActivity.PANORAMAS, mVerticalTypeId)}
        btn_interior_photos.setOnClickListener { HSTemplateSettingActivity.start(this, HSTemplateSettingActivity.INTERIORS, mVerticalTypeId)}
        btn_promotional_photos.setOnClickListener { useWebApp() }

        // Automation - Color Correction
        switch_color_correction_enable.setOnCheckedChangeListener { buttonView, isChecked ->
            mNewVerticalSetting.isColorCorrectionDisabled = !isChecked
        }

        // Automation - HDR
        switch_hdr_enable.setOnCheckedChangeListener { buttonView, isChecked ->
            mNewVerticalSetting.isHdrDisable = !isChecked
        }

        // Default Glossiness - exterior
        sbi_ex_default_glo.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Every progress change is stored, including ones not made by the user. The value
                // is kept exactly as the seek bar reports it.
                mNewVerticalSetting.exteriorGloFilterValue = progress
            }
        })

        // Default Glossiness - hotspot
        sbi_hotspot_default_glo.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                mNewVerticalSetting.hotspotGloFilterValue = progress
            }
        })

        // Condition Report - type
        val rbExCondViewType = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                when (compoundButton.id) {
                    // The 360-spin option is stored as "3d", 2D as "2d" and no-mapping as
                    // "gallery".
                    R.id.rb_condition_360spin -> { mNewVerticalSetting.setExConditionType("3d")
                        rb_condition_360spin.isChecked = true
                        rb_condition_2d.isChecked = false
                        rb_condition_no_mapping.isChecked = false
                    }
                    R.id.rb_condition_2d -> { mNewVerticalSetting.setExConditionType("2d")
                        rb_condition_360spin.isChecked = false
                        rb_condition_2d.isChecked = true
                        rb_condition_no_mapping.isChecked = false
                    }
                    R.id.rb_condition_no_mapping -> { mNewVerticalSetting.setExConditionType("gallery")
                        rb_condition_360spin.isChecked = false
                        rb_condition_2d.isChecked = false
                        rb_condition_no_mapping.isChecked = true
                    }
                }
            }
        }
        rb_condition_360spin.setOnCheckedChangeListener(rbExCondViewType)
        rb_condition_2d.setOnCheckedChangeListener(rbExCondViewType)
        rb_condition_no_mapping.setOnCheckedChangeListener(rbExCondViewType)

        iv_condition_360spin.setOnClickListener { rb_condition_360spin.isChecked = true }
        iv_condition_2d.setOnClickListener { rb_condition_2d.isChecked = true }
        iv_condition_no_mapping.setOnClickListener { rb_condition_no_mapping.isChecked = true }


        // Condition Report - icon
        btn_condition_default_icon.setOnClickListener {
            // The stored condition icon is handed to the dialog as it is, and the picked icon is
            // handled by ConditionIconListener.
            HotspotCustomIconDialog(this, mNewVerticalSetting.defaultConditionIcon, ConditionIconListener(this)).show()
        }
        // Condition Report - color
        btn_condition_default_color.setOnClickListener {
            val packTmp = HotspotPack()
            packTmp.setColor(mNewVerticalSetting.defaultConditionColor)

            val dialog = ColorPickerDialog(this, packTmp)
            dialog.setListener(ConditionColorPickerListener(this))
            dialog.show()

        }

        // Condition Report - enable
        switch_ex_condition_report_enable.setOnCheckedChangeListener { buttonView, isChecked ->
            mNewVerticalSetting.isExConditionDisable = !isChecked
            // Disabling the exterior condition report only greys out the type controls. The chosen
            // type stays stored.
            rb_condition_360spin.isEnabled = isChecked
            rb_condition_2d.isEnabled = isChecked
            rb_condition_no_mapping.isEnabled = isChecked
            iv_condition_360spin.isEnabled = isChecked
            iv_condition_2d.isEnabled = isChecked
            iv_condition_no_mapping.isEnabled = isChecked
        }
        switch_in_condition_report_enable.setOnCheckedChangeListener { buttonView, isChecked ->
            mNewVerticalSetting.isInConditionDisable = !isChecked
        }

        // Vehicle Features Report - enable
        switch_feature_report_enable.setOnCheckedChangeListener { buttonView, isChecked ->
            mNewVerticalSetting.isFeatureDisable = !isChecked
        }

        // Car Specs - Reports
        btn_car_specs.setOnClickListener { useWebApp() }
        // Default Description / Tags
        btn_default_desc.setOnClickListener { DefaultDescActivity.start(this, mVerticalTypeId) }
        // Vehicle Features Report
        btn_feature_rep.setOnClickListener{ FeatureSettingActivity.start(this, mVerticalTypeId) }

        // Car Specs
        // Car Specs - enable
        switch_car_specs_enable.setOnCheckedChangeListener { buttonView, isChecked ->
            mNewVerticalSetting.isCarSpecsDisable = !isChecked
        }
        // VIN - enable
        switch_vin_correction_enable.setOnCheckedChangeListener { buttonView, isChecked ->
            mNewVerticalSetting.isVinCorrectionDisabled = !isChecked
        }
        // VIN - Advance VIN decipher
        switch_advance_vin_decipher.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && !SubscriptionWarningHlp(this).isValidVINDecipher(showAlert = false, upgrade = true)) {
                switch_advance_vin_decipher.isChecked = false
                return@setOnCheckedChangeListener
            }
            mNewVerticalSetting.isAdvanceVinDecipherEnabled = isChecked
        }
        // Document - Scan Documents
        switch_scan_documents.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && !SubscriptionWarningHlp(this).isValidScanDocuments(showAlert = false, upgrade = true)) {
                switch_scan_documents.isChecked = false
                return@setOnCheckedChangeListener
            }
            mNewVerticalSetting.isRenleDorEnabled = isChecked
        }

        // Security
        // 2AF
        switch_two_step_auth_enable.setOnCheckedChangeListener{ buttonView, enable -> check2AF(enable) }
    }
}
