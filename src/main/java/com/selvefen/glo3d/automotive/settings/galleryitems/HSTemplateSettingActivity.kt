/*
 * Lets the user tune, for one vertical and one photo category (exteriors, interiors or panoramas),
 * which template hotspots are active or hidden, their order and their camera type. Startup runs as
 * a chain: the vertical's settings are read once, the list UI is built, and then the category's
 * hotspot template is read and merged with the saved overrides. The merged hotspots are shown
 * sorted by order. Adapter callbacks, the bulk-edit menu and the camera picker result record edits
 * in mHSSettings and mHSCameraSettings and raise anyChanged. save hands both collections to
 * DbInteractor, and backing out with unsaved edits asks first.
 */
package com.selvefen.glo3d.automotive.settings.galleryitems

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.activity.camera.CameraPreviewActivity
import com.selvefen.glo3d.automotive.pack.HSPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.recycle.OnStartDragListener
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport
import com.selvefen.glo3d.view.recycle.SimpleItemTouchHelperCallback
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.util.Locale

class HSTemplateSettingActivity : ScreenOnActivity(), HSTemplateAdapter.AttachmentSettingChange {

    companion object {
        val REQUEST_CODE_CAMERA_TYPE = 100
        val EXTERIORS = "exteriors"
        val PANORAMAS = "panoramas"
        val INTERIORS = "interiors"

        /**
         * The two extras set here are read back in onCreate; verticalType may be null and is
         * passed on to DbVerticals unchanged.
         */
        fun start(context: AppCompatActivity, type: String, verticalType: String?) {
            val intent = Intent(context, HSTemplateSettingActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("vertical_type", verticalType)

            context.startActivity(intent)
        }

    }

    /**
     * Raised by every change callback and by a camera result, and cleared by save; onBackPressed
     * uses it to decide whether to prompt.
     */
    private var anyChanged = false
    private lateinit var recycler: RecyclerViewEmpSupport
    private lateinit var mHSTemplateAdapter: HSTemplateAdapter
    private var mVerticalType: String? = null
    private lateinit var prefMgr: PrefManager
    private var language: String = ""
    private var type: String = EXTERIORS
    /**
     * Template hotspots shown in the list, in display order after loading; bulk edits change these
     * objects in place.
     */
    private val ref = ArrayList<HotspotPack>()
    private val mVerticalSettingPack = UserSettingPack()
    /**
     * Saved per-hotspot overrides for this category, plus entries appended for hotspots that had
     * none; this list is what save writes.
     */
    private val mHSSettings = ArrayList<HSPack>()
    /**
     * Camera type keyed by hotspot id, filled for every loaded hotspot rather than only edited
     * ones, so save sends the full map.
     */
    private val mHSCameraSettings = HashMap<String, String>()
    /**
     * Hotspot whose camera picker is open, kept so onActivityResult knows which one to update.
     */
    private var mTargetHotspot: HotspotPack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_view)
        type = intent.getStringExtra("type") ?: EXTERIORS
        mVerticalType = intent.getStringExtra("vertical_type")
        prefMgr = PrefManager(this)
        language = prefMgr.generalUserSettings.captureLanguage.id
        setupToolbar()
        findViewById<View>(R.id.fab).visibility = View.GONE
        // The empty view stays up until the template listener finds at least one hotspot.
        findViewById<View>(R.id.v_empty_list).visibility = View.VISIBLE
        // Vertical settings must load first, because the template listener reads mHSSettings and
        // hotspotCameraType, which this read fills.
        DbVerticals(mVerticalType).verticalSettings.addListenerForSingleValueEvent(mVerticalSettingsListener)

    }

    private fun setupToolbar() {
        val ab = supportActionBar
        ab!!.setHomeButtonEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        title = type

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return false
        } else if (id == R.id.action_edit) {
            val listDialog = ListDialog(
                this, "Enable All", "Disable All", "Enable Hotspots Only",
                "Enable Gallery Photos Only", "Make all Gallery photos visible", "Make all Gallery photos invisible"
            )
            // Each position matches the dialog entries in order. Options 2 and 3 enable the
            // matching type and disable all others. Every hotspot is then pushed through both
            // change callbacks, so mHSSettings ends up with an entry for each one, even unchanged
            // ones, and anyChanged is set.
            listDialog.setListener { adapter, view, position, id ->

                when (position) {
                    0 -> ref.forEach { item -> item.isActive = true }
                    1 -> ref.forEach { item -> item.isActive = false }
                    2 -> ref.forEach { item -> item.isActive = "hotspot" == item.type }
                    3 -> ref.forEach { item -> item.isActive = "gallery" == item.type }
                    4 -> ref.filter { item -> item.type == "gallery" }.forEach { item -> item.isHidden = false }
                    5 -> ref.filter { item -> item.type == "gallery" }.forEach { item -> item.isHidden = true }
                }
                ref.forEach { item ->
                    onActiveChange(item, item.isActive)
                    onHiddenChange(item, item.isHidden)
                }
                // The menu can be used before the vertical settings arrive and initUI runs; ref is
                // still empty then.
                if (::mHSTemplateAdapter.isInitialized) mHSTemplateAdapter.addItems(ref)
            }
            listDialog.show("Select your choice")
            return false
        } else if (id == R.id.action_save) {
            save(false)
        }


        return true
    }


    private val mVerticalSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mVerticalSettingPack.fillFromDataSnapshot(dataSnapshot)
            initUI()
            // Any category other than interiors or panoramas falls back to the exterior override
            // list.
            mHSSettings.addAll(
                if (type == INTERIORS) mVerticalSettingPack.inPhotosSetting
                else if (type == PANORAMAS) mVerticalSettingPack.panoramaPhotosSetting
                else mVerticalSettingPack.exPhotosSetting
            )
            DbVerticals(mVerticalType).getVerticalHotspotTemplate(false)
                .addListenerForSingleValueEvent(mHotspotReferenceListener)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // If the settings read fails, the screen closes without a message.
            finish()
        }
    }

    private fun initUI() {
        recycler = findViewById(R.id.recycler)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Panoramas get false for both flags; the other two categories get true.
        val exterior = type != PANORAMAS
        mHSTemplateAdapter = HSTemplateAdapter(
            mVerticalSettingPack.isRightHandDrive,
            this, exterior, false, exterior
        )
        recycler.setLayoutManager(layoutManager) //Linear layoutmanager
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler.adapter = mHSTemplateAdapter

        val callback = SimpleItemTouchHelperCallback(mHSTemplateAdapter)
        val mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper.attachToRecyclerView(recycler)

        // The adapter's drag handle starts drags through the same helper that receives the move
        // callbacks.
        mHSTemplateAdapter.mDragStartListener = OnStartDragListener { viewHolder ->
            mItemTouchHelper.startDrag(viewHolder!!)
        }
    }

    private val mHotspotReferenceListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            for (reference in dataSnapshot.child(type).children) {
                val hotspotPack = HotspotPack()
                hotspotPack.fillRefFromDataSnapshot(reference, "", "")
                // Apply the vertical's saved overrides to the template hotspot
                mHSSettings.find { t -> t.id == hotspotPack.id }?.also {
                    hotspotPack.textContent = if (it.textContent.isNotEmpty()) it.textContent else hotspotPack.textContents[language]
                    if (it.guidanceImageFullPath.isNotEmpty()) hotspotPack.guidanceImageFullPath = it.guidanceImageFullPath
                    hotspotPack.isHidden = it.isHidden
                    hotspotPack.isActive = !it.isDisable
                    hotspotPack.order = it.order
                    hotspotPack.cameraType = mVerticalSettingPack.hotspotCameraType[hotspotPack.id]
                        ?: hotspotPack.cameraType

                }
                ref.add(hotspotPack)
                // The id is required non-null here; every hotspot gets a camera entry.
                mHSCameraSettings[hotspotPack.id!!] = hotspotPack.cameraType
            }
            // sortBy is stable, so for example orders 2, 0, 1 become 0, 1, 2, and equal orders
            // keep their template sequence.
            if (ref.size > 1) ref.sortBy { it.order }
            mHSTemplateAdapter.addItems(ref)
            if (ref.isEmpty()) {
                findViewById<TextView>(R.id.tv_empty_title).text = type
                findViewById<TextView>(R.id.tv_empty_des).text = "Nothing to show"
            } else {
                findViewById<View>(R.id.v_empty_list).visibility = View.GONE
            }

        }

        override fun onCancelled(databaseError: DatabaseError) {
            Toast.makeText(this@HSTemplateSettingActivity, databaseError.message, Toast.LENGTH_SHORT).show()
            finish()
        }
    }


    /**
     * Updates the matching override if there is one. Otherwise it builds a new override from the
     * hotspot's current active flag and order plus the new hidden flag. The add only runs for the
     * newly built entry, because .also binds tighter than ?:.
     */
    override fun onHiddenChange(pack: HotspotPack, isHidden: Boolean) {
        anyChanged = true
        mHSSettings.find { it.id == pack.id }?.also {
            it.isHidden = isHidden
        } ?: run {
            HSPack().apply {
                id = pack.id!!
                this.isHidden = isHidden
                isDisable = !pack.isActive
                order = pack.order
            }
        }.also { mHSSettings.add(it) }
    }

    /**
     * The adapter passes hotspots whose order fields already hold their new values. Each order is
     * copied into the matching override, or a new override is appended from the hotspot's current
     * state.
     */
    override fun onOrderChange(packs: ArrayList<HotspotPack>) {
        anyChanged = true
        packs.forEach { pack ->
            mHSSettings.indexOfFirst { it.id == pack.id }.takeIf { it > -1 }?.also {
                mHSSettings[it].order = pack.order
            } ?: HSPack().apply {
                id = pack.id!!
                isHidden = pack.isHidden
                isDisable = !pack.isActive
                order = pack.order
            }.also { mHSSettings.add(it) }
        }
    }

    /**
     * Same pattern as onHiddenChange: flip isDisable on an existing entry, or append a new one
     * carrying the current hidden flag and order.
     */
    override fun onActiveChange(pack: HotspotPack, isActive: Boolean) {
        anyChanged = true
        mHSSettings.find { it.id == pack.id }?.also {
            it.isDisable = !isActive
        } ?: run {
            HSPack().apply {
                id = pack.id!!
                isDisable = !isActive
                isHidden = pack.isHidden
                order = pack.order
            }
        }.also {
            mHSSettings.add(it)
        }
    }

    /**
     * The result returns through onActivityResult with REQUEST_CODE_CAMERA_TYPE.
     */
    override fun onCameraTypeRequested(pack: HotspotPack) {
        mTargetHotspot = pack
        CameraPreviewActivity.startByType(this, pack.cameraType, REQUEST_CODE_CAMERA_TYPE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CAMERA_TYPE && mTargetHotspot != null) {
            // The chosen title is lowercased with the default locale before being stored as the
            // camera type. It is then shown in the adapter and recorded in the camera map.
            mTargetHotspot!!.cameraType = data?.getStringExtra("selected_camera_title")!!.lowercase(Locale.getDefault())

            mHSTemplateAdapter.update(mTargetHotspot!!)
            mHSCameraSettings[mTargetHotspot!!.id!!] = mTargetHotspot!!.cameraType
            anyChanged = true
        }


    }

    override fun onBackPressed() {
        if (anyChanged) {
            // Save saves and then closes; Do Not Save closes without writing; Cancel keeps the
            // screen open.
            MaterialDialog.Builder(this)
                    .title("Save")
                    .content("Would you like to leave without saving the changes?")
                    .positiveText("Save").negativeText("Do Not Save").neutralText("Cancel")
                    .onPositive { dialog, which -> save(true) }
                    .onNegative { dialog, which -> dialog.dismiss(); finish() }
                    .onNeutral { dialog, which -> dialog.dismiss() }
                    .build().show()
        } else finish()


    }

    /**
     * anyChanged is cleared before the write is issued. The dialog, toast and optional finish run
     * on the main thread after a fixed one-second delay, with no link to the write's result.
     */
    fun save(close: Boolean) {
        val dialog = DialogHelper.showWaitingDialog(this, "Saving", "Please wait...")
        anyChanged = false
        DbInteractor.getInstance().updateHotspotTemplateAttr(mVerticalType, mHSCameraSettings, mHSSettings, type)
        Handler(Looper.getMainLooper()).postDelayed({
            dialog.dismiss()
            Toast.makeText(this, "Changes saved.", Toast.LENGTH_SHORT).show()
            if (close) finish()

        }, 1000)


    }


}
