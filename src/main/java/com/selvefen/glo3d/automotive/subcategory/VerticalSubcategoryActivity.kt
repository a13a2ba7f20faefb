/*
 * Lets the user pick a vehicle subcategory for a capture session and then builds that
 * subcategory's hotspot lists before moving the workflow on. An AutomotivePack arrives as JSON in
 * the launching intent and is kept in mAutoPack. It gains a capture type, either already set or
 * chosen in a dialog, then the chosen CarKindPack, then hotspots read from a hotspot-template
 * snapshot. Finally it is handed to WorkFlowUtils. onCreate must set mPref, mAutoPack and
 * mDbVertical before selectCaptureType runs, because the database listeners and InitHotspots read
 * all three.
 */
package com.selvefen.glo3d.automotive.subcategory

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.pack.CarKindPack
import com.selvefen.glo3d.automotive.pack.HSPack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.Callable

/**
 * Implements the adapter's CarKindListener, so tapping a row in the subcategory list calls
 * onCarKindSelected.
 */
class VerticalSubcategoryActivity : ScreenOnActivity(), VerticalSubcategoryAdapter.CarKindListener {
    /**
     * Set once in onCreate and then changed in place as the user moves through the screen:
     * captureType, carKindPack and that pack's hotspot collections are all written here before the
     * pack is passed on.
     */
    internal lateinit var mAutoPack: AutomotivePack
    /**
     * Shared between onCarKindSelected, which shows the dialog, and mHotspotTemplateListener,
     * which dismisses it on both success and cancellation.
     */
    internal var mWaitingDls: MaterialDialog? = null

    private lateinit var recycler: RecyclerViewEmpSupport
    private lateinit var btnEditVinNumber: Button
    private lateinit var mVerticalSubcategoryAdapter: VerticalSubcategoryAdapter
    private lateinit var mDbVertical: DbVerticals
    private lateinit var mPref: PrefManager

