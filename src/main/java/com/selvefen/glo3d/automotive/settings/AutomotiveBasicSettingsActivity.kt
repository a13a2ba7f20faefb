/*
 * Lets a user view and edit general and per-vertical capture settings, loaded from the Firebase
 * realtime database in a fixed chain: general settings first, then the chosen vertical's settings,
 * then the active languages, after which the controls are filled and their listeners attached.
 * Each settings object is held twice, as an untouched original and an edited copy, and most
 * controls write only into the edited copies. The back handler compares the JSON forms of the two
 * copies to decide whether to prompt. Saving sends the edited copies through DbInteractor and then
 * makes them the new originals. Several controls only show an upgrade prompt and snap back off,
 * and a few items point the user to the web application.
 */
package com.selvefen.glo3d.automotive.settings

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ConnectionActivity
import com.selvefen.glo3d.activity.scan.OnSeekBarChange
import com.selvefen.glo3d.automotive.settings.desc.DefaultDescActivity
import com.selvefen.glo3d.automotive.settings.feature.FeatureSettingActivity
import com.selvefen.glo3d.automotive.settings.galleryitems.HSTemplateSettingActivity
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.LanguagePack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.ColorPickerDialog
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.photography.cam.getAspectRatioText
import com.selvefen.glo3d.photography.cam.aspectRatioTitleMap
import com.selvefen.glo3d.utils.DrawableHelper
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.SeekbarWithIntervals
import com.selvefen.glo3d.view.hotspot.HotspotCustomIconDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.util.Locale

class AutomotiveBasicSettingsActivity : ConnectionActivity() {

    /**
     * General settings as read from the database. onBackPressed and save compare this with
     * mNewGeneralSetting, and save replaces it with a copy of the edited settings.
     */
    private lateinit var mOrgGeneralSetting: UserSettingPack
    /**
     * Edited copy of the general settings. The language, aspect ratio and two-step controls write
     * into it, and save sends it to updateGeneralSetting.
     */
    private lateinit var mNewGeneralSetting: UserSettingPack

    /**
     * Vertical settings as read by mVerticalSettingsListener. While this is uninitialized,
     * onBackPressed just closes the screen and save does nothing.
     */
    private lateinit var mOrgVerticalSetting: UserSettingPack
    /**
     * Edited copy of the vertical settings. Most switches, radio buttons and seekbars write into
     * it directly as they change.
     */
    internal lateinit var mNewVerticalSetting: UserSettingPack

    /**
     * Used for the save writes and for the theme text color update, which is sent as soon as that
     * option changes.
     */
    internal val mDBRef = DbInteractor.getInstance()

    private lateinit var sbi_hotspot_default_glo: SeekbarWithIntervals
    private lateinit var sbi_ex_default_glo: SeekbarWithIntervals

    /**
     * Created in onCreateConnectionActivity. Its userProfile holds the theme background color and
     * text color, which this screen changes directly rather than through the settings copies.
     */
    internal lateinit var mPMgr: PrefManager

    /**
     * Active languages in LanguageComparator order, appended once the language read returns. The
     * lookups by id and by title fall back to first(), so they need this list to be non-empty.
     */
    private var mLanguages = ArrayList<LanguagePack>()

    /**
     * Taken from the general settings, and stays empty while no vertical has been chosen. initUI
     * treats an empty id the same as "cars".
     */
    internal var mVerticalTypeId = ""

    private lateinit var tv_default_language: TextView
    private lateinit var rb_uk: RadioButton
    private lateinit var rb_usa: RadioButton
    private lateinit var rb_turntable: RadioButton
    private lateinit var rb_walkaround: RadioButton
    private lateinit var tv_default_fixed_aspect_ratio: TextView
    private lateinit var tv_default_privacy_status: TextView

    private lateinit var rb_theme_text_white: RadioButton
    private lateinit var rb_theme_text_black: RadioButton

    private lateinit var btn_default_desc: LinearLayout
    private lateinit var btn_car_specs: LinearLayout
    private lateinit var btn_banner_images: LinearLayout
    private lateinit var btn_virtual_turntable: LinearLayout
    private lateinit var btn_feature_rep: LinearLayout
    private lateinit var btn_condition_default_icon: LinearLayout
    private lateinit var btn_condition_default_color: LinearLayout
    private lateinit var btn_promotional_photos: LinearLayout
    private lateinit var btn_interior_photos: LinearLayout
    private lateinit var btn_exterior_photos: LinearLayout
    private lateinit var btn_language: LinearLayout
    private lateinit var btn_theme_color: LinearLayout
    private lateinit var btn_default_fixed_aspect_ratio: LinearLayout
    private lateinit var btn_default_privacy_status: LinearLayout

    private lateinit var switch_spin_capture: Switch
    private lateinit var switch_blur_plate_enable: Switch
    private lateinit var switch_advance_vin_decipher: Switch
    private lateinit var switch_interior_hotspots_enable: Switch
    private lateinit var switch_exterior_hotspots_enable: Switch
    private lateinit var switch_exterior_photos_enable: Switch
    private lateinit var switch_interior_photos_enable: Switch
    private lateinit var switch_promotional_enable: Switch
    private lateinit var switch_color_correction_enable: Switch
    private lateinit var switch_ex_condition_report_enable: Switch
    private lateinit var switch_car_specs_enable: Switch
    private lateinit var switch_feature_report_enable: Switch
    private lateinit var switch_vin_correction_enable: Switch
    private lateinit var switch_two_step_auth_enable: Switch
    private lateinit var switch_scan_documents: Switch

