/*
 * Shows one step of a multi-step vehicle capture workflow and moves between steps on the same
 * screen, starting other capture activities when the user begins a step. The starting step comes
 * from the intent as a WorkFlowState ordinal, and the vehicle data comes as JSON; the companion
 * start writes both extras in the form onCreate reads them. initState resolves the current,
 * previous and next steps, skipping any step whose preference flag is off. Every navigation (skip,
 * back) re-runs the three initState calls and then initBrearCrumb and initUI, in that order,
 * because both read the resolved states. On the final step the publish options fill
 * mBgRequestModelPack, which is uploaded together with the vehicle data.
 */
package com.selvefen.glo3d.automotive.workflow

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.scan.OnSeekBarChange
import com.selvefen.glo3d.automotive.AutomotivePack
import com.selvefen.glo3d.automotive.CarKindPack
import com.selvefen.glo3d.automotive.capture.PreviewVideoActivity
import com.selvefen.glo3d.automotive.common.UploadTask
import com.selvefen.glo3d.automotive.common.Util
import com.selvefen.glo3d.automotive.exconditionrep.ExConditionRepActivity
import com.selvefen.glo3d.automotive.exteriorhs.HSAttachmentActivity
import com.selvefen.glo3d.automotive.theta360.CapturePanoramaActivity
import com.selvefen.glo3d.automotive.vin.VinNumActivity
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.SeekbarWithIntervals
import com.selvefen.glo3d.view.breadcrumb.BreadCrumbFactrory

/// Activityname: WorkFlowManagerActivity
///
// Scope: The Activity to manager the all progresses
class WorkFlowManagerActivity : AppCompatActivity() {

    /**
     * Hex colours for breadcrumbs before, at and after the current step; parsed with
     * Color.parseColor each time they are used.
     */
    private val breadColorsPassed = "#b09dff"
    private val breadColorsSelected = "#514faa"
    private val breadColorsDefault = "#787778"

    /**
     * Resolved by initState and always set before initBrearCrumb or initUI read them, since
     * onCreate, skip and back each call initState first.
     */
    private lateinit var mCurrentState: WorkFlowState
    private lateinit var mPreviousState: WorkFlowState
    private lateinit var mNextState: WorkFlowState

    /**
     * Collects the publish and background choices from initPublishUI; it is sent with the upload
     * on the SaveTour step.
     */
    private val mBgRequestModelPack: ModelPack = ModelPack()

    /**
     * Decoded from the intent JSON and handed unchanged to every activity that next() or back()
     * starts.
     */
    private lateinit var mAutomotivePack: AutomotivePack

    private lateinit var llPublish: LinearLayout
    private lateinit var tvTitle: TextView
    private lateinit var btnStartOver: Button
    private lateinit var btnBack: Button
    private lateinit var btnNext: Button
    private lateinit var btnSkip: Button
    private lateinit var pref: PrefManager

    /**
     * Builds the cost label shown beside a breadcrumb group, e.g. a capture cost of 5 gives "(5
     * Credits)"; Features always shows zero, and any other state gets an empty label.
     */
    private fun getCreditText(state: WorkFlowState): String =
        when (state) {
            WorkFlowState.CaptureCar        -> "(" + pref.user.creditSettings.captureCost + " Credits)"
            WorkFlowState.PanoramaPhoto     -> "(" + pref.user.creditSettings.interiorPanoramaCost + " Credit)"
            WorkFlowState.ExConditionReport -> "(" + pref.user.creditSettings.conditionReportCost + " Credit)"
            WorkFlowState.Features          -> "(" + "0" + " Credit)"
            else                            -> ""
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_workflow_manager)

        pref = PrefManager(this)
        // get current flow index
        val currentFlowIndex = intent.getIntExtra("state",0)

        // An ordinal outside the enum's range throws here; without the extra, the first enum value
        // is used.
        val currentFlow = WorkFlowState.values()[currentFlowIndex]

        // All three calls start from the requested state, so previous and next are each stepped
        // from it independently, not from the resolved current state.
        initState(currentFlow, "current")
        initState(currentFlow, "previous")
        initState(currentFlow, "next")