    /**
     * One listener instance is reused for every subcategory selection; a snapshot is turned into
     * hotspots by InitHotspots through TaskRunner.executeAsync, and navigation happens only in the
     * completion callback.
     */
    private val mHotspotTemplateListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            TaskRunner().executeAsync(InitHotspots(dataSnapshot), object : Callback<Boolean> {
                override fun onComplete(result: Boolean?) {
                    DialogHelper.dismissDialog(mWaitingDls)
                    // The callback ignores its result, so the flow always advances from the
                    // CarType state once InitHotspots returns, carrying the pack that now holds
                    // the filled hotspot lists.
                    WorkFlowUtils(this@VerticalSubcategoryActivity, mAutoPack.verticalType).startNextStep(mAutoPack, WorkFlowState.CarType)
                    finish()
                }
            })
        }

        // On a failed read only the waiting dialog goes away; the list stays on screen, so the
        // user can tap a subcategory again.
        override fun onCancelled(databaseError: DatabaseError) {
            DialogHelper.dismissDialog(mWaitingDls)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_automotive_car_kind)

        mPref = PrefManager(this)
        // The extra key must match the one written by start(), or the pack cannot be restored.
        mAutoPack = JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)
        // DbVerticals is keyed by the pack's vertical type, so it can only be built after
        // mAutoPack is set.
        mDbVertical = DbVerticals(mAutoPack.verticalType)

        // initUI must run before selectCaptureType, because loading subcategories adds rows to the
        // adapter created there.
        setupToolbar()
        initUI()
        initEvents()
        selectCaptureType()
    }

    private fun setupToolbar() {
        supportActionBar!!.run {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }

        title = "Select Type"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow takes the same route as the Edit Specs button and the system
        // back key.
        if (item.itemId == android.R.id.home) {
            back()
            return true
        }
        return false
    }

    private fun initUI() {
        btnEditVinNumber = findViewById(R.id.btn_edit_vin_number)
        recycler = findViewById(R.id.recycler)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mVerticalSubcategoryAdapter = VerticalSubcategoryAdapter(this)

        recycler.layoutManager = layoutManager
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = mVerticalSubcategoryAdapter
        btnEditVinNumber.text = "Edit Specs"
    }

    private fun initEvents() {
        btnEditVinNumber.setOnClickListener { back() }
    }

    /**
     * If the pack already carries one of the three known capture types, the list loads at once;
     * for example, a pack arriving with the walk-around type takes the second branch. Any other
     * value falls through to a dialog that asks for the type.
     */
    private fun selectCaptureType() {
        when {
            // start 360 capture flow
            mAutoPack.captureType == UserSettingPack.CAPTURE_TYPE_TURNTABLE -> {
                mAutoPack.captureType = UserSettingPack.CAPTURE_TYPE_TURNTABLE
                loadVerticalSubcategories()
            }
            // start walkaround flow
            mAutoPack.captureType == UserSettingPack.CAPTURE_TYPE_WALKAROUND -> {
                mAutoPack.captureType = UserSettingPack.CAPTURE_TYPE_WALKAROUND
                loadVerticalSubcategories()
            }
            // start multi-images flow
            mAutoPack.captureType == UserSettingPack.CAPTURE_TYPE_MULTI_IMAGES -> {
                mAutoPack.captureType = UserSettingPack.CAPTURE_TYPE_MULTI_IMAGES
                loadVerticalSubcategories()
            }
            else -> {
                // The listener's index follows the order of these labels: 0 is Turntable, 1 is
                // Walk-around, 2 is Multi-Images and 3 is Edit Specs, which goes back a step.
                ListDialog(this, "Turntable", "Walk-around", "Multi-Images", "Edit Specs").run {
                    setListener { _, _, index, _ ->
                        when (index) {
                            0 -> {
                                mAutoPack.captureType = UserSettingPack.CAPTURE_TYPE_TURNTABLE
                                loadVerticalSubcategories()
                            }
                            1 -> {
                                mAutoPack.captureType = UserSettingPack.CAPTURE_TYPE_WALKAROUND
                                loadVerticalSubcategories()
                            }
                            2 -> {
                                mAutoPack.captureType = UserSettingPack.CAPTURE_TYPE_MULTI_IMAGES
                                loadVerticalSubcategories()
                            }
                            3 -> back()
                        }
                    }

                    // Made non-cancelable, so the dialog can only be left by picking one of its
                    // four entries.
                    show("Select Capture Type").setCancelable(false)
                }
            }
        }
    }

    /**
     * Reads the subcategory node once; each child under vehicleType becomes a CarKindPack
     * localized with the user's capture language, and every pack gets the node's single
     * topViewFullPath.
     */
    private fun loadVerticalSubcategories() {
        mDbVertical.verticalSubcategory.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val langCode = mPref.generalUserSettings.captureLanguage.id
                val carKindPacks = ArrayList<CarKindPack>()
                val topImageFullPath = dataSnapshot.child("topViewFullPath").value.toString()

                dataSnapshot.child("vehicleType").children.asSequence().forEach { snapshot ->
                    val carKindPack = CarKindPack()
                    carKindPack.fillFromDataSnapshot(snapshot, langCode)
                    carKindPack.topViewFullPath = topImageFullPath
                    carKindPacks.add(carKindPack)
                }

                // Only active packs are shown, in ascending order; for example, orders 3, 1 and 2
                // with the order-2 pack inactive are added as 1 then 3.
                carKindPacks.filter { it.isActive }.sortedBy { it.order }.forEach { mVerticalSubcategoryAdapter.addItem(it) }
            }

            // A failed read is ignored, leaving the list without rows.
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Skips the 360 spin step and stores the chosen pack; the template is then read for the left-
     * or right-hand-drive layout according to the pack's flag.
     */
    override fun onCarKindSelected(pack: CarKindPack) {
        mAutoPack.capture360SpinSkipped = true
        mAutoPack.carKindPack = pack

        mWaitingDls = DialogHelper.showWaitingDialog(this, "Preparing", "Initialize Capture Process...")

        mDbVertical.getVerticalHotspotTemplate(mAutoPack.isRightHandDrive)
                .addListenerForSingleValueEvent(mHotspotTemplateListener)

    }

    override fun onBackPressed() {
        back()
    }

    /**
     * Returns to the workflow step before CarType and closes this screen, keeping the pack changes
     * made so far.
     */
    private fun back() {
        WorkFlowUtils(this, mAutoPack.verticalType).startPrevStep(mAutoPack, WorkFlowState.CarType)
        finish()
    }

    /**
     * Runs through TaskRunner and always returns true; its only output is what it writes into
     * mAutoPack.carKindPack.
     */
    internal inner class InitHotspots(val dataSnapshot: DataSnapshot) : Callable<Boolean> {
        override fun call(): Boolean {
            initHotspots()
            return true
        }

        private fun initHotspots(){
            val currentVerticalSettings = mPref.currentVerticalSettings
            val langCode = mPref.generalUserSettings.captureLanguage.id
            // Only turntable capture uses "TurntableTemplate"; both walk-around and multi-images
            // use "walkaroundTemplate".
            val categoryTag = if(mAutoPack.captureType == UserSettingPack.CAPTURE_TYPE_TURNTABLE) "TurntableTemplate" else "walkaroundTemplate"
            // Relies on onCarKindSelected having stored the selected pack, and that pack's id,
            // before the template read completes.
            val carKindId = mAutoPack.carKindPack!!.id!!

            // An interior hotspot is kept only when the vertical settings have an entry with the
            // same id that is not disabled; snapshot children with no matching setting are
            // dropped.
            dataSnapshot.child("interiors").children.asSequence().forEach { snapshot ->
                currentVerticalSettings.inPhotosSetting.find { it.id == snapshot.key }?.takeIf { !it.isDisable }?.let {
                    val hotspotPack = HotspotPack()
                    hotspotPack.fillRefFromDataSnapshot(snapshot, carKindId, categoryTag)
                    localize(hotspotPack, it, langCode)
                    mAutoPack.carKindPack?.interiors?.add(hotspotPack)
                }
            }

            dataSnapshot.child("exteriors").children.asSequence().forEach { snapshot ->
                currentVerticalSettings.exPhotosSetting.find { it.id == snapshot.key }?.takeIf { !it.isDisable }?.let {
                    // In turntable capture each exterior yields two hotspots, tagged
                    // "ltrTurntableTemplate" and "rtlTurntableTemplate", one per direction. Other
                    // capture types add a single hotspot to rtlExterior with the plain tag.
                    if(mAutoPack.captureType == UserSettingPack.CAPTURE_TYPE_TURNTABLE){
                        val hotspotLTR = HotspotPack()
                        hotspotLTR.fillRefFromDataSnapshot(snapshot, carKindId, "ltr" + categoryTag)
                        localize(hotspotLTR, it, langCode)
                        mAutoPack.carKindPack?.ltrExterior?.add(hotspotLTR)

                        val hotspotRTL = HotspotPack()
                        hotspotRTL.fillRefFromDataSnapshot(snapshot, carKindId, "rtl" + categoryTag)
                        localize(hotspotRTL, it, langCode)
                        mAutoPack.carKindPack?.rtlExterior?.add(hotspotRTL)
                    } else {
                        val hotspotRTL = HotspotPack()
                        hotspotRTL.fillRefFromDataSnapshot(snapshot, carKindId, categoryTag)
                        localize(hotspotRTL, it, langCode)
                        mAutoPack.carKindPack?.rtlExterior?.add(hotspotRTL)
                    }
                }
            }

            // Called after both exterior lists are filled and before panoramas and outlines are
            // read.
            mAutoPack.carKindPack?.updateHotspotTemplate(true)

            dataSnapshot.child("panoramas").children.asSequence().forEach { snapshot ->
                currentVerticalSettings.panoramaPhotosSetting.find { it.id == snapshot.key }?.takeIf { !it.isDisable }?.let {
                    val hotspotPack = HotspotPack()
                    hotspotPack.fillRefFromDataSnapshot(snapshot, carKindId, categoryTag)
                    localize(hotspotPack, it, langCode)
                    mAutoPack.carKindPack?.panoramas?.add(hotspotPack)
                }
            }

            // Outlines are read only for the selected subcategory's id and stored as key-to-string
            // entries.
            dataSnapshot.child("outlines").child(carKindId).children.asSequence().forEach { snapshot ->
                mAutoPack.carKindPack?.outlines?.put(snapshot.key.toString(), snapshot.value.toString())
            }
        }

        /**
         *
         * Localize the hotspotPack
         * @param local: local hotspot settings
         *
         */
        private fun localize(p: HotspotPack, local: HSPack?, lan: String){
            // A non-empty local text wins; otherwise the text for the language code is taken from
            // the hotspot's own textContents map.
            p.textContent = if(local != null && local.textContent.isNotEmpty()) local.textContent else p.textContents[lan]
            if(local != null && local.guidanceImageFullPath.isNotEmpty()) {
                p.guidanceImageFullPath = local.guidanceImageFullPath
            }
            // The caller passes only settings that are not disabled, so from initHotspots isActive
            // always ends up true, and isHidden follows the setting.
            p.isHidden = (local != null && local.isHidden)
            p.isActive = (local == null || !local.isDisable)
            p.order = if(local != null) local.order else p.order
            // A per-hotspot camera type in the current vertical settings, looked up by hotspot id,
            // overrides the pack's own value.
            p.cameraType = mPref.currentVerticalSettings.hotspotCameraType[p.id] ?: p.cameraType
        }
    }

    companion object {
        /**
         * Serializes the pack under the same extra key that onCreate reads back.
         */
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, VerticalSubcategoryActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            context.startActivity(intent)
        }
    }
}