    private lateinit var rb_condition_360spin: RadioButton
    private lateinit var rb_condition_2d: RadioButton
    private lateinit var rb_condition_no_mapping: RadioButton
    private lateinit var tv_theme_preview: TextView

    private lateinit var iv_condition_360spin: ImageView
    private lateinit var iv_condition_2d: ImageView
    private lateinit var iv_condition_no_mapping: ImageView
    private lateinit var iv_us: ImageView
    private lateinit var iv_uk: ImageView
    private lateinit var iv_turntable: ImageView
    private lateinit var iv_walkaround: ImageView

    internal lateinit var tv_default_damage_icon: TextView
    internal lateinit var cv_default_damage_color: CardView
    internal lateinit var cv_theme_color: CardView

    private lateinit var cv_background: CardView

    companion object {
        /**
         * Starts this screen with startActivityForResult, so the caller receives a result under
         * its own request code.
         */
        fun start(context: AppCompatActivity, requestCode: Int) {
            val dIntent = Intent(context, AutomotiveBasicSettingsActivity::class.java)
            context.startActivityForResult(dIntent, requestCode)
        }
    }

    /**
     * Binds the views and prepares the seekbars before any data arrives, then starts the load
     * chain with a single read of the general settings. initUI and initEvents run only at the end
     * of that chain, so the controls stay inert until every read has succeeded.
     */
    override fun onCreateConnectionActivity(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_automotive_basic_settings)
        mPMgr = PrefManager(this)
        setupToolbar()
        setupUI()
        initSeekbars()
        DbRef.getInstance().generalUserSettingRef.addListenerForSingleValueEvent(mGeneralSettingsListener)
    }

    /**
     * Runs once, after loading finishes. If the stored general settings require two-step
     * verification, it shows the verification dialog in mode 3 and closes the screen on a negative
     * action; any other action keeps the screen open. If verification is off, it returns at once.
     */
    private fun check2FA() {
        if (!mOrgGeneralSetting.isSettingsTFAEnabled) {
            return
        }
        DialogHelper.show2AF(this, 3) { dialog, which ->
            when (which) {
                DialogAction.NEGATIVE -> {
                    this.finish()
                }
                else -> {}
            }
        }

    }

    private fun setupToolbar() {
        // The !! makes a missing action bar throw here. The home button this enables is handled in
        // onOptionsItemSelected.
        val fAB = this.supportActionBar!!
        fAB.setHomeButtonEnabled(true)
        fAB.setDisplayHomeAsUpEnabled(true)
        fAB.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        // The general settings listener replaces this title with "<Vertical> Settings" once the
        // settings name a vertical.
        title = "General Settings"
    }

    /**
     * Informational dialog shared by the banner images, virtual turntable, promotional photos and
     * car specs buttons; none of them changes any setting here.
     */
    private fun useWebApp() {
        DialogHelper.showAlertDialog(this, null, "Please use the web application to change this setting.", "Got It!")
    }

    /**
     * Must run before initSeekbars, initUI and initEvents, because they all read these lateinit
     * view fields.
     */
    private fun setupUI() {
        sbi_hotspot_default_glo = this.findViewById(R.id.sbi_hotspot_default_glo)
        sbi_ex_default_glo = this.findViewById(R.id.sbi_ex_default_glo)
        tv_default_language = this.findViewById(R.id.tv_default_language)
        rb_uk = this.findViewById(R.id.rb_uk)
        rb_usa = this.findViewById(R.id.rb_usa)
        rb_turntable = this.findViewById(R.id.rb_turntable)
        rb_walkaround = this.findViewById(R.id.rb_walkaround)
        tv_default_fixed_aspect_ratio = this.findViewById(R.id.tv_default_fixed_aspect_ratio)
        tv_default_privacy_status = this.findViewById(R.id.tv_default_privacy_status)
        rb_theme_text_white = this.findViewById(R.id.rb_theme_text_white)
        rb_theme_text_black = this.findViewById(R.id.rb_theme_text_black)
        cv_theme_color = this.findViewById(R.id.cv_theme_color)
        switch_blur_plate_enable = this.findViewById(R.id.switch_blur_plate_enable)
        switch_two_step_auth_enable = this.findViewById(R.id.switch_two_step_auth_enable)
        switch_scan_documents = this.findViewById(R.id.switch_scan_documents)
        switch_car_specs_enable = this.findViewById(R.id.switch_car_specs_enable)
        switch_feature_report_enable = this.findViewById(R.id.switch_feature_report_enable)
        switch_vin_correction_enable = this.findViewById(R.id.switch_vin_correction_enable)
        rb_condition_360spin = this.findViewById(R.id.rb_condition_360spin)
        rb_condition_2d = this.findViewById(R.id.rb_condition_2d)
        rb_condition_no_mapping = this.findViewById(R.id.rb_condition_no_mapping)
        iv_condition_360spin = this.findViewById(R.id.iv_condition_360spin)
        iv_condition_2d = this.findViewById(R.id.iv_condition_2d)
        iv_condition_no_mapping = this.findViewById(R.id.iv_condition_no_mapping)
        switch_ex_condition_report_enable = this.findViewById(R.id.switch_ex_condition_report_enable)
        rb_condition_360spin = this.findViewById(R.id.rb_condition_360spin)
        rb_condition_2d = this.findViewById(R.id.rb_condition_2d)
        rb_condition_no_mapping = this.findViewById(R.id.rb_condition_no_mapping)
        iv_condition_360spin = this.findViewById(R.id.iv_condition_360spin)
        iv_condition_2d = this.findViewById(R.id.iv_condition_2d)
        iv_condition_no_mapping = this.findViewById(R.id.iv_condition_no_mapping)
        switch_ex_condition_report_enable = this.findViewById(R.id.switch_ex_condition_report_enable)
        switch_exterior_photos_enable = this.findViewById(R.id.switch_exterior_photos_enable)
        switch_interior_photos_enable = this.findViewById(R.id.switch_interior_photos_enable)
        switch_color_correction_enable = this.findViewById(R.id.switch_color_correction_enable)
        tv_default_damage_icon = this.findViewById(R.id.tv_default_damage_icon)
        cv_default_damage_color = this.findViewById(R.id.cv_default_damage_color)
        switch_promotional_enable = this.findViewById(R.id.switch_promotional_enable)
        switch_advance_vin_decipher = this.findViewById(R.id.switch_advance_vin_decipher)

        btn_language = this.findViewById(R.id.btn_language)

        iv_us = this.findViewById(R.id.iv_us)
        iv_uk = this.findViewById(R.id.iv_uk)
        iv_turntable = this.findViewById(R.id.iv_turntable)
        iv_walkaround = this.findViewById(R.id.iv_walkaround)
        btn_default_fixed_aspect_ratio = this.findViewById(R.id.btn_default_fixed_aspect_ratio)
        btn_default_privacy_status = this.findViewById(R.id.btn_default_privacy_status)
        btn_theme_color = this.findViewById(R.id.btn_theme_color)
        btn_banner_images = this.findViewById(R.id.btn_banner_images)
        btn_virtual_turntable = this.findViewById(R.id.btn_virtual_turntable)
        tv_theme_preview = this.findViewById(R.id.tv_theme_preview)
        btn_feature_rep = this.findViewById(R.id.btn_feature_rep)
        btn_default_desc = this.findViewById(R.id.btn_default_desc)
        btn_car_specs = this.findViewById(R.id.btn_car_specs)
        btn_condition_default_color = this.findViewById(R.id.btn_condition_default_color)
        btn_condition_default_icon = this.findViewById(R.id.btn_condition_default_icon)
        btn_promotional_photos = this.findViewById(R.id.btn_promotional_photos)
        btn_interior_photos = this.findViewById(R.id.btn_interior_photos)
        btn_exterior_photos = this.findViewById(R.id.btn_exterior_photos)
        switch_spin_capture = this.findViewById(R.id.switch_spin_capture)
        switch_interior_hotspots_enable = this.findViewById(R.id.switch_interior_hotspots_enable)
        switch_exterior_hotspots_enable = this.findViewById(R.id.switch_exterior_hotspots_enable)

        cv_background = this.findViewById(R.id.cv_background)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    /**
     * Home goes through onBackPressed so that unsaved edits raise the save prompt. The save action
     * saves but keeps the screen open. Any other item returns false and is left to default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                return true
            }
            item.itemId == R.id.action_save -> {
                save(false)
                return true
            }
        }
        return false
    }

    /**
     * Only the interval marks are set here, before data arrives. The seekbar positions are set
     * later in initUI from the vertical settings.
     */
    private fun initSeekbars() {
        sbi_hotspot_default_glo.setIntervals(HotspotGloIntervals())
        sbi_ex_default_glo.setIntervals(ExteriorGloIntervals())
    }

    /**
     * Fills every control from the loaded settings. It runs before initEvents, so checking boxes
     * and moving seekbars here triggers no listener and writes nothing to the edited copies or the
     * database.
     */
    private fun initUI() {
        // Any non-empty vertical other than "cars" hides the 2D condition row, both VIN options
        // and the background card. An empty id takes the else branch and shows them.
        if (mVerticalTypeId.isNotEmpty() && mVerticalTypeId != "cars") {
            findViewById<View>(R.id.ll_2d_condition).visibility = View.GONE
            findViewById<View>(R.id.btn_vin_auto_correction).visibility = View.GONE
            findViewById<View>(R.id.btn_advance_vin_decipher).visibility = View.GONE
            cv_background.visibility = View.GONE
        } else {
            findViewById<View>(R.id.ll_2d_condition).visibility = View.VISIBLE
            findViewById<View>(R.id.btn_vin_auto_correction).visibility = View.VISIBLE
            findViewById<View>(R.id.btn_advance_vin_decipher).visibility = View.VISIBLE
            cv_background.visibility = View.VISIBLE
        }

        // Shows the language from the original general settings, matched by id. If no id matches,
        // the first sorted language is shown; first() throws when the list is empty.
        val language = mLanguages.firstOrNull {
            it.id == mOrgGeneralSetting.captureLanguage.id
        } ?: mLanguages.first()
        tv_default_language.text = "${language.title}"

        rb_uk.isChecked = mNewVerticalSetting.isRightHandDrive
        rb_usa.isChecked = !mNewVerticalSetting.isRightHandDrive

        // Spin capture, turntable and walkaround start unchecked, as do both hotspot switches and
        // the 360 spin condition option further down. Their listeners undo any attempt to check
        // them.
        switch_spin_capture.isChecked = false
        rb_turntable.isChecked = false
        rb_walkaround.isChecked = false

        // Uses the original general settings, so the text matches the stored ratio and not a
        // pending change.
        tv_default_fixed_aspect_ratio.text = getAspectRatioText(mOrgGeneralSetting.defaultFixedAspectRatio)

        tv_default_privacy_status.text = mNewVerticalSetting.capturePermissionState

        // The theme background color comes from the stored profile, not from the database
        // settings. The !! requires the profile to have a color.
        val color = mPMgr.userProfile.themeBgColor
        setColor(color!!, cv_theme_color)
        rb_theme_text_white.isChecked = mPMgr.userProfile.isThemeTextWhite
        rb_theme_text_black.isChecked = !mPMgr.userProfile.isThemeTextWhite
        onThemeChanged()

        switch_blur_plate_enable.isChecked = mNewVerticalSetting.isAutoBlurPlate
        switch_interior_hotspots_enable.isChecked = false
        switch_exterior_hotspots_enable.isChecked = false
        switch_exterior_photos_enable.isChecked = !mNewVerticalSetting.isExPhotosDisable
        switch_interior_photos_enable.isChecked = !mNewVerticalSetting.isInPhotosDisable
        switch_promotional_enable.isChecked = !mNewVerticalSetting.isPromotionalImagesDisable
        switch_color_correction_enable.isChecked = !mNewVerticalSetting.isColorCorrectionDisabled
        sbi_hotspot_default_glo.progress = mNewVerticalSetting.hotspotGloFilterValue
        sbi_ex_default_glo.progress = mNewVerticalSetting.exteriorGloFilterValue

        rb_condition_360spin.isChecked = false
        // Condition type "2d" or "gallery" checks its matching button. Any other value leaves all
        // three buttons unchecked.
        rb_condition_2d.isChecked = mNewVerticalSetting.exConditionType == "2d"
        rb_condition_no_mapping.isChecked =
            mNewVerticalSetting.exConditionType == "gallery"
        val conditionIcon = mNewVerticalSetting.defaultConditionIcon
        setIcon(conditionIcon,tv_default_damage_icon)
        val conditionColor = mNewVerticalSetting.defaultConditionColor
        setColor(conditionColor,cv_default_damage_color)


        // Settings named as "disable" flags are shown inverted. For example, isExConditionDisable
        // true turns the switch off and disables the three condition buttons and their images.
        switch_ex_condition_report_enable.isChecked = !mNewVerticalSetting.isExConditionDisable
        rb_condition_360spin.isEnabled = !mNewVerticalSetting.isExConditionDisable
        rb_condition_2d.isEnabled = !mNewVerticalSetting.isExConditionDisable
        rb_condition_no_mapping.isEnabled = !mNewVerticalSetting.isExConditionDisable
        iv_condition_360spin.isEnabled = !mNewVerticalSetting.isExConditionDisable
        iv_condition_2d.isEnabled = !mNewVerticalSetting.isExConditionDisable
        iv_condition_no_mapping.isEnabled = !mNewVerticalSetting.isExConditionDisable
        switch_car_specs_enable.isChecked = !mNewVerticalSetting.isCarSpecsDisable
        switch_feature_report_enable.isChecked = !mNewVerticalSetting.isFeatureDisable
        switch_vin_correction_enable.isChecked = !mNewVerticalSetting.isVinCorrectionDisabled
        switch_advance_vin_decipher.isChecked = mNewVerticalSetting.isAdvanceVinDecipherEnabled
        switch_scan_documents.isChecked = mNewVerticalSetting.isRenleDorEnabled

        // Shows the original general setting. Changes go through check2AF, which writes to the
        // edited copy.
        switch_two_step_auth_enable.isChecked = mOrgGeneralSetting.isSettingsTFAEnabled
    }

    /**
     * Attaches every listener. Most handlers write straight into mNewVerticalSetting or
     * mNewGeneralSetting, and nothing reaches the database until save, except the theme text
     * color.
     */
    private fun initEvents() {
        // Lists the language titles in sorted order. The picked title is mapped back to its pack,
        // which replaces captureLanguage in the edited general settings.
        btn_language.setOnClickListener {
            val listData = ArrayList<String>()
            for (language in mLanguages) {
                listData.add(language.title)
            }

            val listDialog = ListDialog(this, listData)
            listDialog.setListener { _, _, _, name ->
                val language = mLanguages.firstOrNull {
                    it.title == name
                } ?: mLanguages.first()
                tv_default_language.text = "${language.title}"
                mNewGeneralSetting.captureLanguage = language
            }

            listDialog.show("Select Language")
        }

        // Keeps the two buttons mutually exclusive by hand. Tapping the UK flag checks rb_uk; the
        // handler then sets isRightHandDrive to true and unchecks rb_usa. That uncheck calls this
        // listener again with isChecked false, and the call returns at once.
        val onUK_USA_ChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            //this line of code will fire twice/ trigger twice that is why it is needed to handle this event.
            if (!isChecked) return@OnCheckedChangeListener

            when (buttonView.id) {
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

        rb_uk.setOnCheckedChangeListener(onUK_USA_ChangeListener)
        rb_usa.setOnCheckedChangeListener(onUK_USA_ChangeListener)
        // The flag and mode images act as extra tap targets. Each one only checks its radio
        // button, which then runs that button's listener.
        iv_us.setOnClickListener {
            rb_usa.isChecked = true
        }
        iv_uk.setOnClickListener {
            rb_uk.isChecked = true
        }

        // Any attempt to check one of these controls shows the upgrade dialog and then unchecks
        // it. The uncheck re-enters this listener with false and returns, so none of these
        // controls can stay on or change a setting.
        val onTurntableStateChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) return@OnCheckedChangeListener
            showUpgrade("360 Spin Capture")
            buttonView.isChecked = false
        }

        switch_spin_capture.setOnCheckedChangeListener(onTurntableStateChangeListener)
        rb_turntable.setOnCheckedChangeListener(onTurntableStateChangeListener)
        rb_walkaround.setOnCheckedChangeListener(onTurntableStateChangeListener)

        iv_turntable.setOnClickListener {
            rb_turntable.isChecked = true
        }
        iv_walkaround.setOnClickListener {
            rb_walkaround.isChecked = true
        }

        // Offers three ratio titles. aspectRatioTitleMap must contain each title, because the !!
        // throws otherwise. Picking the ratio already in the edited settings does nothing.
        btn_default_fixed_aspect_ratio.setOnClickListener {
            val listData = ArrayList<String>()
            listData.add("4:3")
            listData.add("3:2")
            listData.add("16:9")

            val listDialog = ListDialog(this, listData)
            listDialog.setListener { _, _, _, name ->
                val newAR = aspectRatioTitleMap[name]!!
                if (newAR != mNewGeneralSetting.defaultFixedAspectRatio) {
                    onAspectRatioChanged(newAR, name!!)
                }
            }

            listDialog.show("Model Aspect Ratio")
        }

        // The picked title is lowercased with the default locale, so "Public" is stored and shown
        // as "public".
        btn_default_privacy_status.setOnClickListener {
            val listDialog = ListDialog(this, "Private", "Public")
            listDialog.setListener { _, _, _, name ->
                mNewVerticalSetting.capturePermissionState = name.lowercase(Locale.getDefault())
                tv_default_privacy_status.text = mNewVerticalSetting.capturePermissionState
            }
            listDialog.show("Default Privacy Status")
        }

        // Unlike the other controls, this applies at once. It reads the profile, sets the text
        // flag from which button was checked, writes the profile back to preferences, sends the
        // flag to updateThemeTextColor and redraws the preview. The save prompt in onBackPressed
        // does not track this change.
        val onAppThemeTextColorChanged = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) return@OnCheckedChangeListener
            val userProfile = mPMgr.userProfile
            userProfile.isThemeTextWhite = R.id.rb_theme_text_white == buttonView.id
            mPMgr.userProfile = userProfile

            mDBRef.updateThemeTextColor(mPMgr.userProfile.isThemeTextWhite)

            onThemeChanged()
        }

        rb_theme_text_white.setOnCheckedChangeListener(onAppThemeTextColorChanged)
        rb_theme_text_black.setOnCheckedChangeListener(onAppThemeTextColorChanged)

        // A HotspotPack carries the current theme color into ColorPickerDialog. The result is
        // handled by ThemeColorListener.
        btn_theme_color.setOnClickListener {
            val fakeItem = HotspotPack()
            fakeItem.color = mPMgr.userProfile.themeBgColor
            val colorPickerDialog = ColorPickerDialog(this, fakeItem)
            colorPickerDialog.setListener(ThemeColorListener(this))
            colorPickerDialog.show()
        }

        btn_banner_images.setOnClickListener {
            useWebApp()
        }

        // The switch shows "enabled" while the setting stores "disabled", so the value is inverted
        // here and in initUI. The photo, promotional, feature, car specs and VIN correction
        // switches below follow the same pattern.
        switch_color_correction_enable.setOnCheckedChangeListener { _, isChecked ->
            mNewVerticalSetting.isColorCorrectionDisabled = !isChecked
        }

        // Works like the spin capture controls: turning it on only shows the upgrade dialog and
        // resets the switch, and isAutoBlurPlate is not written here.
        switch_blur_plate_enable.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) return@setOnCheckedChangeListener
            showUpgrade("Blur Plate")
            switch_blur_plate_enable.isChecked = false
        }

        btn_virtual_turntable.setOnClickListener {
            useWebApp()
        }

        val onHotSpotsStateChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) return@OnCheckedChangeListener

            showUpgrade("Hotspots")
            buttonView.isChecked = false
        }

        switch_interior_hotspots_enable.setOnCheckedChangeListener(onHotSpotsStateChangeListener)
        switch_exterior_hotspots_enable.setOnCheckedChangeListener(onHotSpotsStateChangeListener)
        switch_exterior_photos_enable.setOnCheckedChangeListener { _, isChecked ->
            mNewVerticalSetting.isExPhotosDisable = !isChecked
        }

        switch_interior_photos_enable.setOnCheckedChangeListener { _, isChecked ->
            mNewVerticalSetting.isInPhotosDisable = !isChecked
        }
        switch_promotional_enable.setOnCheckedChangeListener { _, isChecked ->
            mNewVerticalSetting.isPromotionalImagesDisable = !isChecked
        }

        // Opens the template screen for the exterior or interior section of the current vertical.
        btn_exterior_photos.setOnClickListener {
            HSTemplateSettingActivity.start(this, HSTemplateSettingActivity.EXTERIORS, mVerticalTypeId)
        }

        btn_interior_photos.setOnClickListener {
            HSTemplateSettingActivity.start(this, HSTemplateSettingActivity.INTERIORS, mVerticalTypeId)
        }

        btn_promotional_photos.setOnClickListener {
            useWebApp()
        }

        // Every progress change, whether from the user or from code, is stored in the edited
        // vertical settings.
        sbi_ex_default_glo.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                mNewVerticalSetting.exteriorGloFilterValue = progress
            }
        })

        sbi_hotspot_default_glo.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                mNewVerticalSetting.hotspotGloFilterValue = progress
            }
        })

        // Keeps the three condition buttons exclusive. Checking 2D stores "2d" and unchecks the
        // other two, whose listener calls return early. Re-checking rb_condition_2d changes
        // nothing because it is already checked, so no new call follows. The 360 option only shows
        // the upgrade dialog and unchecks itself, leaving the stored type unchanged.
        val onConditionReportTypeChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) return@OnCheckedChangeListener
            when (buttonView.id) {
                R.id.rb_condition_360spin -> {
                    showUpgrade("360 Spin Condition Report")
                    rb_condition_360spin.isChecked = false
                }
                R.id.rb_condition_2d -> {
                    mNewVerticalSetting.exConditionType = "2d"
                    rb_condition_360spin.isChecked = false
                    rb_condition_2d.isChecked = true
                    rb_condition_no_mapping.isChecked = false
                }
                R.id.rb_condition_no_mapping -> {
                    mNewVerticalSetting.exConditionType = "gallery"
                    rb_condition_360spin.isChecked = false
                    rb_condition_2d.isChecked = false
                    rb_condition_no_mapping.isChecked = true
                }
            }
        }

        rb_condition_360spin.setOnCheckedChangeListener(onConditionReportTypeChangeListener)
        rb_condition_2d.setOnCheckedChangeListener(onConditionReportTypeChangeListener)
        rb_condition_no_mapping.setOnCheckedChangeListener(onConditionReportTypeChangeListener)

        iv_condition_360spin.setOnClickListener {
            rb_condition_360spin.isChecked = true
        }
        iv_condition_2d.setOnClickListener {
            rb_condition_2d.isChecked = true
        }
        iv_condition_no_mapping.setOnClickListener {
            rb_condition_no_mapping.isChecked = true
        }


        // Opens the icon picker on the current default condition icon. The chosen icon is handled
        // by IconDialogListener.
        btn_condition_default_icon.setOnClickListener {
            HotspotCustomIconDialog(
                this,
                mNewVerticalSetting.defaultConditionIcon,
                IconDialogListener(this)
            ).show()
        }

        // Same color picker setup as the theme color, seeded with the default condition color. The
        // result goes to ConditionColorListener.
        btn_condition_default_color.setOnClickListener {
            val fakeItem = HotspotPack()
            fakeItem.color = mNewVerticalSetting.defaultConditionColor
            val colorPickerDialog = ColorPickerDialog(this, fakeItem)
            colorPickerDialog.setListener(ConditionColorListener(this))
            colorPickerDialog.show()
        }

        // Besides storing the inverted flag, this enables or disables the condition type buttons
        // and images, matching the state initUI sets on load.
        switch_ex_condition_report_enable.setOnCheckedChangeListener { _, isChecked ->
            mNewVerticalSetting.isExConditionDisable = !isChecked
            rb_condition_360spin.isEnabled = isChecked
            rb_condition_2d.isEnabled = isChecked
            rb_condition_no_mapping.isEnabled = isChecked
            iv_condition_360spin.isEnabled = isChecked
            iv_condition_2d.isEnabled = isChecked
            iv_condition_no_mapping.isEnabled = isChecked
        }

        switch_feature_report_enable.setOnCheckedChangeListener { _, isChecked ->
            mNewVerticalSetting.isFeatureDisable = !isChecked
        }

        btn_car_specs.setOnClickListener {
            useWebApp()
        }

        // The description and feature screens both receive the current vertical id.
        btn_default_desc.setOnClickListener {
            DefaultDescActivity.start(this, mVerticalTypeId)
        }

        btn_feature_rep.setOnClickListener {
            FeatureSettingActivity.start(this, mVerticalTypeId)
        }

        switch_car_specs_enable.setOnCheckedChangeListener { _, isChecked ->
            mNewVerticalSetting.isCarSpecsDisable = !isChecked
        }

        switch_vin_correction_enable.setOnCheckedChangeListener { _, isChecked ->
            mNewVerticalSetting.isVinCorrectionDisabled = !isChecked
        }

        // Turning the switch on first asks SubscriptionWarningHlp. If the check fails, the switch
        // is reset; that reset re-enters this listener with false and stores false, and the outer
        // call then returns. Turning the switch off skips the check and stores false.
        switch_advance_vin_decipher.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val isFeatureSupported =
                    SubscriptionWarningHlp(this).isValidVINDecipher(false, true)
                if (!isFeatureSupported) {
                    switch_advance_vin_decipher.isChecked = false
                    return@setOnCheckedChangeListener
                }
            }
            mNewVerticalSetting.isAdvanceVinDecipherEnabled = isChecked
        }
        // Same gate as the VIN decipher switch, here for document scanning, with the result stored
        // in isRenleDorEnabled.
        switch_scan_documents.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val isFeatureSupported =
                    SubscriptionWarningHlp(this).isValidScanDocuments(false, true)
                if (!isFeatureSupported) {
                    switch_scan_documents.isChecked = false
                    return@setOnCheckedChangeListener
                }
            }
            mNewVerticalSetting.isRenleDorEnabled = isChecked
        }

        switch_two_step_auth_enable.setOnCheckedChangeListener { _, isChecked ->
            check2AF(isChecked)
        }

    }

    /**
     * Asks for verification before the two-step setting changes, passing mode 1 when turning it on
     * and 2 when turning it off. The listener is removed while the result is applied, so setting
     * isChecked does not open the dialog again, and it is reattached afterwards. For example,
     * turning the switch on and then cancelling stores false and shows the switch off.
     */
    private fun check2AF(isChecked: Boolean) {
        val change = if (isChecked) 1 else 2
        DialogHelper.show2AF(this, change) { dialog, which ->
            var checked = isChecked
            switch_two_step_auth_enable.setOnCheckedChangeListener(null)
            // Anything but a confirmation reverts the switch to its previous state
            if (which != DialogAction.POSITIVE) {
                checked = !isChecked
            }
            mNewGeneralSetting.isSettingsTFAEnabled = checked
            switch_two_step_auth_enable.isChecked = checked
            switch_two_step_auth_enable.setOnCheckedChangeListener { _, isChecked ->
                check2AF(isChecked)
            }
        }
    }

    /**
     * Last step of the load chain. It keeps only active languages, sorts them, then runs initUI,
     * initEvents and check2FA in that order. If the read fails, the screen closes, as in the other
     * two listeners.
     */
    private val mLanguageListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val mList = ArrayList<LanguagePack>()
            for (item in dataSnapshot.children) {
                val pack = LanguagePack()
                pack.fillFromDataSnapshot(item)

                if (pack.isActive) {
                    mList.add(pack)
                }
            }
            mLanguages.addAll(mList.sortedWith(LanguageComparator()))
            initUI()
            initEvents()
            check2FA()
        }

        override fun onCancelled(databaseError: DatabaseError) {
            this@AutomotiveBasicSettingsActivity.finish()
        }
    }

    /**
     * Fills both vertical copies from the same snapshot so they start out equal, then requests the
     * languages.
     */
    internal val mVerticalSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mNewVerticalSetting = UserSettingPack()
            mNewVerticalSetting.fillFromDataSnapshot(dataSnapshot)

            mOrgVerticalSetting = UserSettingPack()
            mOrgVerticalSetting.fillFromDataSnapshot(dataSnapshot)

            DbRef.getInstance().languageRef.addListenerForSingleValueEvent(mLanguageListener)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            this@AutomotiveBasicSettingsActivity.finish()
        }
    }

    /**
     * First step of the load chain. It fills both general copies from one snapshot and stores the
     * originals in preferences before choosing a vertical.
     */
    private val mGeneralSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mOrgGeneralSetting = UserSettingPack()
            mOrgGeneralSetting.fillFromDataSnapshot(dataSnapshot)

            mNewGeneralSetting = UserSettingPack()
            mNewGeneralSetting.fillFromDataSnapshot(dataSnapshot)

            mPMgr.setGeneralUserSettings(mOrgGeneralSetting)

            // "askEveryTime" hands the choice to WorkFlowUtils.selectVerticalType with a
            // VerticalTypeCallback and stops here. In that case this listener does not load
            // vertical settings or build the controls.
            if (mOrgGeneralSetting.verticalType == "askEveryTime") {
                WorkFlowUtils.selectVerticalType(
                    this@AutomotiveBasicSettingsActivity,
                    mOrgGeneralSetting,
                    VerticalTypeCallback(this@AutomotiveBasicSettingsActivity)
                )
                return
            }

            mVerticalTypeId = mOrgGeneralSetting.verticalType
            DbVerticals(mVerticalTypeId).verticalSettings.addListenerForSingleValueEvent(mVerticalSettingsListener)

            // The id is lowercased and its first character uppercased, so "cars" or "CARS" both
            // give the title "Cars Settings".
            val capitalizeFirstChar = mVerticalTypeId.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
            title = "$capitalizeFirstChar Settings"
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    /**
     * A null or empty icon shows the text "auto" with no drawable. Otherwise the text is cleared
     * and a HotspotPack supplies the drawable resource for that icon name.
     */
    internal fun setIcon(icon: String?, tv_damage_icon: TextView) {
        if (icon.isNullOrEmpty()) {
            tv_damage_icon.text = "auto"
            tv_damage_icon.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            tv_damage_icon.text = ""
            val fakeItem = HotspotPack()
            fakeItem.icon = icon
            tv_damage_icon.setCompoundDrawablesRelativeWithIntrinsicBounds(fakeItem.iconRes, 0, 0, 0)
        }
    }

    /**
     * A null color becomes an empty string. A HotspotPack turns the string into the color value
     * given to the card.
     */
    internal fun setColor(color: String?, cv_damage_color: CardView) {
        val fakeItem = HotspotPack()
        fakeItem.color = color ?: ""
        cv_damage_color.setCardBackgroundColor(fakeItem.iconColor)
    }

    /**
     * Redraws the preview from the stored profile: white or black text, and the rounded background
     * tinted with the theme color. The !! requires the profile to have a theme color.
     */
    internal fun onThemeChanged() {
        val fakeItem = HotspotPack()
        fakeItem.color = mPMgr.userProfile.themeBgColor!!

        tv_theme_preview.setTextColor(if (mPMgr.userProfile.isThemeTextWhite) Color.WHITE else Color.BLACK)
        DrawableHelper.withContext(this)
            .withDrawable(R.drawable.selector_rounded_bordered)
            .withColorCode(fakeItem.iconColor)
            .tint()
            .applyToBackground(tv_theme_preview)
    }

    /**
     * With a custom background, the change waits for the user to confirm a dialog that shows the
     * background thumbnail; the update runs only from that dialog's callback. Without a custom
     * background, it applies at once.
     */
    private fun onAspectRatioChanged(ar: Double, arText: String) {
        if (mNewVerticalSetting.isCustomVTBg()) {
            val url = StorageRef.getInstance().getThumbUrlFromFullPath(mNewVerticalSetting.vtBackgroundFullPath)
            DialogHelper.showConfirmChangeAspectRatioDialog(
                this,
                url,
                arText
            ) { dialog, _ ->
                dialog.dismiss()
                updateAspectRatio(true, ar, arText)
            }
        } else {
            updateAspectRatio(false, ar, arText)
        }
    }

    /**
     * Both branches set the new ratio on the edited general settings. A confirmed custom
     * background is replaced by the default background for the new ratio, including its title.
     * Otherwise the existing background path is converted to the new ratio.
     */
    private fun updateAspectRatio(isCustomBackground: Boolean, ar: Double, arText: String) {
        tv_default_fixed_aspect_ratio.text = arText

        if (isCustomBackground) {
            mNewVerticalSetting.vtBackgroundFullPath = DbImagePack.defaultVTT().getFullPath(ar)
            mNewVerticalSetting.vtBackgroundTitle = DbImagePack.defaultVTT().title

            mNewGeneralSetting.defaultFixedAspectRatio = ar
        } else {
            mNewVerticalSetting.vtBackgroundFullPath =
                DbImagePack.getNewAspect(mNewVerticalSetting.vtBackgroundFullPath, ar)
            mNewGeneralSetting.defaultFixedAspectRatio = ar
        }
    }

    /**
     * Shows the subscription feature dialog for the named feature. It is used by every control
     * that only prompts for an upgrade.
     */
    private fun showUpgrade(feature: String) {
        SubscriptionWarningHlp(this).showFeatureDialog(feature)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Leaves at once if the vertical settings never loaded, which includes the askEveryTime path.
     * Otherwise it compares JSON snapshots of both original and edited pairs and closes only when
     * both match. If they differ, the dialog offers to save and close, close without saving, or
     * stay.
     */
    override fun onBackPressed() {
        if (!::mOrgVerticalSetting.isInitialized) {
            finish()
            return
        }
        val o_v = JsonUtil.toJson(mOrgVerticalSetting)
        val n_v = JsonUtil.toJson(mNewVerticalSetting)

        val o_g = JsonUtil.toJson(mOrgGeneralSetting)
        val n_g = JsonUtil.toJson(mNewGeneralSetting)
        if (o_v == n_v && o_g == n_g){
            finish()
        }
        else {
            MaterialDialog.Builder(this)
                .title("Save")
                .content("Would you like to leave without saving the changes?")
                .positiveText("Save")
                .negativeText("Do Not Save")
                .neutralText("Cancel")
                .onPositive { _, _ ->
                    save(true)
                }
                .onNegative { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                .onNeutral { dialog, _ ->
                    dialog.dismiss()
                }
                .build()
                .show()

        }
    }

    /**
     * Does nothing until the vertical settings have loaded. It sends both edited copies to the
     * database, then makes them the new originals so that a later onBackPressed finds no changes.
     */
    fun save(close: Boolean) {
        if (!::mOrgVerticalSetting.isInitialized) return
        val waitingDialog = DialogHelper.showWaitingDialog(this, "Saving", "Please wait...")
        // Must be computed before the originals are replaced below, otherwise it would always be
        // false.
        val isAspectRatioChanged = mNewGeneralSetting.defaultFixedAspectRatio != mOrgGeneralSetting.defaultFixedAspectRatio
        mDBRef.updateVerticalSetting(mVerticalTypeId, mNewVerticalSetting)

        mDBRef.updateGeneralSetting(mNewGeneralSetting, isAspectRatioChanged)

        // A JSON round trip gives the originals separate objects, so later edits to the new copies
        // do not also change the originals.
        var js = JsonUtil.toJson(mNewVerticalSetting)
        mOrgVerticalSetting = JsonUtil.getPack(js, UserSettingPack::class.java)

        js = JsonUtil.toJson(mNewGeneralSetting)
        mOrgGeneralSetting = JsonUtil.getPack(js, UserSettingPack::class.java)

        // The waiting dialog closes after a fixed 1000 ms on the main looper; nothing here waits
        // for the update calls to report back. When close is true, the screen finishes at the same
        // moment.
        Handler(Looper.getMainLooper()).postDelayed({
            waitingDialog.dismiss()
            Toast.makeText(this, "Changes saved.", Toast.LENGTH_SHORT).show()

            if (close) finish()
        }, 1000)
    }
}