        // Must run before initUI, because the listeners it sets pass this pack on.
        mAutomotivePack = Util.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)

        llPublish = findViewById<LinearLayout>(R.id.ll_publish)
        tvTitle = findViewById<TextView>(R.id.tv_title)
        btnStartOver = findViewById<Button>(R.id.btn_start_over)
        btnBack = findViewById<Button>(R.id.btn_back)
        btnNext = findViewById<Button>(R.id.btn_next)
        btnSkip = findViewById<Button>(R.id.btn_skip)

        initBrearCrumb()
        initUI()
    }

    /**
     * Resolves one of the three slots from a base state. "previous" and "next" step one ordinal in
     * their direction, clamped to the enum's range. If the resulting step's preference flag is
     * off, the method recurses. For "current" it first moves one ordinal forward, then checks
     * again without stepping. For "previous" and "next" it passes the disabled state back in, so
     * the next call steps past it. For example, with ordinal 4 disabled, "previous" from 5 reaches
     * 4, recurses, and then tries 3. Steps not listed in the flag table are always enabled.
     */
    private fun initState(state: WorkFlowState, step: String) {
        var calc_state = state
        when (step) {
            "previous" -> calc_state =
                WorkFlowState.values()[(calc_state.ordinal - 1).coerceAtLeast(0)]
            "next"     -> calc_state = WorkFlowState.values()[(calc_state.ordinal + 1).coerceAtMost(
                        WorkFlowState.values().size - 1)]
        }

        // Same flag table as initBrearCrumb uses; a step added to one must be added to the other
        // to keep navigation and breadcrumbs consistent.
        val state_enabled = when (calc_state) {
                WorkFlowState.ExteriorPhoto      -> pref.exteriorPhotosEnable
                WorkFlowState.PanoramaPhoto      -> pref.panoramaPhotosEnable
                WorkFlowState.InteriorPhoto      -> pref.interiorPhotosEnable
                WorkFlowState.ExConditionReport  -> pref.exDamageReportEnable
                WorkFlowState.InConditionReport  -> pref.inDamageReportEnable
                WorkFlowState.Features           -> pref.featureReportEnable
                else                             -> true
            }
        // a disabled step is skipped by moving on in the step's direction and trying again
        if(!state_enabled){
            when (step) {
                "current"     ->
                    calc_state = WorkFlowState.values()[(calc_state.ordinal + 1).coerceAtMost(
                            WorkFlowState.values().size - 1
                    )]
            }
            initState(calc_state, step)
        }else{
            when (step) {
                "previous"  -> mPreviousState = calc_state
                "next"      -> mNextState = calc_state
                "current"   -> mCurrentState = calc_state
            }

        }
    }

    /**
     * Rebuilds the whole breadcrumb bar from scratch, so it can be called again after each
     * navigation. It clears the five group containers and resets the credit backgrounds first;
     * otherwise breadcrumbs from earlier calls would pile up. It then adds one breadcrumb per enum
     * value, in enum order, to its group container.
     */
    private fun initBrearCrumb() {
        val brearCrumbLayout = findViewById<LinearLayout>(R.id.ll_bread_crumb)
        val ex360 = findViewById<LinearLayout>(R.id.ll_ex_360)
        val ex360Childes = findViewById<LinearLayout>(R.id.ll_ex_360_childes)
        val ex360Credit = findViewById<TextView>(R.id.tv_ex_360_credit)
        val panoHotspot = findViewById<LinearLayout>(R.id.ll_pano_hotspot)
        val panoHotspotChildes = findViewById<LinearLayout>(R.id.ll_pano_hotspot_childes)
        val panoHotspotCredit = findViewById<TextView>(R.id.tv_pano_hotspot_credit)
        val damageReport = findViewById<LinearLayout>(R.id.ll_damage_report)
        val damageReportChildes = findViewById<LinearLayout>(R.id.ll_damage_report_childes)
        val damageReportCredit = findViewById<TextView>(R.id.tv_damage_report_credit)
        val features = findViewById<LinearLayout>(R.id.ll_features)
        val featuresChildes = findViewById<LinearLayout>(R.id.ll_features_childes)
        val FeaturesCredit = findViewById<TextView>(R.id.tv_features_credit)
        val saveChildes = findViewById<LinearLayout>(R.id.ll_save_childes)
        val saveCredit = findViewById<TextView>(R.id.tv_save_credit)

        ex360Credit.text = getCreditText(WorkFlowState.CaptureCar)
        panoHotspotCredit.text = getCreditText(WorkFlowState.PanoramaPhoto)
        damageReportCredit.text = getCreditText(WorkFlowState.ExConditionReport)
        FeaturesCredit.text = getCreditText(WorkFlowState.Features)

        ex360Childes.removeAllViews()
        panoHotspotChildes.removeAllViews()
        damageReportChildes.removeAllViews()
        featuresChildes.removeAllViews()
        saveChildes.removeAllViews()

        ex360Credit.setBackgroundColor(Color.parseColor(breadColorsDefault))
        panoHotspotCredit.setBackgroundColor(Color.parseColor(breadColorsDefault))
        damageReportCredit.setBackgroundColor(Color.parseColor(breadColorsDefault))
        FeaturesCredit.setBackgroundColor(Color.parseColor(breadColorsDefault))
        saveCredit.setBackgroundColor(Color.parseColor(breadColorsDefault))

        // Enabled steps are gathered first so each breadcrumb can be hidden below if its flag is
        // off.
        val enabledStates= ArrayList<WorkFlowState>()
        WorkFlowState.values().forEach { state ->

            val state_enabled =  when (state) {
                WorkFlowState.ExteriorPhoto      -> pref.exteriorPhotosEnable
                WorkFlowState.PanoramaPhoto      -> pref.panoramaPhotosEnable
                WorkFlowState.InteriorPhoto      -> pref.interiorPhotosEnable
                WorkFlowState.ExConditionReport  -> pref.exDamageReportEnable
                WorkFlowState.InConditionReport  -> pref.inDamageReportEnable
                WorkFlowState.Features           -> pref.featureReportEnable
                else                            -> true
                }

            if(state_enabled){
                enabledStates.add(state);
            }

        }
        var currentIndex = mCurrentState.ordinal
        var position = 0
        // position counts enum values in order, so it equals each state's ordinal. A current
        // ordinal of 3 colours ordinals 0–2 as passed, 3 as selected, and the rest as default.
        WorkFlowState.values().forEach { state ->
            var backgroundColor: String = breadColorsDefault
            if (position < currentIndex) {
                backgroundColor = breadColorsPassed
            } else if (position == currentIndex) {
                backgroundColor = breadColorsSelected
            }

            // The title follows the stored car origin: the US title for USA, the UK title
            // otherwise. Negative margin is requested for CaptureCar and ExteriorPhoto, and for
            // InteriorPhoto or InConditionReport only when the step before it in the same group is
            // enabled.
            val breadCrumb = BreadCrumbFactrory(this)
                    .setTitle(
                            if (pref.carTypeOrigin == CarKindPack.ORIGIN_USA) state.usTitle
                            else state.ukTitle
                    )
                    .setBreadCrumbColor(
                            backgroundColor
                    )
                    .setNegativeMargin(
                            state == WorkFlowState.CaptureCar || state == WorkFlowState.ExteriorPhoto || (state == WorkFlowState.InteriorPhoto && pref.panoramaPhotosEnable)
                                    || (state == WorkFlowState.InConditionReport && pref.exDamageReportEnable)
                    )
                    .make()

            // Each breadcrumb goes into one of five groups; a state not listed here is built but
            // never added to the layout.
            when (state) {
                WorkFlowState.Vin,
                WorkFlowState.CaptureCar,
                WorkFlowState.ExteriorPhoto -> {
                    ex360Childes.addView(breadCrumb)
                }
                WorkFlowState.PanoramaPhoto,
                WorkFlowState.InteriorPhoto -> {
                    panoHotspotChildes.addView(breadCrumb)
                }

                WorkFlowState.ExConditionReport,
                WorkFlowState.InConditionReport -> {
                    damageReportChildes.addView(breadCrumb)
                }

                WorkFlowState.Features -> {
                    featuresChildes.addView(breadCrumb)
                }
                WorkFlowState.SaveTour -> {
                    saveChildes.addView(breadCrumb)
                }
            }
            // Disabled steps stay in their group but take no space, so the colour positions still
            // line up with ordinals.
            breadCrumb.visibility = if(enabledStates.contains(state)) View.VISIBLE else View.GONE;
            position++
        }

        // changing the visibilities
        panoHotspot.visibility = if( pref.panoramaPhotosEnable || pref.interiorPhotosEnable) View.VISIBLE else View.GONE;
        // A group is hidden only when every step in it is off. The 360 group has no such check,
        // and the save group never has its visibility changed.
        damageReport.visibility = if(pref.exDamageReportEnable || pref.inDamageReportEnable) View.VISIBLE else View.GONE;
        features.visibility = if(pref.featureReportEnable) View.VISIBLE else View.GONE;

        // For later steps, focus is requested on a later group in the breadcrumb layout; steps not
        // listed here request nothing.
        when (mCurrentState) {

            WorkFlowState.PanoramaPhoto,
            WorkFlowState.InteriorPhoto -> {
                brearCrumbLayout.requestChildFocus(damageReport, damageReport)
            }

            WorkFlowState.ExConditionReport,
            WorkFlowState.InConditionReport,
            WorkFlowState.Features,
            WorkFlowState.SaveTour -> {
                brearCrumbLayout.requestChildFocus(saveChildes, saveChildes)
            }
        }
    }

    /**
     * Sets texts and visibility for the current step and rebinds all button listeners. Calling it
     * again replaces the listeners rather than adding to them.
     */
    private fun initUI() {
        tvTitle.text = if (pref.carTypeOrigin == CarKindPack.ORIGIN_USA) mCurrentState.usTitle
        else mCurrentState.ukTitle
        // On SaveTour the skip button and title are hidden and the publish panel is shown, so Next
        // triggers the upload instead of starting a capture step.
        if (mCurrentState == WorkFlowState.SaveTour) {
            tvTitle.visibility = View.GONE
            btnSkip.visibility = View.GONE
            llPublish.visibility = View.VISIBLE
            btnNext.text = "${mCurrentState.label}"
            initPublishUI()
        } else {
            tvTitle.visibility = View.VISIBLE
            btnSkip.visibility = View.VISIBLE
            llPublish.visibility = View.GONE
            btnNext.text = "Start " + mCurrentState.label
            btnSkip.text = "Skip " + mCurrentState.label
        }

        // Uses the resolved previous state, which may be several ordinals back when steps in
        // between are disabled.
        btnBack.text = "Back To " + mPreviousState.label

        // Start over leaves the workflow entirely and goes to the VIN screen, finishing this
        // activity.
        btnStartOver.setOnClickListener { VinNumActivity.start(this@WorkFlowManagerActivity); finish(); }

        btnBack.setOnClickListener { back() }
        btnNext.setOnClickListener { next() }
        btnSkip.setOnClickListener { skip() }
    }

    /**
     * Wires the publish panel so every choice writes straight into mBgRequestModelPack. It runs
     * each time SaveTour is shown, and ends by checking the private option so a default is written
     * before any user input.
     */
    private fun initPublishUI() {
        val rbPrivate = findViewById<RadioButton>(R.id.rb_private)
        val rbPublic = findViewById<RadioButton>(R.id.rb_public)
        val rbWhiteBg = findViewById<RadioButton>(R.id.rb_white_bg)
        val rbBlurBg = findViewById<RadioButton>(R.id.rb_blur_bg)
        val rbImageBg = findViewById<RadioButton>(R.id.rb_image_bg)
        val sbiBlurLevel = findViewById<SeekbarWithIntervals>(R.id.sbi_blur_level)

        // Six labels map to seek bar progress 0–5.
        val levels = object : ArrayList<String>() {
            init {
                add("L1");add("L2");add("L3");add("L4");add("L5");add("L6")
            }
        }

        sbiBlurLevel.setIntervals(levels)
        sbiBlurLevel.setOnSeekBarChangeListener(object : OnSeekBarChange() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress p becomes "00" plus p+1, so progress 0 gives "001" and progress 5 gives
                // "006". This code overwrites the value the blur radio button set.
                mBgRequestModelPack.bgActions = "00" + (progress + 1)
                Log.e("sbiBlurLevel", mBgRequestModelPack.bgActions)
            }
        })

        // One listener serves all five radio buttons. Unchecked events are ignored, so only the
        // newly selected option writes its values. The seek bar is hidden first and shown again
        // only for blur.
        val changeListener = CompoundButton.OnCheckedChangeListener { v, isChecked ->
            if (!isChecked) return@OnCheckedChangeListener

            sbiBlurLevel.visibility = View.GONE

            when (v.id) {
                R.id.rb_private   -> {
                    mBgRequestModelPack.bgActions = "000"
                    mBgRequestModelPack.isImageBackgroundRequested = false
                    mBgRequestModelPack.permissionState = "private"
                }
                R.id.rb_public    -> {
                    mBgRequestModelPack.bgActions = "000"
                    mBgRequestModelPack.isImageBackgroundRequested = false
                    mBgRequestModelPack.permissionState = "public"
                }
                R.id.rb_white_bg  -> {
                    mBgRequestModelPack.bgActions = "100"
                    mBgRequestModelPack.isImageBackgroundRequested = false
                    mBgRequestModelPack.permissionState = "public"
                }
                R.id.rb_blur_bg   -> {
                    sbiBlurLevel.visibility = View.VISIBLE
                    // The seek bar is reset to its first level along with the blur choice, so blur
                    // always starts at "001".
                    sbiBlurLevel.setProgress(0)
                    mBgRequestModelPack.bgActions = "001"
                    mBgRequestModelPack.isImageBackgroundRequested = false
                    mBgRequestModelPack.permissionState = "public"
                }
                R.id.rb_image_bg  -> {
                    mBgRequestModelPack.bgActions = "100"
                    mBgRequestModelPack.isImageBackgroundRequested = true
                    mBgRequestModelPack.permissionState = "public"
                }
            }

            Log.e("rb_blur_bg", mBgRequestModelPack.bgActions)
        }

        rbPrivate.setOnCheckedChangeListener(changeListener)
        rbPublic.setOnCheckedChangeListener(changeListener)
        rbWhiteBg.setOnCheckedChangeListener(changeListener)
        rbBlurBg.setOnCheckedChangeListener(changeListener)
        rbImageBg.setOnCheckedChangeListener(changeListener)

        // The image background option is hidden, though its branch above is still wired.
        rbImageBg.visibility = View.GONE

        // Fires the listener, setting private visibility and "000" as the starting request.
        rbPrivate.isChecked = true
    }

    /**
     * Routes the system back button through the same step-back logic, rather than closing the
     * activity directly.
     */
    override fun onBackPressed() {
        back()
    }

    /**
     * Makes the resolved next step current and recomputes its neighbours. Nothing is recorded for
     * the skipped step. On the last step, next clamps to itself, so skipping stays put.
     */
    private fun skip() {
        initState(mNextState, "current")
        initState(mNextState, "previous")
        initState(mNextState, "next")
        initBrearCrumb()
        initUI()

    }

    /**
     * Going back to CaptureCar reopens the video preview for the existing pack and finishes this
     * screen. Any other previous step is shown here by recomputing the states from it.
     */
    private fun back() {
        if (mPreviousState == WorkFlowState.CaptureCar) {
            PreviewVideoActivity.start(this, mAutomotivePack)
            finish()
        } else {
            initState(mPreviousState, "current")
            initState(mPreviousState, "previous")
            initState(mPreviousState, "next")
            initBrearCrumb()
            initUI()
        }
    }

    /**
     * Starts the work for the current step. Only CaptureCar finishes this activity; the other
     * activities are started on top of it. SaveTour uploads the vehicle pack with the publish
     * choices, and Features only shows a toast.
     */
    private fun next() {
        when (mCurrentState) {
            WorkFlowState.CaptureCar        -> {
                PreviewVideoActivity.start(this, mAutomotivePack)
                finish()
            }
            WorkFlowState.ExteriorPhoto     -> HSAttachmentActivity.startExterior(this, mAutomotivePack)
            WorkFlowState.PanoramaPhoto     -> CapturePanoramaActivity.start(this, mAutomotivePack)
            WorkFlowState.InteriorPhoto     -> HSAttachmentActivity.startInterior(this, mAutomotivePack)
            WorkFlowState.ExConditionReport -> ExConditionRepActivity.startEx(this, mAutomotivePack)
            WorkFlowState.InConditionReport -> ExConditionRepActivity.startIn(this, mAutomotivePack)
            WorkFlowState.Features          -> Toast.makeText(this, "Coming soon...", Toast.LENGTH_SHORT).show()
            WorkFlowState.SaveTour          -> UploadTask.uploadAutomotive(this, mAutomotivePack, mBgRequestModelPack)
        }
    }

    companion object {
        /**
         * Writes the pack as JSON and the step as its ordinal, under the keys onCreate reads.
         */
        fun start(context: Context, workFlowState: WorkFlowState, automotivePack: AutomotivePack) {
            val starter = Intent(context, WorkFlowManagerActivity::class.java)
            starter.putExtra("automotive_pack", Util.toJson(automotivePack))
            starter.putExtra("state", workFlowState.ordinal)
            context.startActivity(starter)
        }
    }
}
