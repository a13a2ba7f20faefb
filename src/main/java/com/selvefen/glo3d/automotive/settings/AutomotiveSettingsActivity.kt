/*
 * Lets a user edit their general settings and the settings of one vertical, both loaded from
 * Firebase Realtime Database and written back on save. Loading is a chain of single-value reads.
 * General settings come first, then that vertical's settings once a vertical is known, then the
 * language list. After that the widgets are filled, their listeners attached, a 2FA gate checked
 * and a demo 360 model fetched for choosing the default starting frame. Each settings record is
 * held as an original and an editable copy filled from the same snapshot, and widget listeners
 * change only the copies, except the theme text color, which is written at once. The back button
 * compares the JSON of each pair to decide whether to offer saving, and save pushes the copies to
 * the database and then makes them the new originals.
 */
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
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.camera.CameraPreviewActivity
import com.selvefen.glo3d.activity.scan.OnSeekBarChange
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.settings.desc.DefaultDescActivity
import com.selvefen.glo3d.automotive.settings.feature.FeatureSettingActivity
import com.selvefen.glo3d.automotive.settings.galleryitems.HSTemplateSettingActivity
import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.ColorPickerDialog
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.DownloadModelListener
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.photography.cam.aspectRatioTitleMap
import com.selvefen.glo3d.photography.cam.getAspectRatioText
import com.selvefen.glo3d.utils.AnimationUtils
import com.selvefen.glo3d.utils.DrawableHelper
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.hotspot.HotspotCustomIconDialog
import com.selvefen.glo3d.view.imageview.Image360FrameChangeListener
import java.util.ArrayList
import java.util.Locale

/**
 * Setup runs in the onCreateConnectionActivity hook inherited from ConnectionActivity. Callers
 * normally arrive through start in the companion, which picks between this screen and the basic
 * settings screen by membership.
 */
class AutomotiveSettingsActivity : ConnectionActivity() {

    /**
     * Each view field below is bound in setupUI, which runs before any database read is issued.
     * The values the fields show are filled only later by initUI, after all three settings reads
     * have returned. Until then the screen shows layout defaults and no listeners are attached.
     */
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
    /**
     * This field and tv_default_damage_icon are not private, like the hotspot icon and color views. The
     * same rule applies: they are unset until setupUI has run, and outside code that reaches them
     * earlier gets an exception.
     */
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
    /**
     * Read for the user profile (theme background and text color) and membership, and written with
     * the loaded general settings as soon as they arrive. Created in onCreateConnectionActivity
     * before the first read, so every listener can rely on it.
     */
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
    private lateinit var switch_heic_enable : Switch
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

    /**
     * The four packs form two original/editable pairs. Each pair is filled from one snapshot, and
     * widget listeners change only the mNew copies. onBackPressed compares each pair's JSON to
     * detect edits, and save copies mNew into mOrg. All four stay unset until their listeners
     * fire, so any code reading them must run after the load chain.
     */
    private lateinit var mNewGeneralSetting: UserSettingPack
    private lateinit var mOrgVerticalSetting: UserSettingPack
    private lateinit var mOrgGeneralSetting: UserSettingPack
    internal lateinit var mNewVerticalSetting: UserSettingPack
    /**
     * Shared database helper used by save for both settings records, and by the theme text radios,
     * which write their value immediately instead of waiting for save.
     */
    internal val mDBRef = DbInteractor.getInstance()

    /**
     * First link of the load chain, attached as a single-value listener in
     * onCreateConnectionActivity, so it runs once.
     */
    private val mGeneralSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Two separate packs are filled from the same snapshot, so edits to mNewGeneralSetting
            // leave mOrgGeneralSetting holding the loaded values for the unsaved-changes check.
            mOrgGeneralSetting = UserSettingPack()
            mOrgGeneralSetting.fillFromDataSnapshot(dataSnapshot)

            mNewGeneralSetting = UserSettingPack()
            mNewGeneralSetting.fillFromDataSnapshot(dataSnapshot)

