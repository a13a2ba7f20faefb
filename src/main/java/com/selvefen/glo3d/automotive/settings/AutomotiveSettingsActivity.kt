package com.selvefen.glo3d.automotive.settings

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.afollestad.materialdialogs.DialogAction
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ConnectionActivity
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.LanguagePack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.SeekbarWithIntervals
import com.selvefen.glo3d.view.imageview.ImageView360
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.ArrayList

class AutomotiveSettingsActivity : ConnectionActivity() {

    private lateinit var btn_360exterior_camera_type: LinearLayout
    private lateinit var btn_banner_images: LinearLayout
    private lateinit var btn_car_specs: LinearLayout
    private lateinit var btn_condition_default_color: LinearLayout
    private lateinit var btn_condition_default_icon: LinearLayout
    private lateinit var btn_default_desc: LinearLayout
    private lateinit var btn_default_fixed_aspect_ratio: LinearLayout
    private lateinit var btn_default_privacy_status: LinearLayout
    private lateinit var btn_exterior_photos: LinearLayout
    private lateinit var btn_feature_rep: LinearLayout
    private lateinit var btn_hotspot_default_color: LinearLayout
    private lateinit var btn_hotspot_default_icon: LinearLayout
    private lateinit var btn_interior_photos: LinearLayout
    private lateinit var btn_language: LinearLayout
    private lateinit var btn_panorama_photos: LinearLayout
    private lateinit var btn_promotional_photos: LinearLayout
    private lateinit var btn_theme_color: LinearLayout
    private lateinit var btn_upload_size: LinearLayout
    private lateinit var btn_virtual_turntable: LinearLayout
    private lateinit var cv_background: CardView
    internal lateinit var cv_default_damage_color: CardView
    internal lateinit var cv_hotspot_default_color: CardView
    private lateinit var cv_interior_hotspot_view: CardView
    internal lateinit var cv_theme_color: CardView
    private lateinit var img360_model_viewer: ImageView360
    private lateinit var iv_capture_type_select: ImageView
    private lateinit var iv_condition_2d: ImageView
    private lateinit var iv_condition_360spin: ImageView
    private lateinit var iv_condition_no_mapping: ImageView
    private lateinit var iv_in_2d: ImageView
    private lateinit var iv_in_panoramic: ImageView
    private lateinit var iv_in_panoramic_info: ImageView
    private lateinit var iv_turntable: ImageView
    private lateinit var iv_uk: ImageView
    private lateinit var iv_us: ImageView
    private lateinit var iv_walkaround: ImageView
    private lateinit var loading_demo_model: ProgressBar
    internal lateinit var mPMgr: PrefManager
    private lateinit var rb_capture_type_select: RadioButton
    private lateinit var rb_condition_2d: RadioButton
    private lateinit var rb_condition_360spin: RadioButton
    private lateinit var rb_condition_no_mapping: RadioButton
    private lateinit var rb_in_2d: RadioButton
    private lateinit var rb_in_panoramic: RadioButton
    private lateinit var rb_theme_text_black: RadioButton
    private lateinit var rb_theme_text_white: RadioButton
    private lateinit var rb_turntable: RadioButton
    private lateinit var rb_uk: RadioButton
    private lateinit var rb_usa: RadioButton
    private lateinit var rb_walkaround: RadioButton
    private lateinit var sbi_ex_default_glo: SeekbarWithIntervals
    private lateinit var sbi_hotspot_default_glo: SeekbarWithIntervals
    private lateinit var scroll_view: ScrollView
    private lateinit var switch_advance_vin_decipher: Switch
    private lateinit var switch_blur_plate_enable: Switch
    private lateinit var switch_car_specs_enable: Switch
    private lateinit var switch_color_correction_enable: Switch
    private lateinit var switch_ex_condition_report_enable: Switch
    private lateinit var switch_exterior_photos_enable: Switch
    private lateinit var switch_feature_report_enable: Switch
    private lateinit var switch_hdr_enable: Switch
    private lateinit var switch_in_capture_enable: Switch
    private lateinit var switch_in_condition_report_enable: Switch
    private lateinit var switch_interior_photos_enable: Switch
    private lateinit var switch_panorama_photos_enable: Switch
    private lateinit var switch_promotional_enable: Switch
    private lateinit var switch_scan_documents: Switch
    private lateinit var switch_two_step_auth_enable: Switch
    private lateinit var switch_vin_correction_enable: Switch
    private lateinit var tv_360exterior_camera_type: TextView
    internal lateinit var tv_default_damage_icon: TextView
    private lateinit var tv_default_fixed_aspect_ratio: TextView
    private lateinit var tv_default_language: TextView
    private lateinit var tv_default_privacy_status: TextView
    private lateinit var tv_default_thumb: TextView
    private lateinit var tv_hdr: TextView
    internal lateinit var tv_hotspot_default_icon: TextView
    private lateinit var tv_theme_preview: TextView
    private lateinit var tv_upload_size: TextView
    private lateinit var tv_upload_size_hint: TextView

    private lateinit var mNewGeneralSetting: UserSettingPack
    private lateinit var mOrgVerticalSetting: UserSettingPack
    private lateinit var mOrgGeneralSetting: UserSettingPack
    internal lateinit var mNewVerticalSetting: UserSettingPack
    internal val mDBRef = DbInteractor.getInstance()

