/*
 * Lets the user pick a car kind for an automotive capture workflow and moves the workflow on. The
 * AutomotivePack comes in as a JSON extra; its capture type picks a hotspot template, either
 * directly or through a dialog. loadTemplates then starts two Firebase reads: car kinds for the
 * current origin fill the list, and hotspot reference data is merged with the user's local
 * settings into hotspotReference. Once that load is done or cancelled, it releases a latch.
 * Choosing a car kind runs InitHotspots in the background, which waits on that latch, rebuilds the
 * car kind's hotspot lists and then starts the next workflow step.
 */
package com.selvefen.glo3d.automotive.carkind

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.pack.CarKindPack
import com.selvefen.glo3d.automotive.pack.HSPack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

@Suppress("RedundantLambdaArrow")
class CarKindActivity : ScreenOnActivity(), CarKindAdapter.CarKindListener {

    private lateinit var recycler: RecyclerViewEmpSupport
    private lateinit var btnEditVinNumber: Button

    private lateinit var carKindAdapter: CarKindAdapter
    private lateinit var prefMgr: PrefManager

    /**
     * Stays at the USA origin unless onCreate finds a right-hand-drive pack, which switches it to
     * UK; it selects the template child and is stamped on every car kind shown.
     */
    private var carTypeOrigin = CarKindPack.ORIGIN_USA
    lateinit var mAutoPack: AutomotivePack
    /**
     * The list and latch below are replaced together in loadTemplates; InitHotspots reads both
     * fields when it runs, so it waits on the latch for the list it consumes.
     */
    private var hotspotReference = ArrayList<HotspotPack>()
    /**
     * Counted down once by the reference listener, either after filling hotspotReference or on
     * cancellation.
     */
    private var hotspotReferenceLoaded = CountDownLatch(1)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_automotive_car_kind)
        prefMgr = PrefManager(this)

        // Parses the JSON written by start() under the same key.
        mAutoPack = JsonUtil.getPack(intent.getStringExtra("automotive_pack"),
            AutomotivePack::class.java)
        carTypeOrigin = if (mAutoPack.isRightHandDrive) CarKindPack.ORIGIN_UK
                        else CarKindPack.ORIGIN_USA

        setupToolbar()
        initUI()
        initEvents()

        // Runs after initUI so the adapter exists before the template listener starts adding
        // items.
        selectCaptureType()
    }

    /**
     * A preset capture type maps straight to its template and loads without a dialog; for example
     * a walk-around capture type gives AUTOMOTIVE_WALKAROUND. Any other value falls through to the
     * chooser dialog.
     */
    private fun selectCaptureType() {
        if (mAutoPack.captureType == UserSettingPack.CAPTURE_TYPE_TURNTABLE) {
            mAutoPack.hotspotTemplate = AutomotivePack.AUTOMOTIVE_TURNTABLE
            loadTemplates()
            return
        }

        if (mAutoPack.captureType == UserSettingPack.CAPTURE_TYPE_WALKAROUND) {
            mAutoPack.hotspotTemplate = AutomotivePack.AUTOMOTIVE_WALKAROUND
            loadTemplates()
            return
        }

        if (mAutoPack.captureType == UserSettingPack.CAPTURE_TYPE_MULTI_IMAGES) {
            mAutoPack.hotspotTemplate = AutomotivePack.AUTOMOTIVE_MULTI_IMAGE
            loadTemplates()
            return
        }

        // Positions 0 to 2 set both the capture type and the template; position 3, "Edit Specs",
        // returns to the previous workflow step instead of loading.
        val listDialog = ListDialog(this, "Turntable", "Walk-around", "Multi-Images",
            "Edit Specs")
        listDialog.setListener { _, _, position, _ ->
            if (position == 0) {
                mAutoPack.captureType = UserSettingPack.CAPTURE_TYPE_TURNTABLE
                mAutoPack.hotspotTemplate = AutomotivePack.AUTOMOTIVE_TURNTABLE
                loadTemplates()
            } else if (position == 1) {
                mAutoPack.captureType = UserSettingPack.CAPTURE_TYPE_WALKAROUND
                mAutoPack.hotspotTemplate = AutomotivePack.AUTOMOTIVE_WALKAROUND
                loadTemplates()
            } else if (position == 2) {
                mAutoPack.captureType = UserSettingPack.CAPTURE_TYPE_MULTI_IMAGES
                mAutoPack.hotspotTemplate = AutomotivePack.AUTOMOTIVE_MULTI_IMAGE
                loadTemplates()
            } else if (position == 3) {
                back()
            }
        }

        // Made non-cancelable so the dialog can only close through one of its four choices.
        listDialog.show("Select Capture Type").setCancelable(false)
    }

    /**
     * Both reads are single-value and complete independently. Only the reference read drives the
     * latch; the template read only feeds the adapter.
     */
    private fun loadTemplates() {
        hotspotReference = ArrayList()
        hotspotReferenceLoaded = CountDownLatch(1)
        DbRef.getInstance().hotspotTemplateRef.child(carTypeOrigin)
            .addListenerForSingleValueEvent(mHotspotTemplateListener)

        DbRef.getInstance().hotspotReferenceRef.addListenerForSingleValueEvent(
            mHotspotReferenceListener)
    }

    private fun setupToolbar() {
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)

        title = "Select car type"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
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
        carKindAdapter = CarKindAdapter(this)
        recycler.layoutManager = layoutManager
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.setAdapter(carKindAdapter)


        btnEditVinNumber.text = "Edit Specs"
    }

    private fun initEvents() {
        btnEditVinNumber.setOnClickListener { back() }
    }

    override fun onCarKindSelected(pack: CarKindPack) {
        // Marks the 360 spin step as skipped for this pack before the workflow moves on.
        mAutoPack.capture360SpinSkipped = true
        mAutoPack.carKindPack = pack

        // Shown while the task blocks on the latch, which can take as long as the reference read.
        val dialog = DialogHelper.showWaitingDialog(this, "Preparing",
            "Initialize Capture Process...")
        val task = InitHotspots()
        TaskRunner().executeAsync(task, object : Callback<Boolean> {
            // The Boolean result is ignored; completion always dismisses, starts the next step and
            // closes this screen.
            override fun onComplete(result: Boolean?) {
                DialogHelper.dismissDialog(dialog)
                WorkFlowUtils.startNextStep(this@CarKindActivity, mAutoPack,
                    WorkFlowState.CarType)
                finish()
            }
        })
    }

    override fun onBackPressed() {
        back()
    }

    /**
     * Shared by the toolbar home button, the hardware back key, the Edit Specs button and the
     * dialog's fourth choice.
     */
    private fun back() {
        WorkFlowUtils.startPrevStep(this, mAutoPack, WorkFlowState.CarType)
        finish()
    }


    //-----------------------------------------------------------------
    private val mHotspotTemplateListener = object : ValueEventListener {

        @Suppress("FlatMapMayBeTransformations")
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val lan = prefMgr.userSettings.captureLanguage.id
            val carKindPacks: MutableList<CarKindPack> = ArrayList()

            for (snapshot in dataSnapshot.children) {
                val pack = CarKindPack()
                pack.fillFromDataSnapshot(snapshot, mAutoPack.hotspotTemplate, lan)
                carKindPacks.add(pack)
            }

            carKindPacks
                .filter { carKindPack: CarKindPack -> carKindPack.isActive }
                .sortedBy { carKindPack -> carKindPack.order }
                .forEach { carKindPack ->
                    carKindPack.origin = carTypeOrigin
                    carKindAdapter.addItem(carKindPack)
                }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    private val mHotspotReferenceListener = object : ValueEventListener {

        // Interiors, exteriors and panoramas are each matched by id against their own local
        // settings list, localized and appended. The combined list is then sorted by order, and
        // Kotlin's sortBy is stable, so equal orders keep their section order.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val lan = prefMgr.userSettings.captureLanguage.id
            val captureSettings = prefMgr.userSettings

            for (snapshot in dataSnapshot.child("interiors").children) {
                val pack = HotspotPack()
                pack.fillFromDataSnapshot(snapshot)

                val localSetting = captureSettings.inPhotosSetting
                    .firstOrNull { setting: HSPack? -> setting!!.id == pack.id }

                localize(pack, localSetting, lan)

                hotspotReference.add(pack)
            }

            for (snapshot in dataSnapshot.child("exteriors").children) {
                val pack = HotspotPack()
                pack.fillFromDataSnapshot(snapshot)

                val localSetting = captureSettings.exPhotosSetting
                    .firstOrNull { setting: HSPack? -> setting!!.id == pack.id }

                localize(pack, localSetting, lan)

                hotspotReference.add(pack)
            }

            for (snapshot in dataSnapshot.child("panoramas").children) {
                val pack = HotspotPack()
                pack.fillFromDataSnapshot(snapshot)

                val localSetting = captureSettings.panoramaPhotosSetting
                    .firstOrNull { setting: HSPack? -> setting!!.id == pack.id }

                localize(pack, localSetting, lan)

                hotspotReference.add(pack)
            }

            // Sorting is skipped for zero or one entries.
            if (hotspotReference.size > 1)
                hotspotReference.sortBy { hotspotPack -> hotspotPack.order }
            hotspotReferenceLoaded.countDown()
        }

        // A non-empty local text wins over the per-language text map. A hotspot is hidden only
        // when a local setting says so, and active unless a local setting disables it. Without a
        // local setting the order is 0, so unmatched hotspots sort ahead of any positive local
        // order.
        private fun localize(p: HotspotPack, local: HSPack?, lan: String) {
            if (local != null && local.textContent.isNotEmpty()) {
                p.textContent = local.textContent
            } else {
                p.textContent = p.textContents[lan]
            }

            p.isHidden = local != null && local.isHidden
            p.isActive = !(local != null && local.isDisable)
            p.order = local?.order ?: 0
        }

        // Releases the latch even on failure so InitHotspots stops waiting; it then works with
        // whatever hotspotReference holds, possibly nothing.
        override fun onCancelled(databaseError: DatabaseError) {
            hotspotReferenceLoaded.countDown()
        }
    }

    /**
     * Executed through TaskRunner.executeAsync; await blocks the thread running call until the
     * reference listener has counted down.
     */
    inner class InitHotspots : Callable<Boolean> {

        override fun call(): Boolean {
            hotspotReferenceLoaded.await()
            initHotspots()
            return true
        }


        /**
         * After initHotspotTemplate(true), each template hotspot copies its position data onto the
         * reference hotspot with the same id. Each list is then replaced by the reference hotspots
         * whose id starts with "ex", "pn" or "in". Reference hotspots with no template match keep
         * their own positions, and template hotspots absent from the reference are dropped.
         */
        private fun initHotspots() {
            mAutoPack.carKindPack?.initHotspotTemplate(true)
            mAutoPack.carKindPack?.exteriors?.forEach { reinitHS2(it) }
            mAutoPack.carKindPack?.panoramas?.forEach { reinitHS2(it) }
            mAutoPack.carKindPack?.interiors?.forEach { reinitHS2(it) }

            // Must come after the copy loops above, because reinitHS2 iterates these same lists.
            mAutoPack.carKindPack?.exteriors?.clear()
            mAutoPack.carKindPack?.exteriors?.addAll(hotspotReference.filter { it.id?.startsWith("ex") == true })

            mAutoPack.carKindPack?.panoramas?.clear()
            mAutoPack.carKindPack?.panoramas?.addAll(hotspotReference.filter { it.id?.startsWith("pn") == true })

            mAutoPack.carKindPack?.interiors?.clear()
            mAutoPack.carKindPack?.interiors?.addAll(hotspotReference.filter { it.id?.startsWith("in") == true })
        }

        /**
         * Does nothing when the id has no reference entry. Frame maps are merged, with template
         * values overwriting equal keys, and the screen and geographic positions are overwritten.
         */
        private fun reinitHS2(source: HotspotPack) {
            val pack = hotspotReference.firstOrNull { hp -> hp.id == source.id }

            if (pack != null) {
                pack.frames.putAll(source.frames)
                pack.localFrames.putAll(source.localFrames)

                pack.left = source.left
                pack.top = source.top

                pack.latitude = source.latitude
                pack.longitude = source.longitude
                pack.defaultLatitude = source.defaultLatitude
                pack.defaultLongitude = source.defaultLongitude

                // Camera type precedence is the user's per-hotspot setting, then the reference's
                // own value, then the Standard camera title.
                val s = prefMgr.userSettings.hotspotCameraType[pack.id]
                        ?: pack.cameraType
                        ?: CameraHelper.CameraType.Standard.title
                pack.cameraType = s
            }
        }

        /**
         * Copies in the opposite direction, from the reference onto the template hotspot. With no
         * match it falls back to inactive, not hidden, type "hotspot", an empty location, the
         * source's own text and order 1000.
         */
        private fun reinitHS(source: HotspotPack) {
            val pack = hotspotReference
                .firstOrNull { hotspotPack -> hotspotPack.id == source.id }

            source.textContent = pack?.textContent ?: source.textContent
            source.isActive = pack?.isActive ?: false
            source.isHidden = pack?.isHidden ?: false
            source.isTopButton = pack?.isTopButton ?: false

            source.type = pack?.type ?: "hotspot"
            source.location = pack?.location ?: ""
            source.isCustom = pack?.isCustom ?: false

            val s = prefMgr.userSettings.hotspotCameraType[pack?.id]
                    ?: pack?.cameraType
                    ?: CameraHelper.CameraType.Standard.title
            source.cameraType = s

            source.order = pack?.order ?: 1000
        }
    }

    companion object {

        /**
         * Serializes the pack into the "automotive_pack" extra that onCreate parses back.
         */
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, CarKindActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            context.startActivity(intent)
        }
    }
}