            // The original (not the editable) values go into preferences, so preferences reflect
            // what is stored in the database, not unsaved edits.
            mPMgr.setGeneralUserSettings(mOrgGeneralSetting)
            // The vertical is chosen by the user here; vertical settings are only requested, and
            // the title set, after a choice is made in VerticalTitleUpdater.
            if (mOrgGeneralSetting.verticalType == "askEveryTime")
                // On this path no vertical read is started here and the title stays as set by
                // setupToolbar; what follows depends on the choice handled by
                // VerticalTitleUpdater.
                WorkFlowUtils.selectVerticalType(
                    this@AutomotiveSettingsActivity, mOrgGeneralSetting,
                    VerticalTitleUpdater(this@AutomotiveSettingsActivity)
                )
            else {
                // From here on the id is used by initUI for per-vertical visibility, by the
                // sub-screen launchers and by save as the key for updateVerticalSetting.
                mVerticalTypeId = mOrgGeneralSetting.verticalType
                // Reads this vertical's settings once; the next link of the chain continues in
                // mVerticalSettingsListener.
                DbVerticals(mVerticalTypeId).verticalSettings
                    .addListenerForSingleValueEvent(mVerticalSettingsListener)

                // Capitalize the vertical name for the title
                var verticalsName =  mVerticalTypeId.lowercase()
                // Worked example: "cars" gives "Cars Settings", and "SUV" is lowercased to "suv"
                // and then gives "Suv Settings". The length check keeps an empty id from failing
                // on index 0; in that case the title is " Settings".
                if (verticalsName.length > 0)
                    verticalsName = verticalsName[0].toString().uppercase() +
                        verticalsName.substring(1)

                setTitle("$verticalsName Settings")
            }
        }

        // Any failed read in the chain closes the screen, since no widget is filled until all
        // three reads succeed.
        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    /**
     * Empty until the general-settings listener copies the vertical type in. initUI treats an
     * empty id the same as "cars" and shows the car-only rows.
     */
    internal var mVerticalTypeId: String = ""
    /**
     * Second link of the chain: it fills the vertical pair the same way as the general pair, then
     * requests the language list.
     */
    internal val mVerticalSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mNewVerticalSetting = UserSettingPack()
            mNewVerticalSetting.fillFromDataSnapshot(dataSnapshot)

            mOrgVerticalSetting = UserSettingPack()
            mOrgVerticalSetting.fillFromDataSnapshot(dataSnapshot)

            // The language read is started only here, so by the time initUI runs both settings
            // pairs are set.
            DbRef.getInstance().languageRef
                .addListenerForSingleValueEvent(mLanguageListener)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    /**
     * Third and last settings link; it builds the language list and then brings the screen to
     * life.
     */
    private val mLanguageListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val tempList = ArrayList<LanguagePack>()
            for (langPack in dataSnapshot.children) {
                val languagePack = LanguagePack()
                languagePack.fillFromDataSnapshot(langPack)
                // Inactive languages are dropped, so neither initUI nor the language dialog can
                // offer or display them.
                if (languagePack.isActive)
                    tempList.add(languagePack)
            }
            // addAll appends to the existing list; the single-value listener delivers once, so the
            // list is built only once per screen.
            mLanguages.addAll(tempList.sortedBy { it.name })
            // initUI must run before initEvents. Setting checked states with listeners already
            // attached would fire them, for example opening the panoramic info dialog for a
            // panoramic interior setting or the 2FA dialog for an enabled 2FA switch.
            initUI()
            initEvents()
            // Runs after the UI is built, so a declined 2FA prompt closes an already filled
            // screen.
            check2FA()
            // The demo model is fetched last; loadDemoModel reads mNewVerticalSetting, which is
            // set by this point.
            DbRef.getInstance().demoModelRef
                .addListenerForSingleValueEvent(mDemoModelListener)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    /**
     * Filled in place by mDemoModelListener and then passed to the download and the 360 viewer.
     */
    private val mDemoModel = ModelPack()
    private val mDemoModelListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mDemoModel.fillFromDataSnapshot(dataSnapshot)
            loadDemoModel()
        }

        // On failure loadDemoModel never runs, so the loading spinner is never shown and the
        // viewer stays uninitialized; the rest of the screen is unaffected.
        override fun onCancelled(databaseError: DatabaseError) {}
    }

    /**
     * Order matters: views must be bound (setupUI) before initSeekbars touches them, and both
     * happen before the first read, whose callbacks fill those views.
     */
    override fun onCreateConnectionActivity(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_automotive_settings)
        mPMgr = PrefManager(this)
        setupToolbar()
        setupUI()
        initSeekbars()
        // Starts the load chain; everything else on screen is filled from its callbacks.
        DbRef.getInstance().generalUserSettingRef.addListenerForSingleValueEvent(
            mGeneralSettingsListener
        )
    }

    /**
     * Gates the whole screen behind a 2FA dialog when the stored general setting requires it. It
     * reads the original pack, so toggling the switch on this screen does not affect this check.
     */
    private fun check2FA() {
        if (!mOrgGeneralSetting.isSettingsTFAEnabled)
            return
        val context = this
        // Mode 3 is passed here, while check2AF passes 1 or 2 when the switch is toggled. Only a
        // negative action closes the screen; any other action leaves it open.
        DialogHelper.show2AF(
            this, 3
        ) { _, which ->
            if (which == DialogAction.NEGATIVE) context.finish()
        }
    }

    /**
     * Active languages sorted by name, filled once by mLanguageListener. initUI and the language
     * dialog fall back to first(), which throws if no active language was loaded.
     */
    private var mLanguages = ArrayList<LanguagePack>()
    private fun setupToolbar() {
        val actionBar = supportActionBar
        // The non-null assertion requires the activity theme to supply an action bar.
        actionBar!!.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        // Placeholder title, replaced with the vertical's name once the general settings name a
        // vertical.
        setTitle("General Settings")
    }

    /**
     * Binds the view fields to the layout. It must run before initSeekbars, initUI and initEvents,
     * which use the fields without checks.
     */
    private fun setupUI() {
        sbi_hotspot_default_glo = findViewById(R.id.sbi_hotspot_default_glo)
        sbi_ex_default_glo = findViewById(R.id.sbi_ex_default_glo)
        tv_default_thumb = findViewById(R.id.tv_default_thumb)
        loading_demo_model = findViewById(R.id.loading_demo_model)
        img360_model_viewer = findViewById(R.id.img360_model_viewer)
        tv_default_language = findViewById(R.id.tv_default_language)
        rb_uk = findViewById(R.id.rb_uk)
        rb_usa = findViewById(R.id.rb_usa)
        rb_capture_type_select = findViewById(R.id.rb_capture_type_select)
        rb_turntable = findViewById(R.id.rb_turntable)
        rb_walkaround = findViewById(R.id.rb_walkaround)
        tv_default_fixed_aspect_ratio = findViewById(R.id.tv_default_fixed_aspect_ratio)
        tv_upload_size = findViewById(R.id.tv_upload_size)
        tv_default_privacy_status = findViewById(R.id.tv_default_privacy_status)
        rb_theme_text_white = findViewById(R.id.rb_theme_text_white)
        rb_theme_text_black = findViewById(R.id.rb_theme_text_black)
        cv_theme_color = findViewById(R.id.cv_theme_color)
        tv_hotspot_default_icon = findViewById(R.id.tv_hotspot_default_icon)
        cv_hotspot_default_color = findViewById(R.id.cv_hotspot_default_color)
        switch_blur_plate_enable = findViewById(R.id.switch_blur_plate_enable)
        switch_in_capture_enable = findViewById(R.id.switch_in_capture_enable)
        rb_in_2d = findViewById(R.id.rb_in_2d)
        rb_in_panoramic = findViewById(R.id.rb_in_panoramic)
        rb_in_2d = findViewById(R.id.rb_in_2d)
        rb_in_panoramic = findViewById(R.id.rb_in_panoramic)
        iv_in_2d = findViewById(R.id.iv_in_2d)
        iv_in_panoramic = findViewById(R.id.iv_in_panoramic)
        switch_two_step_auth_enable = findViewById(R.id.switch_two_step_auth_enable)
        switch_scan_documents = findViewById(R.id.switch_scan_documents)
        switch_car_specs_enable = findViewById(R.id.switch_car_specs_enable)
        switch_feature_report_enable = findViewById(R.id.switch_feature_report_enable)
        switch_vin_correction_enable = findViewById(R.id.switch_vin_correction_enable)
        rb_condition_360spin = findViewById(R.id.rb_condition_360spin)
        rb_condition_2d = findViewById(R.id.rb_condition_2d)
        rb_condition_no_mapping = findViewById(R.id.rb_condition_no_mapping)
        iv_condition_360spin = findViewById(R.id.iv_condition_360spin)
        iv_condition_2d = findViewById(R.id.iv_condition_2d)
        iv_condition_no_mapping = findViewById(R.id.iv_condition_no_mapping)
        switch_in_condition_report_enable = findViewById(R.id.switch_in_condition_report_enable)
        switch_ex_condition_report_enable = findViewById(R.id.switch_ex_condition_report_enable)
        rb_condition_360spin = findViewById(R.id.rb_condition_360spin)
        rb_condition_2d = findViewById(R.id.rb_condition_2d)
        rb_condition_no_mapping = findViewById(R.id.rb_condition_no_mapping)
        iv_condition_360spin = findViewById(R.id.iv_condition_360spin)
        iv_condition_2d = findViewById(R.id.iv_condition_2d)
        iv_condition_no_mapping = findViewById(R.id.iv_condition_no_mapping)
        switch_in_condition_report_enable = findViewById(R.id.switch_in_condition_report_enable)
        switch_ex_condition_report_enable = findViewById(R.id.switch_ex_condition_report_enable)
        switch_exterior_photos_enable = findViewById(R.id.switch_exterior_photos_enable)
        switch_interior_photos_enable = findViewById(R.id.switch_interior_photos_enable)
        switch_panorama_photos_enable = findViewById(R.id.switch_panorama_photos_enable)
        switch_color_correction_enable = findViewById(R.id.switch_color_correction_enable)
        tv_default_damage_icon = findViewById(R.id.tv_default_damage_icon)
        cv_default_damage_color = findViewById(R.id.cv_default_damage_color)
        scroll_view = findViewById(R.id.scroll_view)
        switch_promotional_enable = findViewById(R.id.switch_promotional_enable)
        switch_advance_vin_decipher = findViewById(R.id.switch_advance_vin_decipher)
        tv_360exterior_camera_type = findViewById(R.id.tv_360exterior_camera_type)
        tv_hdr = findViewById(R.id.tv_hdr)
        switch_hdr_enable = findViewById(R.id.switch_hdr_enable)
        btn_language = findViewById(R.id.btn_language)
        iv_us = findViewById(R.id.iv_us)
        iv_uk = findViewById(R.id.iv_uk)
        iv_capture_type_select = findViewById(R.id.iv_capture_type_select)
        iv_turntable = findViewById(R.id.iv_turntable)
        iv_walkaround = findViewById(R.id.iv_walkaround)
        tv_upload_size_hint = findViewById(R.id.tv_upload_size_hint)
        btn_default_fixed_aspect_ratio = findViewById(R.id.btn_default_fixed_aspect_ratio)
        btn_360exterior_camera_type = findViewById(R.id.btn_360exterior_camera_type)
        btn_upload_size = findViewById(R.id.btn_upload_size)
        btn_upload_size = findViewById(R.id.btn_upload_size)
        btn_default_privacy_status = findViewById(R.id.btn_default_privacy_status)
        btn_theme_color = findViewById(R.id.btn_theme_color)
        btn_hotspot_default_icon = findViewById(R.id.btn_hotspot_default_icon)
        btn_hotspot_default_color = findViewById(R.id.btn_hotspot_default_color)
        btn_banner_images = findViewById(R.id.btn_banner_images)
        btn_virtual_turntable = findViewById(R.id.btn_virtual_turntable)
        iv_in_panoramic_info = findViewById(R.id.iv_in_panoramic_info)
        tv_theme_preview = findViewById(R.id.tv_theme_preview)
        btn_feature_rep = findViewById(R.id.btn_feature_rep)
        btn_default_desc = findViewById(R.id.btn_default_desc)
        btn_car_specs = findViewById(R.id.btn_car_specs)
        btn_condition_default_color = findViewById(R.id.btn_condition_default_color)
        btn_condition_default_icon = findViewById(R.id.btn_condition_default_icon)
        btn_promotional_photos = findViewById(R.id.btn_promotional_photos)
        btn_interior_photos = findViewById(R.id.btn_interior_photos)
        btn_panorama_photos = findViewById(R.id.btn_panorama_photos)
        btn_exterior_photos = findViewById(R.id.btn_exterior_photos)
        cv_interior_hotspot_view = findViewById(R.id.cv_interior_hotspot_view)
        cv_background = findViewById(R.id.cv_background)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
        {
            // Routed through onBackPressed so the unsaved-changes prompt also appears for the
            // toolbar arrow.
            onBackPressed()
            return true
        }

        if (item.itemId == R.id.action_save)
        {
            // Before the vertical settings arrive, the packs save needs are unset. The tap is
            // still consumed (true is returned) but nothing is saved. mOrgVerticalSetting is set
            // in the same callback as mNewVerticalSetting, so its state stands for both.
            if (!::mOrgVerticalSetting.isInitialized) return true
            // false keeps the screen open after saving, while the back-button path passes true to
            // close it.
            save(false)
            return true
        }

        // Unhandled items go on to the default menu handling.
        return false
    }

    private fun initSeekbars() {
        // Intervals are set before initUI assigns the progress values and before initEvents
        // attaches the progress listeners.
        sbi_hotspot_default_glo.setIntervals(AutomotiveSettingsActivityHotspotIntervals())
        sbi_ex_default_glo.setIntervals(AutomotiveSettingsActivityExIntervals())
    }

    /**
     * Downloads the smallest variant of the demo model and turns the 360 viewer into a picker for
     * the vertical's default starting frame. Clicks edit mNewVerticalSetting.defaultThumbNumber,
     * which is saved with the rest of the vertical settings.
     */
    private fun loadDemoModel(){
        loading_demo_model.visibility = View.VISIBLE
        tv_default_thumb.visibility = View.GONE

        // Only onFinish is used; progress updates are ignored, so the spinner simply stays until
        // the download ends.
        StorageRef.getInstance().downloadSmallestModel(SaveManager(this), mDemoModel, object : DownloadModelListener {
            override fun onProgress(frameRate: Int, frameNumber: Int, progress: Double, result: Boolean) {
            }

            override fun onFinish(downloadedFileCount: Int) {

                // The model pack is given the saved default frame before the viewer is initialized
                // with that pack.
                mDemoModel.thumbFrameNumber = mNewVerticalSetting.defaultThumbNumber
                loading_demo_model.visibility = View.GONE
                tv_default_thumb.visibility = View.VISIBLE
                img360_model_viewer.initialize(mDemoModel.smallestFileName,mDemoModel)
                img360_model_viewer.showFrameNumber(true)

                // Highlight the label when the shown frame is the saved starting position
                img360_model_viewer.frameChangeListener = Image360FrameChangeListener {

                    // Worked example: with a saved default of 12, showing frame 12 gives the first
                    // color and "Current Starting Position". Turning to frame 13 gives the second
                    // color and "Set as Default Starting Position".
                    if (it == mNewVerticalSetting.defaultThumbNumber){
                        tv_default_thumb.setTextColor(Color.parseColor("#009687"))
                        img360_model_viewer.setFrameNumberColor("#009687")
                        tv_default_thumb.text = "Current Starting Position"
                    }else {
                        tv_default_thumb.setTextColor(Color.parseColor("#796eff"))
                        img360_model_viewer.setFrameNumberColor("#796eff")
                        tv_default_thumb.text = "Set as Default Starting Position"
                    }
                }

                tv_default_thumb.setOnClickListener{
                    // Takes the frame currently on screen as the new default.
                    mNewVerticalSetting.defaultThumbNumber = img360_model_viewer.currentFrameNo
                    // The viewer's frame has not changed on a click, so the listener is called by
                    // hand to switch the label to the "current" state at once.
                    img360_model_viewer.frameChangeListener.onFrameChange(mNewVerticalSetting.defaultThumbNumber)
                }

                // Paints the initial label state, since no frame change has happened yet.
                img360_model_viewer.frameChangeListener.onFrameChange(mNewVerticalSetting.defaultThumbNumber)
            }
        })
    }

    private fun initUI() {
        // Any named vertical other than "cars" hides the 2D condition row, both VIN rows and
        // cv_background. An empty id or "cars" shows them. The else branch also restores them if
        // the screen's views had been hidden before.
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
        // Picks the language whose id matches the stored capture language, else the first in name
        // order. For example, a stored id that is no longer active shows the alphabetically first
        // active title.
        tv_default_language.text = "${(mLanguages.firstOrNull { it.id == mOrgGeneralSetting.captureLanguage.id } ?: mLanguages.first()).title}"
        // The two drive-side radios are set as exact opposites from one boolean, so exactly one
        // starts checked.
        rb_uk.isChecked = mNewVerticalSetting.isRightHandDrive
        rb_usa.isChecked = !mNewVerticalSetting.isRightHandDrive
        // Exact comparisons against the three constants; a stored capture type matching none of
        // them leaves all three radios unchecked.
        rb_capture_type_select.isChecked = mNewVerticalSetting.captureType == UserSettingPack.CAPTURE_TYPE_ASKEVERYTIME
        rb_turntable.isChecked = mNewVerticalSetting.captureType == UserSettingPack.CAPTURE_TYPE_TURNTABLE
        rb_walkaround.isChecked = mNewVerticalSetting.captureType == UserSettingPack.CAPTURE_TYPE_WALKAROUND

        val textSpans = SpannableString("Walk-around\nVirtual Turntable")
        // "Walk-around" is 11 characters, so indices 0 to 11 keep normal size. The newline and
        // "Virtual Turntable" that follow are drawn at 70%.
        textSpans.setSpan(RelativeSizeSpan(1f), 0, 11, 0)
        textSpans.setSpan(RelativeSizeSpan(.7f), 11, textSpans.length, 0)
        rb_walkaround.text = textSpans
        // The aspect ratio, upload size and language come from the general settings; most other
        // rows come from the vertical settings.
        tv_default_fixed_aspect_ratio.text = getAspectRatioText(mOrgGeneralSetting.defaultFixedAspectRatio)
        // This call may rewrite mNewVerticalSetting.ex360CameraType with the resolved camera's
        // title, not just fill the label.
        setup360ExteriorCameraTypeUI()
        tv_upload_size.text = mOrgGeneralSetting.modelSize
        tv_default_privacy_status.text = mNewVerticalSetting.capturePermissionState
        // theme
        setColor(mPMgr.userProfile.themeBgColor!!, cv_theme_color)
        // The theme text radios and the theme color come from the stored user profile, not from
        // either settings pack, and are not part of the unsaved-changes check.
        rb_theme_text_white.isChecked = mPMgr.userProfile.isThemeTextWhite
        rb_theme_text_black.isChecked = !mPMgr.userProfile.isThemeTextWhite
        onThemeChanged()
        // hotspot
        setIcon(mNewVerticalSetting.defaultHotspotIcon, tv_hotspot_default_icon)
        // Hotspot icon and color use the same setIcon/setColor helpers as the condition defaults
        // below, so an empty icon shows "auto".
        setColor(mNewVerticalSetting.defaultHotspotColor, cv_hotspot_default_color)
        // exterior capture
        switch_blur_plate_enable.isChecked = mNewVerticalSetting.isAutoBlurPlate
        // interior capture
        switch_in_capture_enable.isChecked = !mNewVerticalSetting.isInteriorCaptureDisabled
        // Case-insensitive match, so "2D" or "Panoramic" also select a radio. Any other value
        // leaves both unchecked.
        rb_in_2d.isChecked = "2d".equals(mNewVerticalSetting.interiorCaptureType, true)
        rb_in_panoramic.isChecked = "panoramic".equals(mNewVerticalSetting.interiorCaptureType, true)
        // The interior type radios and their images are enabled only while interior capture is on,
        // the same rule the interior switch's listener keeps later.
        rb_in_2d.isEnabled = !mNewVerticalSetting.isInteriorCaptureDisabled
        rb_in_panoramic.isEnabled = !mNewVerticalSetting.isInteriorCaptureDisabled
        iv_in_2d.isEnabled = !mNewVerticalSetting.isInteriorCaptureDisabled
        iv_in_panoramic.isEnabled = !mNewVerticalSetting.isInteriorCaptureDisabled
        // other exterior/interior/panorama capture
        switch_exterior_photos_enable.isChecked = !mNewVerticalSetting.isExPhotosDisable
        // Each gallery switch shows the inverse of its stored "disable" flag, so a switch that is
        // on means the flag is false.
        switch_interior_photos_enable.isChecked= !mNewVerticalSetting.isInPhotosDisable
        switch_panorama_photos_enable.isChecked= !mNewVerticalSetting.isPanoramaPhotosDisable
        switch_promotional_enable.isChecked= !mNewVerticalSetting.isPromotionalImagesDisable
        // color correction disable
        switch_color_correction_enable.isChecked = !mNewVerticalSetting.isColorCorrectionDisabled
        // HDR
        initHDRUI()
        // glo
        sbi_hotspot_default_glo.progress = mNewVerticalSetting.hotspotGloFilterValue
        // Progress is assigned before initEvents attaches the progress listeners, so these
        // assignments do not write back into the pack.
        sbi_ex_default_glo.progress = mNewVerticalSetting.exteriorGloFilterValue
        // ex condition
        rb_condition_360spin.isChecked = mNewVerticalSetting.exConditionType == "3d"
        // Unlike the interior type, these comparisons are case-sensitive and must match the "3d",
        // "2d" and "gallery" strings the condition radios later store.
        rb_condition_2d.isChecked = mNewVerticalSetting.exConditionType == "2d"
        rb_condition_no_mapping.isChecked = mNewVerticalSetting.exConditionType == "gallery"
        // condition
        setIcon(mNewVerticalSetting.defaultConditionIcon, tv_default_damage_icon)
        // Condition icon and color share setIcon/setColor with the hotspot defaults.
        setColor(mNewVerticalSetting.defaultConditionColor, cv_default_damage_color)
        switch_ex_condition_report_enable.isChecked = !mNewVerticalSetting.isExConditionDisable
        switch_in_condition_report_enable.isChecked = !mNewVerticalSetting.isInConditionDisable
        // The condition type radios and images follow the exterior condition switch: disabled
        // while the exterior report is off, the same rule its listener keeps.
        rb_condition_360spin.isEnabled = !mNewVerticalSetting.isExConditionDisable
        rb_condition_2d.isEnabled = !mNewVerticalSetting.isExConditionDisable
        rb_condition_no_mapping.isEnabled = !mNewVerticalSetting.isExConditionDisable
        iv_condition_360spin.isEnabled = !mNewVerticalSetting.isExConditionDisable
        iv_condition_2d.isEnabled = !mNewVerticalSetting.isExConditionDisable
        iv_condition_no_mapping.isEnabled = !mNewVerticalSetting.isExConditionDisable
        // Specs
        switch_car_specs_enable.isChecked = !mNewVerticalSetting.isCarSpecsDisable
        // Inverse mapping again: a switch that is on means the "disable" flag is false.
        switch_feature_report_enable.isChecked = !mNewVerticalSetting.isFeatureDisable
        // VIN automated correction and vin decipher
        switch_vin_correction_enable.isChecked = !mNewVerticalSetting.isVinCorrectionDisabled
        // Advanced VIN decipher is stored as a positive "enabled" flag, unlike the VIN correction
        // switch above it.
        switch_advance_vin_decipher.isChecked = mNewVerticalSetting.isAdvanceVinDecipherEnabled
        // Scan Documents
        switch_scan_documents.isChecked = mNewVerticalSetting.isRenleDorEnabled
        // TFA
        switch_two_step_auth_enable.isChecked = mOrgGeneralSetting.isSettingsTFAEnabled
    }

    /**
     * Resolves the stored 360 camera type against this device's cameras through CameraHelper. The
     * resolved type's title is written back into the editable pack, and its display title is
     * shown. Any exception leaves both the label and the stored value as they were.
     */
    private fun setup360ExteriorCameraTypeUI() {
        val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraHelper = CameraHelper(cameraManager)
            val cameraInfo = cameraHelper.properCamera(mNewVerticalSetting.ex360CameraType)
            // Writing back here means the editable pack holds the resolved camera's title even if
            // the user never opens the camera picker.
            this.mNewVerticalSetting.ex360CameraType = cameraInfo.cameraType.title
            tv_360exterior_camera_type.text = cameraInfo.cameraType.displayTitle
        }
        catch (e : Exception){

        }
    }

    /**
     * Shown for rows that cannot be edited on this screen (banners, virtual turntable, promotional
     * photos, car specs).
     */
    private fun useWebApp () {
        DialogHelper.showAlertDialog (this,
                null,
                "Please use the web application to change this setting.",
                "Got It!")
    }

    /**
     * Shows the HDR switch only as usable when camera "0" lists the HDR scene mode. Any exception
     * while reading it, such as that camera id being absent, counts as unsupported.
     */
    private fun initHDRUI() {
        val cameraManager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val deviceSupported = try {
            val cc = cameraManager.getCameraCharacteristics("0")
            // 18 is CONTROL_SCENE_MODE_HDR
            cc.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)?.contains(18) ?: false
        } catch (e: Exception) {
            // A failed camera query is treated as no HDR support, never as a crash.
            false
        }
        // True only when the setting has HDR on and the device supports it; it becomes the
        // switch's checked state.
        val disable = !mNewVerticalSetting.isHdrDisable && deviceSupported

        // On supported devices the label is the plain title; otherwise a smaller second line
        // explains why the switch is greyed out.
        if (deviceSupported)
            tv_hdr.text = "Spin Photo HDR"
        else {
            val s = "Spin Photo HDR\nYour device doesn't support HDR mode"
            val str = SpannableString(s)
            // "Spin Photo HDR" is 14 characters, so the span covers the newline and the
            // explanation, which are drawn at 80%.
            str.setSpan(RelativeSizeSpan(0.8f), 14, s.length, 0)
            tv_hdr.text = str
        }
        // On unsupported devices the switch cannot be toggled at all.
        switch_hdr_enable.isEnabled = deviceSupported
        switch_hdr_enable.isChecked = disable
        // Worked example: HDR on in the setting but unsupported leaves the switch off, and
        // isHdrDisable becomes true in the editable pack. The same setting on a supported device
        // leaves the switch on and the flag false.
        mNewVerticalSetting.isHdrDisable = !disable
    }


    /**
     * Attaches every widget listener. It runs once, after initUI, so only user actions (and the
     * programmatic changes made inside these listeners) reach them. Nearly all listeners write to
     * mNewVerticalSetting or mNewGeneralSetting only, leaving persistence to save.
     */
    private fun initEvents() {
        // Language
        btn_language.setOnClickListener{
            // The dialog lists titles in mLanguages order, which is sorted by name.
            val languagesStr = ArrayList<String>()
            for (l in mLanguages) {
                languagesStr.add(l.title)
            }
            val langList = ListDialog(this, languagesStr)
            langList.setListener { baseAdapter, view, i, language ->      // onItemClick
                val defltLanguage = mLanguages.find { it.title == language }
                        ?: mLanguages.first()
                // The choice is looked up by title, so with duplicate titles the first in name
                // order wins; an unmatched title falls back to the first language.
                tv_default_language.text = defltLanguage.title
                // Language is a general setting, not a per-vertical one.
                mNewGeneralSetting.captureLanguage = defltLanguage
            }
            langList.show("Select Language")
        }

        // US / UK
        val rbUsUk = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // Only the radio being checked acts. Unchecking its partner re-enters this
                // listener with isChecked false and does nothing, which keeps the two radios
                // mutually exclusive without a loop.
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

        // The flag images just check their radio, so they go through the same listener and update
        // the pack the same way.
        iv_us.setOnClickListener { rb_usa.isChecked = true }
        iv_uk.setOnClickListener { rb_uk.isChecked = true }

        // Capture Type Selector / Turntable / Walk Around
        val rbCaptureType = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // Each branch stores its constant and unchecks the other two radios. Those uncheck
                // calls re-enter the listener with false and are ignored.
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

        // Image taps route through the radio listener, like the flag images.
        iv_capture_type_select.setOnClickListener { rb_capture_type_select.isChecked = true }
        iv_turntable.setOnClickListener { rb_turntable.isChecked = true }
        iv_walkaround.setOnClickListener { rb_walkaround.isChecked = true }

        // Default Capture - Model Aspect Ratio
        btn_default_fixed_aspect_ratio.setOnClickListener {
            // The three titles must all be keys of aspectRatioTitleMap, since the lookup below
            // asserts non-null.
            val aspectRatio = ArrayList<String>()
            aspectRatio.add("4:3")
            aspectRatio.add("3:2")
            aspectRatio.add("16:9")
            val modelSizeDialog = ListDialog(this, aspectRatio)
            modelSizeDialog.setListener { baseAdapter, view, i, s ->
                val aspectRatioValue = aspectRatioTitleMap[s]!!
                // The comparison is against the editable value, so re-picking the current ratio
                // changes nothing and shows no confirmation dialog.
                if (aspectRatioValue != mNewGeneralSetting.defaultFixedAspectRatio) {
                    onAspectRatioChanged(aspectRatioValue, s!!)
                }
            }
            modelSizeDialog.show("Model Aspect Ratio")
        }

        // 360 Exterior Camera Type
        btn_360exterior_camera_type.setOnClickListener {
            // Opens the camera preview for a result; the chosen camera comes back in
            // onActivityResult under REQUEST_CODE_360CAMERA_TYPE.
            CameraPreviewActivity.startByType(this, mNewVerticalSetting.ex360CameraType, REQUEST_CODE_360CAMERA_TYPE)
        }

        // Upload Size hint
        tv_upload_size_hint.setOnClickListener {
            val hintMessage = "The Lower resolution, " + "The Higher loading speed"
            DialogHelper.showAlertDialog(this, "Upload Size", hintMessage, "Got IT")
        }

        // Upload Size
        btn_upload_size.setOnClickListener {
            // The chosen label string itself is stored as modelSize, so the stored value is
            // exactly "Full-HD", "2K" or "4K".
            val uploadSize = ListDialog(this, "Full-HD", "2K", "4K")
            uploadSize.setListener { baseAdapter, view, i, s ->      // onItemClick
                mNewGeneralSetting.modelSize = s!!
                // modelSize is a general setting, and it drives the upload size label shown in
                // initUI.
                tv_upload_size.text = mNewGeneralSetting.modelSize
            }
            uploadSize.show("Spin Resolution")
        }

        // Default Privacy Status
        btn_default_privacy_status.setOnClickListener {
            // The choice is stored lowercased with the default locale, so "Public" is stored and
            // shown as "public".
            val uploadSize = ListDialog(this, "Private", "Public")
            uploadSize.setListener { baseAdapter, view, i, s ->      // onItemClick
                mNewVerticalSetting.capturePermissionState = s!!.lowercase(Locale.getDefault())
                tv_default_privacy_status.text = mNewVerticalSetting.capturePermissionState
            }
            uploadSize.show("Default Privacy Status")
        }

        // Color Theme
        val rbThemeColor = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (!isChecked) {
                // Unchecking fires this listener as well; only the newly checked radio acts.
                return@OnCheckedChangeListener
            }
            // The profile is read, changed and written back to PrefManager, then sent to the
            // database at once. This path bypasses save and the unsaved-changes check.
            val user = mPMgr.userProfile
            user.isThemeTextWhite = compoundButton.id == R.id.rb_theme_text_white
            mPMgr.userProfile = user

            mDBRef.updateThemeTextColor(mPMgr.userProfile.isThemeTextWhite)
            // Recolors the preview from the profile just written.
            onThemeChanged()
        }
        rb_theme_text_white.setOnCheckedChangeListener(rbThemeColor)
        rb_theme_text_black.setOnCheckedChangeListener(rbThemeColor)

        // Theme Background color
        btn_theme_color.setOnClickListener {
            // A throwaway HotspotPack carries the current theme color into the picker; the result
            // is handled by ThemeColorPickerListener with this activity.
            val packTmp = HotspotPack()
            packTmp.setColor(mPMgr.userProfile.themeBgColor)

            val dialog = ColorPickerDialog(this, packTmp)
            dialog.setListener(ThemeColorPickerListener(this))
            dialog.show()
        }

        // Default Interior Hotspot
        btn_hotspot_default_icon.setOnClickListener {
            // The stored icon goes through a HotspotPack first, and the pack's icon is what the
            // icon dialog starts from.
            val pack = HotspotPack()
            pack.setIcon(mNewVerticalSetting.defaultHotspotIcon)

            HotspotCustomIconDialog(this, pack.icon, HotspotIconListener(this)).show()
        }
        btn_hotspot_default_color.setOnClickListener {
            // Same temporary-pack pattern as the theme color, with the result going to
            // HotspotColorPickerListener.
            val packTmp = HotspotPack()
            packTmp.setColor(mNewVerticalSetting.defaultHotspotColor)

            val dialog = ColorPickerDialog(this, packTmp)
            dialog.setListener(HotspotColorPickerListener(this))
            dialog.show()
        }

        // Hide items - general
        btn_banner_images.setOnClickListener { useWebApp() }
        // Stored directly as a positive flag, with no inversion.
        switch_blur_plate_enable.setOnCheckedChangeListener { compoundButton, isChecked -> mNewVerticalSetting.isAutoBlurPlate = isChecked }
        // Virtual Turntable
        btn_virtual_turntable.setOnClickListener{
        // Not editable here; only points the user to the web application.
        useWebApp()
        }

        // Turntable View
        iv_in_panoramic_info.setOnClickListener { DialogHelper.showInteriorPanoramicCapture(this) }
        // Keeps the interior type radios exclusive and ties the panorama photos switch to the
        // choice. 2D turns panorama photos off, and panoramic turns them on and shows the
        // panoramic info dialog.
        val rbInTurntableView = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                when (compoundButton.id) {
                    // Checking rb_in_2d again inside its own branch does not re-enter the listener
                    // with a new state, since it is already checked.
                    R.id.rb_in_2d -> { mNewVerticalSetting.interiorCaptureType = "2d"
                        rb_in_2d.isChecked = true
                        rb_in_panoramic.isChecked = false
                        // Turning the switch off runs its listener's else branch, which sets
                        // isPanoramaPhotosDisable to true.
                        switch_panorama_photos_enable.isChecked = false
                    }
                    R.id.rb_in_panoramic -> { mNewVerticalSetting.interiorCaptureType = "panoramic"
                        rb_in_panoramic.isChecked = true
                        // rb_in_2d is unchecked before the panorama switch is turned on. Otherwise
                        // the switch's listener would see 2D still selected and show its warning
                        // instead of storing isPanoramaPhotosDisable = false.
                        rb_in_2d.isChecked = false
                        switch_panorama_photos_enable.isChecked = true
                        DialogHelper.showInteriorPanoramicCapture(this)
                    }
                }
            }
        }
        // Both radios share one listener, so the stored type always follows the radio that was
        // checked last.
        rb_in_2d.setOnCheckedChangeListener(rbInTurntableView)
        rb_in_panoramic.setOnCheckedChangeListener(rbInTurntableView)

        iv_in_2d.setOnClickListener { rb_in_2d.isChecked = true }
        iv_in_panoramic.setOnClickListener { rb_in_panoramic.isChecked = true }

        // Interior - General
        switch_in_capture_enable.setOnCheckedChangeListener { compoundButton, isChecked ->
            mNewVerticalSetting.isInteriorCaptureDisabled = !isChecked
            // Only enablement follows the switch; the chosen interior type is kept while capture
            // is off.
            rb_in_2d.isEnabled = isChecked
            rb_in_panoramic.isEnabled = isChecked
            iv_in_2d.isEnabled = isChecked
            iv_in_panoramic.isEnabled = isChecked
        }

        // Gallery Items - Capture Gallery Items
        switch_exterior_photos_enable.setOnCheckedChangeListener { compoundButton, isChecked ->
            mNewVerticalSetting.isExPhotosDisable = !isChecked
        }
        // Inverse mapping: the switch on means the "disable" flag is false.
        switch_interior_photos_enable.setOnCheckedChangeListener { compoundButton, isChecked ->
            mNewVerticalSetting.isInPhotosDisable = !isChecked
        }

        // Turning panorama photos on while the interior view is 2D is refused. A dialog explains
        // why, and the switch is reset when the dialog closes.
        switch_panorama_photos_enable.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked && rb_in_2d.isChecked) {
                // Shown only when turning on with 2D selected; in every other case the else branch
                // stores the inverse flag.
                val dialogMessage = "To capture interior panoramic photos, you need to change your \"interior hotspot view\" to 3D(panoramic)"
                // "Go to setting" dismisses the dialog, scrolls to the interior hotspot view and
                // flashes its card.
                DialogHelper.showAlertDialog(this, "", dialogMessage, "Go to setting", "Cancel") { dialogInterface, _ ->
                    DialogHelper.dismissDialog(dialogInterface)

                    // The scroll is posted so it runs on a later pass of the main thread loop
                    // instead of inside the dialog callback. It targets the bottom edge of
                    // cv_background.
                    scroll_view.post {
                        scroll_view.scrollTo(0, cv_background.bottom);
                    }
                    val color = ContextCompat.getColor(this, R.color.drawColor6)
                    val colorWhite = ContextCompat.getColor(this, R.color.white)
                    // The card starts in the highlight color and fades to white over 3500 ms,
                    // drawing the eye to the interior view radios.
                    cv_interior_hotspot_view.setCardBackgroundColor(color)
                    AnimationUtils.transitionColor(cv_interior_hotspot_view, color, colorWhite, 3500)
                }.setOnDismissListener { switch_panorama_photos_enable.isChecked = false }
            } else mNewVerticalSetting.isPanoramaPhotosDisable = !isChecked
        }
        // Inverse mapping like the other gallery switches.
        switch_promotional_enable.setOnCheckedChangeListener { compoundButton, isChecked ->
            mNewVerticalSetting.isPromotionalImagesDisable = !isChecked
        }

        // Gallery Items - Capture Gallery Items - Go to settings
        btn_exterior_photos.setOnClickListener { HSTemplateSettingActivity.start(this, HSTemplateSettingActivity.EXTERIORS, mVerticalTypeId)}
        // Each template screen is opened for this vertical, so gallery templates are edited per
        // vertical.
        btn_panorama_photos.setOnClickListener { HSTemplateSettingActivity.start(this, HSTemplateSettingActivity.PANORAMAS, mVerticalTypeId)}
        btn_interior_photos.setOnClickListener { HSTemplateSettingActivity.start(this, HSTemplateSettingActivity.INTERIORS, mVerticalTypeId)}
        // Promotional photos are only enabled or disabled here; their content is managed
        // elsewhere.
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
            // Every progress change is stored, whether or not it came from the user.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                mNewVerticalSetting.exteriorGloFilterValue = progress
            }
        })

        // Default Glossiness - hotspot
        sbi_hotspot_default_glo.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            // Same as the exterior seekbar: every progress change is stored.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                mNewVerticalSetting.hotspotGloFilterValue = progress
            }
        })

        // Condition Report - type
        val rbExCondViewType = CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // Stores "3d", "2d" or "gallery", the same strings initUI compares against, and
                // keeps exactly one of the three radios checked.
                when (compoundButton.id) {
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
        // One shared listener keeps the three condition radios exclusive.
        rb_condition_360spin.setOnCheckedChangeListener(rbExCondViewType)
        rb_condition_2d.setOnCheckedChangeListener(rbExCondViewType)
        rb_condition_no_mapping.setOnCheckedChangeListener(rbExCondViewType)

        // Image taps check their radio and go through the same listener.
        iv_condition_360spin.setOnClickListener { rb_condition_360spin.isChecked = true }
        iv_condition_2d.setOnClickListener { rb_condition_2d.isChecked = true }
        iv_condition_no_mapping.setOnClickListener { rb_condition_no_mapping.isChecked = true }


        // Condition Report - icon
        btn_condition_default_icon.setOnClickListener {
            // Unlike the hotspot icon, the stored condition icon string is passed to the dialog
            // directly.
            HotspotCustomIconDialog(this, mNewVerticalSetting.defaultConditionIcon, ConditionIconListener(this)).show()
        }
        // Condition Report - color
        btn_condition_default_color.setOnClickListener {
            // Same temporary-pack color picker pattern, with the result going to
            // ConditionColorPickerListener.
            val packTmp = HotspotPack()
            packTmp.setColor(mNewVerticalSetting.defaultConditionColor)

            val dialog = ColorPickerDialog(this, packTmp)
            dialog.setListener(ConditionColorPickerListener(this))
            dialog.show()

        }

        // Condition Report - enable
        switch_ex_condition_report_enable.setOnCheckedChangeListener { buttonView, isChecked ->
            mNewVerticalSetting.isExConditionDisable = !isChecked
            // Same enable rule as initUI: the condition type controls are usable only while the
            // exterior condition report is on. The stored type is kept when the report is off.
            rb_condition_360spin.isEnabled = isChecked
            rb_condition_2d.isEnabled = isChecked
            rb_condition_no_mapping.isEnabled = isChecked
            iv_condition_360spin.isEnabled = isChecked
            iv_condition_2d.isEnabled = isChecked
            iv_condition_no_mapping.isEnabled = isChecked
        }
        // The interior condition switch has no dependent controls; it only stores the inverse
        // flag.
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
            if (isChecked && !SubscriptionWarningHlp(this).isValidVINDecipher(false, true)) {
                // Reverting re-enters this listener with isChecked false, which skips the check
                // and stores false. The return then keeps the outer call from storing anything
                // after that.
                switch_advance_vin_decipher.isChecked = false
                return@setOnCheckedChangeListener
            }
            // Reached when turning off, or when turning on and the subscription check passes.
            mNewVerticalSetting.isAdvanceVinDecipherEnabled = isChecked
        }
        // Document - Scan Documents
        switch_scan_documents.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked && !SubscriptionWarningHlp(this).isValidScanDocuments(false, true)) {
                // Same revert pattern as the VIN decipher switch: the re-entered call stores false
                // for isRenleDorEnabled.
                switch_scan_documents.isChecked = false
                return@setOnCheckedChangeListener
            }
            // Stored as a positive "enabled" flag.
            mNewVerticalSetting.isRenleDorEnabled = isChecked
        }

        // Security
        // 2AF
        switch_two_step_auth_enable.setOnCheckedChangeListener{ buttonView, enable -> check2AF(enable) }
    }

    /**
     * Confirms a 2FA change with a dialog, using mode 1 to enable and 2 to disable. The switch
     * then settles on the confirmed state, and that state is stored in mNewGeneralSetting only, so
     * it reaches the database at save.
     */
    private fun check2AF(enable: Boolean) {
        DialogHelper.show2AF(this,
            if (enable) 1 else 2)
        { _, which ->
            var isSettingsTFAEnabled = enable
            // 먼저 리스너를 제거한다. (java.lang.IllegalStateException: Listeners should not modify the state of the view they are listening atte)
            switch_two_step_auth_enable.setOnCheckedChangeListener(null)

            // Revert the switch unless the dialog was confirmed
            if (which != DialogAction.POSITIVE) {
                // Worked example: turning the switch on and then cancelling gives enable = true,
                // reverted to false; the switch goes back off and the pack stores false.
                isSettingsTFAEnabled = !isSettingsTFAEnabled
            }
            // Changes only the editable general pack, so a confirmed change still counts as
            // unsaved until save runs.
            mNewGeneralSetting.isSettingsTFAEnabled = isSettingsTFAEnabled
            switch_two_step_auth_enable.isChecked = isSettingsTFAEnabled
            // The same handler is re-attached, so the next user toggle goes through check2AF
            // again.
            switch_two_step_auth_enable.setOnCheckedChangeListener { _, isChecked -> check2AF(isChecked) }
        }
    }

    /**
     * An empty or null icon text shows "auto" with no drawable. Any other text is shown as the
     * HotspotPack icon resource drawn at the start side, with the text cleared.
     */
    internal fun setIcon(iconText: String?, tv: TextView) {
        if (iconText.isNullOrEmpty()) {
            tv.text = "auto"
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            tv.text = ""
            val hp = HotspotPack()
            hp.icon = iconText
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(hp.iconRes, 0, 0, 0)
        }
    }

    /**
     * A null color is passed to HotspotPack as an empty string, and the card takes whatever
     * iconColor the pack derives from it.
     */
    internal fun setColor(s: String?, cv: CardView) {
        val hp = HotspotPack()
        hp.color = s?:""
        cv.setCardBackgroundColor(hp.iconColor)
    }

    /**
     * Renders the theme preview from the stored profile: white or black text over the tinted
     * rounded background. The non-null assertion requires the profile to have a theme background
     * color.
     */
    internal fun onThemeChanged() {
        val hp = HotspotPack()
        val bg = mPMgr.userProfile.themeBgColor
        hp.color = bg!!
        val tc = if (mPMgr.userProfile.isThemeTextWhite) {
            Color.WHITE
        } else {
            Color.BLACK
        }
        tv_theme_preview.setTextColor(tc)
        DrawableHelper.withContext(this)
            .withDrawable(R.drawable.selector_rounded_bordered)
            .withColorCode(hp.iconColor)
            .tint()
            .applyToBackground(tv_theme_preview)
    }


    /**
     * Changing the aspect ratio while the vertical has a custom virtual turntable background needs
     * confirmation, because confirming replaces that background with the default one. Without a
     * custom background the current background path is adapted to the new ratio directly.
     */
    private fun onAspectRatioChanged(aspectRatioValue: Double, aspectRatioTitle: String) {
        if (mNewVerticalSetting.isCustomVTBg) {
            val imgPath = mNewVerticalSetting.vtBackgroundFullPath
            val thumbUrl = StorageRef.getInstance().getThumbUrlFromFullPath(imgPath)

            // Only the confirm action applies the change. Closing the dialog any other way leaves
            // the label, the ratio and the background as they were.
            DialogHelper.showConfirmChangeAspectRatioDialog(
                this, thumbUrl, aspectRatioTitle) { dialog, _ ->
                dialog.dismiss()
                updateAspectRatio(true, aspectRatioValue, aspectRatioTitle)
            }
        } else {
            updateAspectRatio(false, aspectRatioValue, aspectRatioTitle)
        }
    }

    /**
     * Updates the label, the vertical's background and the general default aspect ratio together,
     * so the three stay consistent in the editable packs.
     */
    private fun updateAspectRatio(reset: Boolean, aspectRatioValue: Double, aspectRatioTitle: String) {
        tv_default_fixed_aspect_ratio.text = aspectRatioTitle

        // The reset branch swaps in the default background at the new ratio, along with its title.
        // The other branch keeps the current background and asks DbImagePack for its variant at
        // the new ratio.
        if (reset) {
            mNewVerticalSetting.vtBackgroundFullPath =
                DbImagePack.defaultVTT().getFullPath(aspectRatioValue)
            mNewVerticalSetting.vtBackgroundTitle = DbImagePack.defaultVTT().title
            mNewGeneralSetting.defaultFixedAspectRatio = aspectRatioValue
        } else {
            mNewVerticalSetting.vtBackgroundFullPath =
                DbImagePack.getNewAspect(
                    mNewVerticalSetting.vtBackgroundFullPath, aspectRatioValue)
            mNewGeneralSetting.defaultFixedAspectRatio = aspectRatioValue
        }
    }

    /**
     * Handles only the camera picker result; any other request code or a result other than
     * RESULT_OK is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_360CAMERA_TYPE) {
                // A RESULT_OK result must carry data with a "selected_camera_title" extra; the
                // non-null assertion throws otherwise.
                val entry: String = data?.getStringExtra("selected_camera_title")!!
                mNewVerticalSetting.ex360CameraType = entry
                // Re-running the setup resolves the picked title against the device's cameras and
                // refreshes the label.
                setup360ExteriorCameraTypeUI()
            }
        }
    }

    /**
     * Leaves at once when there is nothing to compare. Otherwise it offers to save only if either
     * editable pack differs from its original.
     */
    override fun onBackPressed() {
        // Until the vertical settings arrive nothing can have been edited, so the screen simply
        // closes.
        if (!::mOrgVerticalSetting.isInitialized) {
            finish()
            return
        }

        // Change detection compares JSON strings, so any field difference in either pack counts,
        // including values the screen itself rewrote while filling the UI.
        val orgVerticalSetting = JsonUtil.toJson(mOrgVerticalSetting)
        val newVerticalSetting = JsonUtil.toJson(mNewVerticalSetting)
        val orgGeneralSetting = JsonUtil.toJson(mOrgGeneralSetting)
        val newGeneralSetting = JsonUtil.toJson(mNewGeneralSetting)

        if (orgVerticalSetting == newVerticalSetting &&
            orgGeneralSetting == newGeneralSetting) {
            finish()
            return
        }

        // Three choices: Save runs save(true) and closes after it, Do Not Save closes and drops
        // the edits, and Cancel keeps the screen open.
        MaterialDialog.Builder(this)
            .title("Save")
            .content("Would you like to leave without saving the changes?")
            .positiveText("Save")
            .negativeText("Do Not Save")
            .neutralText("Cancel")
            .onPositive { _, _ -> save(true) }
            .onNegative { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .onNeutral { dialog, _ -> dialog.dismiss() }
            .build().show()
    }

    /**
     * Persists both editable packs, makes them the new originals, and after a fixed delay confirms
     * with a toast. With close set, it then finishes the screen.
     */
    fun save(close: Boolean) {
        // Show the waiting dialog box
        val d = DialogHelper.showWaitingDialog(this, "Saving",
            "Please wait...")

        var isAspectRatioChanged: Boolean

        // The general update is told whether the default aspect ratio differs from the last saved
        // value.
        isAspectRatioChanged =
            mNewGeneralSetting.defaultFixedAspectRatio != mOrgGeneralSetting.defaultFixedAspectRatio

        // The vertical record is written under mVerticalTypeId, so that id must be set before
        // saving.
        mDBRef.updateVerticalSetting(mVerticalTypeId, mNewVerticalSetting)

        mDBRef.updateGeneralSetting(mNewGeneralSetting, isAspectRatioChanged)

        // Copy new data to original data
        var json = JsonUtil.toJson(mNewVerticalSetting)
        // A JSON round trip gives mOrgVerticalSetting its own pack object. Later edits to
        // mNewVerticalSetting therefore count as unsaved again, while onBackPressed sees no
        // difference right after a save.
        mOrgVerticalSetting = JsonUtil.getPack(json, UserSettingPack::class.java)

        // Same copy for the general pair, which also makes the next isAspectRatioChanged compare
        // against what was just saved.
        json = JsonUtil.toJson(mNewGeneralSetting)
        mOrgGeneralSetting = JsonUtil.getPack(json, UserSettingPack::class.java)

        // Close the waiting dialog box and finish
        Handler(Looper.getMainLooper()).postDelayed({
            // The waiting dialog is dismissed on a fixed 1000 ms timer, not on any completion of
            // the two update calls above.
            d.dismiss()
            Toast.makeText(this, "Changes saved.", Toast.LENGTH_SHORT).show()
            if (close) {
                finish()
            }
        }, 1000L)
    }

    /**
     * Request codes used with startActivityForResult; REQUEST_CODE_360CAMERA_TYPE is handled in
     * onActivityResult.
     */
    companion object {
        val REQUEST_CODE_360CAMERA_TYPE = 100
        val REQUEST_CODE_BANNERS = 101

        /**
         * Opens the settings screen for a result under the caller's request code. Members with
         * spin capture get this activity, and everyone else gets AutomotiveBasicSettingsActivity.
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