    private val mGeneralSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // The original and the editable copy are separate instances filled from the same
            // snapshot, so edits to mNewGeneralSetting leave mOrgGeneralSetting as it was loaded.
            mOrgGeneralSetting = UserSettingPack()
            mOrgGeneralSetting.fillFromDataSnapshot(dataSnapshot)

            mNewGeneralSetting = UserSettingPack()
            mNewGeneralSetting.fillFromDataSnapshot(dataSnapshot)

            mPMgr.setGeneralUserSettings(mOrgGeneralSetting)
            // The vertical is chosen by the user here, so the title is left as "General Settings";
            // vertical settings are only requested after a choice is made in the callback.
            if (mOrgGeneralSetting.verticalType == "askEveryTime")
                WorkFlowUtils.selectVerticalType(
                    this@AutomotiveSettingsActivity, mOrgGeneralSetting
                ) { verticalType ->
                    mVerticalTypeId = verticalType
                    DbVerticals(mVerticalTypeId).verticalSettings
                        .addListenerForSingleValueEvent(mVerticalSettingsListener)
                }
            else {
                // mVerticalTypeId must be set before DbVerticals is built from it.
                mVerticalTypeId = mOrgGeneralSetting.verticalType
                DbVerticals(mVerticalTypeId).verticalSettings
                    .addListenerForSingleValueEvent(mVerticalSettingsListener)

                // Capitalize the vertical name for the title
                var verticalsName =  mVerticalTypeId.lowercase()
                // The length check prevents indexing into an empty string. For example,
                // "AUTOMOTIVE" becomes "Automotive", which gives the title "Automotive Settings".
                if (verticalsName.length > 0)
                    verticalsName = verticalsName[0].toString().uppercase() +
                        verticalsName.substring(1)

                setTitle("$verticalsName Settings")
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // Without general settings the screen has nothing to show, so it closes.
            finish()
        }
    }

    internal var mVerticalTypeId: String = ""
    internal val mVerticalSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Same pairing as the general settings: the new copy is edited and the original keeps
            // the loaded values.
            mNewVerticalSetting = UserSettingPack()
            mNewVerticalSetting.fillFromDataSnapshot(dataSnapshot)

            mOrgVerticalSetting = UserSettingPack()
            mOrgVerticalSetting.fillFromDataSnapshot(dataSnapshot)

            // Languages are read only after both setting packs exist, because initUI, called from
            // the language listener, reads them.
            DbRef.getInstance().languageRef
                .addListenerForSingleValueEvent(mLanguageListener)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    private val mLanguageListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val tempList = ArrayList<LanguagePack>()
            for (langPack in dataSnapshot.children) {
                val languagePack = LanguagePack()
                languagePack.fillFromDataSnapshot(langPack)
                if (languagePack.isActive)
                    tempList.add(languagePack)
            }
            // Only active languages are kept, sorted by name. Since this is a single-value read,
            // the list is filled once per activity instance.
            mLanguages.addAll(tempList.sortedBy { it.name })
            // initUI must run before initEvents and check2FA, and it needs the settings and the
            // language list in place.
            initUI()
            initEvents()
            check2FA()
            // The demo model is requested last, after the UI exists, so loadDemoModel can use the
            // views that are already set up.
            DbRef.getInstance().demoModelRef
                .addListenerForSingleValueEvent(mDemoModelListener)
        }

        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    private val mDemoModel = ModelPack()
    private val mDemoModelListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mDemoModel.fillFromDataSnapshot(dataSnapshot)
            loadDemoModel()
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    override fun onCreateConnectionActivity(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_automotive_settings)
        // mPMgr must be assigned before the general settings read is started, because its listener
        // writes the loaded settings into it.
        mPMgr = PrefManager(this)
        setupToolbar()
        setupUI()
        initSeekbars()
        // Starts a fixed chain of single reads: general settings, then vertical settings, then
        // active languages, then UI setup and the 2FA check, then the demo model. Each step
        // assumes the fields filled by the previous one are already set.
        DbRef.getInstance().generalUserSettingRef.addListenerForSingleValueEvent(
            mGeneralSettingsListener
        )
    }

    private fun check2FA() {
        // The dialog is shown only when 2FA is enabled in the original general settings. A
        // negative answer closes the activity, leaving the settings that were already loaded
        // unused.
        if (!mOrgGeneralSetting.isSettingsTFAEnabled)
            return
        val context = this
        DialogHelper.show2AF(
            this, 3
        ) { _, which ->
            if (which == DialogAction.NEGATIVE) context.finish()
        }
    }

    private var mLanguages = ArrayList<LanguagePack>()
    private fun setupToolbar() {
        val actionBar = supportActionBar
        // The !! throws if the theme provides no action bar.
        actionBar!!.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        setTitle("General Settings")
    }

    companion object {
        val REQUEST_CODE_360CAMERA_TYPE = 100
        val REQUEST_CODE_BANNERS = 101

        /**
         * Members whose plan includes spin capture get the full settings screen, and everyone else
         * gets the basic one. Both are started with the same requestCode, so the caller handles
         * the result the same way for either screen.
         */
        fun start(context: AppCompatActivity, requestCode: Int) {
            val pMgr = PrefManager(context)
            context.startActivityForResult(
                if (pMgr.membership.spinCapture) Intent(
                    context,
                    AutomotiveSettingsActivity::class.java
                )
                else Intent(
                    context,
                    AutomotiveBasicSettingsActivity::class.java
                ), requestCode
            )
        }
    }
}
