package com.selvefen.glo3d.automotive.settings

import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ConnectionActivity
import com.selvefen.glo3d.datapack.LanguagePack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.photography.cam.getAspectRatioText
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.SeekbarWithIntervals

class AutomotiveSettingsActivity : ConnectionActivity() {

    // UI circle preview
    private lateinit var cv_background: CardView
    internal lateinit var cv_default_damage_color: CardView
    internal lateinit var cv_hotspot_default_color: CardView
    internal lateinit var cv_theme_color: CardView

    // radio
    private lateinit var rb_uk: RadioButton
    private lateinit var rb_usa: RadioButton
    private lateinit var rb_walkaround: RadioButton
    private lateinit var rb_turntable: RadioButton
    private lateinit var rb_capture_type_select: RadioButton
    private lateinit var rb_theme_text_white: RadioButton
    private lateinit var rb_theme_text_black: RadioButton

    // text
    private lateinit var tv_default_language: TextView
    private lateinit var tv_default_fixed_aspect_ratio: TextView
    private lateinit var tv_upload_size: TextView
    private lateinit var tv_default_privacy_status: TextView
    internal lateinit var tv_hotspot_default_icon: TextView
    internal lateinit var tv_default_damage_icon: TextView

    // switch
    private lateinit var switch_blur_plate_enable: Switch
    private lateinit var switch_exterior_photos_enable: Switch
    private lateinit var switch_interior_photos_enable: Switch
    private lateinit var switch_panorama_photos_enable: Switch
    private lateinit var switch_color_correction_enable: Switch
    private lateinit var switch_promotional_enable: Switch
    private lateinit var switch_ex_condition_report_enable: Switch
    private lateinit var switch_in_capture_enable: Switch
    private lateinit var switch_in_condition_report_enable: Switch
    private lateinit var switch_car_specs_enable: Switch
    private lateinit var switch_feature_report_enable: Switch
    private lateinit var switch_vin_correction_enable: Switch
    private lateinit var switch_advance_vin_decipher: Switch
    private lateinit var switch_scan_documents: Switch
    private lateinit var switch_two_step_auth_enable: Switch

    private lateinit var iv_condition_360spin: ImageView
    private lateinit var iv_condition_2d: ImageView
    private lateinit var iv_condition_no_mapping: ImageView
    private lateinit var iv_in_2d: ImageView
    private lateinit var iv_in_panoramic: ImageView
    private lateinit var rb_in_2d: RadioButton
    private lateinit var rb_in_panoramic: RadioButton
    private lateinit var rb_condition_360spin: RadioButton
    private lateinit var rb_condition_2d: RadioButton
    private lateinit var rb_condition_no_mapping: RadioButton
    private lateinit var sbi_hotspot_default_glo: SeekbarWithIntervals
    private lateinit var sbi_ex_default_glo: SeekbarWithIntervals

    internal lateinit var mPMgr: PrefManager
    private var mLanguages = ArrayList<LanguagePack>()

    private lateinit var mOrgGeneralSetting: UserSettingPack
    internal lateinit var mNewVerticalSetting: UserSettingPack
    internal var mVerticalTypeId: String = ""

    /**
     * Fills every control from the stored settings. It reads lateinit views and settings, so it
     * must run only after both are assigned, or it throws UninitializedPropertyAccessException.
     */
    private fun initUI() {
        // An empty vertical id is treated like "cars", so the car-only rows stay visible until a
        // vertical id is set.
        if(mVerticalTypeId.isNotEmpty() && mVerticalTypeId != "cars") {
            findViewById<View>(R.id.ll_2d_condition).visibility = View.GONE
            findViewById<View>(R.id.btn_vin_auto_correction).visibility = View.GONE
            findViewById<View>(R.id.btn_advance_vin_decipher).visibility = View.GONE
            cv_background.visibility = View.GONE
        }else{
            findViewById<View>(R.id.ll_2d_condition).visibility = View.VISIBLE
            findViewById<View>(R.id.btn_vin_auto_correction).visibility = View.VISIBLE
            findViewById<View>(R.id.btn_advance_vin_decipher).visibility = View.VISIBLE
            cv_background.visibility = View.VISIBLE
        }
        // Falls back to the first language when the saved id is not in the list. It throws
        // NoSuchElementException if mLanguages is empty.
        tv_default_language.text = "${(mLanguages.firstOrNull { it.id == mOrgGeneralSetting.captureLanguage.id } ?: mLanguages.first()).title}"
        // The two drive-side buttons are always set to opposite states, so exactly one is checked.
        rb_uk.isChecked = mNewVerticalSetting.isRightHandDrive
        rb_usa.isChecked = !mNewVerticalSetting.isRightHandDrive
        // A capture type that matches none of the three constants leaves all three buttons
        // unchecked.
        rb_capture_type_select.isChecked = mNewVerticalSetting.captureType == UserSettingPack.CAPTURE_TYPE_ASKEVERYTIME
        rb_turntable.isChecked = mNewVerticalSetting.captureType == UserSettingPack.CAPTURE_TYPE_TURNTABLE
        rb_walkaround.isChecked = mNewVerticalSetting.captureType == UserSettingPack.CAPTURE_TYPE_WALKAROUND

        // The split relies on "Walk-around" being 11 characters. Editing the literal means
        // updating both span indices.
        val textSpans = SpannableString("Walk-around\nVirtual Turntable")
        textSpans.setSpan(RelativeSizeSpan(1f), 0, 11, 0)
        // Everything from the newline to the end is drawn at 70% size.
        textSpans.setSpan(RelativeSizeSpan(.7f), 11, textSpans.length, 0)
        rb_walkaround.text = textSpans
        // Language, aspect ratio, upload size and two-step auth come from mOrgGeneralSetting. The
        // rest come from mNewVerticalSetting.
        tv_default_fixed_aspect_ratio.text = getAspectRatioText(mOrgGeneralSetting.defaultFixedAspectRatio)
        setup360ExteriorCameraTypeUI()
        tv_upload_size.text = mOrgGeneralSetting.modelSize
        tv_default_privacy_status.text = mNewVerticalSetting.capturePermissionState
        // theme
        setColor(mPMgr.userProfile.themeBgColor!!, cv_theme_color)
        rb_theme_text_white.isChecked = mPMgr.userProfile.isThemeTextWhite
        rb_theme_text_black.isChecked = !mPMgr.userProfile.isThemeTextWhite
        // Runs after both theme controls have been filled in.
        onThemeChanged()
        // hotspot
        setIcon(mNewVerticalSetting.defaultHotspotIcon, tv_hotspot_default_icon)
        setColor(mNewVerticalSetting.defaultHotspotColor, cv_hotspot_default_color)
        // exterior capture
        switch_blur_plate_enable.isChecked = mNewVerticalSetting.isAutoBlurPlate
        // interior capture
        switch_in_capture_enable.isChecked = !mNewVerticalSetting.isInteriorCaptureDisabled
        // Matched ignoring case. Any other value leaves both interior buttons unchecked.
        rb_in_2d.isChecked = "2d".equals(mNewVerticalSetting.interiorCaptureType, true)
        rb_in_panoramic.isChecked = "panoramic".equals(mNewVerticalSetting.interiorCaptureType, true)
        // When interior capture is off, the options are greyed out but keep their checked state.
        rb_in_2d.isEnabled = !mNewVerticalSetting.isInteriorCaptureDisabled
        rb_in_panoramic.isEnabled = !mNewVerticalSetting.isInteriorCaptureDisabled
        iv_in_2d.isEnabled = !mNewVerticalSetting.isInteriorCaptureDisabled
        iv_in_panoramic.isEnabled = !mNewVerticalSetting.isInteriorCaptureDisabled
        // other exterior/interior/panorama capture
        switch_exterior_photos_enable.isChecked = !mNewVerticalSetting.isExPhotosDisable
        switch_interior_photos_enable.isChecked= !mNewVerticalSetting.isInPhotosDisable
        switch_panorama_photos_enable.isChecked= !mNewVerticalSetting.isPanoramaPhotosDisable
        switch_promotional_enable.isChecked= !mNewVerticalSetting.isPromotionalImagesDisable
        // color correction disable
        switch_color_correction_enable.isChecked = !mNewVerticalSetting.isColorCorrectionDisabled
        // HDR
        initHDRUI()
        // glo
        sbi_hotspot_default_glo.progress = mNewVerticalSetting.hotspotGloFilterValue
        sbi_ex_default_glo.progress = mNewVerticalSetting.exteriorGloFilterValue
        // ex condition
        rb_condition_360spin.isChecked = mNewVerticalSetting.exConditionType == "3d"
        rb_condition_2d.isChecked = mNewVerticalSetting.exConditionType == "2d"
        rb_condition_no_mapping.isChecked = mNewVerticalSetting.exConditionType == "gallery"
        // condition
        setIcon(mNewVerticalSetting.defaultConditionIcon, tv_default_damage_icon)
        setColor(mNewVerticalSetting.defaultConditionColor, cv_default_damage_color)
        switch_ex_condition_report_enable.isChecked = !mNewVerticalSetting.isExConditionDisable
        switch_in_condition_report_enable.isChecked = !mNewVerticalSetting.isInConditionDisable
        // The exterior condition options are only enabled while the exterior condition report is
        // on.
        rb_condition_360spin.isEnabled = !mNewVerticalSetting.isExConditionDisable
        rb_condition_2d.isEnabled = !mNewVerticalSetting.isExConditionDisable
        rb_condition_no_mapping.isEnabled = !mNewVerticalSetting.isExConditionDisable
        iv_condition_360spin.isEnabled = !mNewVerticalSetting.isExConditionDisable
        iv_condition_2d.isEnabled = !mNewVerticalSetting.isExConditionDisable
        iv_condition_no_mapping.isEnabled = !mNewVerticalSetting.isExConditionDisable
        // Specs
        switch_car_specs_enable.isChecked = !mNewVerticalSetting.isCarSpecsDisable
        switch_feature_report_enable.isChecked = !mNewVerticalSetting.isFeatureDisable
        // VIN automated correction and vin decipher
        switch_vin_correction_enable.isChecked = !mNewVerticalSetting.isVinCorrectionDisabled
        // Stored as "enabled", so this flag is not negated, unlike the VIN correction flag above.
        switch_advance_vin_decipher.isChecked = mNewVerticalSetting.isAdvanceVinDecipherEnabled
        // Scan Documents
        switch_scan_documents.isChecked = mNewVerticalSetting.isRenleDorEnabled
        // TFA
        switch_two_step_auth_enable.isChecked = mOrgGeneralSetting.isSettingsTFAEnabled
    }

}
