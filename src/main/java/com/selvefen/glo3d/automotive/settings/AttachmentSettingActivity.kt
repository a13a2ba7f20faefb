/*
 * Lists the hotspot references of one category (exteriors, panoramas or interiors) and lets the
 * user switch each one's hidden and active flags, which are stored through PrefManager. onCreate
 * reads the category from the "type" extra and the car type origin from preferences, then builds
 * the list UI, then asks the database once for the hotspot reference tree. The listener turns each
 * entry under the category into a HotspotPack with its saved flags, sorts the packs and passes
 * them to the adapter. Bulk choices from the edit menu rewrite the shared ref list, save every
 * pack and pass the list to the adapter again.
 */
package com.selvefen.glo3d.automotive.settings

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.DataPack
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * The activity is the adapter's change callback, so a toggle on a single row arrives in
 * onHiddenChange or onActiveChange.
 */
class AttachmentSettingActivity : AppCompatActivity(), AttachmentAdapter.AttachmentSettingChange {
    private lateinit var attachmentAdapter: AttachmentAdapter
    private lateinit var prefMgr: PrefManager

    /**
     * onCreate replaces this default from preferences before the database load starts.
     */
    private var carTypeOrigin = "usa"
    private var type: String = EXTERIORS

    /**
     * Holds every pack loaded for the category. The listener fills it and the bulk menu actions
     * change it in place, so its contents are what gets saved and shown.
     */
    val ref = ArrayList<HotspotPack>()

    private lateinit var recycler: RecyclerViewEmpSupport

    /**
     * This is a single-value listener that uses prefMgr and attachmentAdapter, so both must be set
     * before it is registered.
     */
    private val mHotspotReferenceListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val packs = dataSnapshot.child(type)
            for (p in packs.children) {
                var pack = HotspotPack()
                pack.fillFromDataSnapshot(p)
                // Keeps only the text for the current origin, for example the entry keyed "usa".
                pack.setTextContent(pack.getTextContents()[carTypeOrigin])
                pack.setHidden(prefMgr.isHotspotReferenceHidden(pack))
                pack.setActive(prefMgr.isHotspotReferenceActive(pack))

                ref.add(pack)
            }

            // With zero or one pack there is nothing to order, so sorting is skipped.
            if (ref.size > 1) {
                ref.sortWith(compareBy { it.order })
            }

            attachmentAdapter.addItems(ref)
            val emptyView = findViewById<View>(R.id.v_empty_list)
            emptyView.visibility = if (ref.isEmpty()) View.VISIBLE else View.GONE
        }

        // On failure nothing is loaded, and the empty view that initUI made visible stays shown.
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    companion object {
        val EXTERIORS = "exteriors"
        val PANORAMAS = "panoramas"
        val INTERIORS = "interiors"

        /**
         * The category travels in the "type" extra, and onCreate reads it back.
         */
        fun start(context: AppCompatActivity, type: String) {
            val intent = Intent(context, AttachmentSettingActivity::class.java)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_view)

        // Falls back to exteriors when the extra is missing.
        type = intent.getStringExtra("type") ?: EXTERIORS

        prefMgr = PrefManager(this)
        carTypeOrigin = prefMgr.getCarTypeOrigin()

        setupToolbar()
        initUI()

        // This call comes after initUI because the listener writes to attachmentAdapter.
        DbRef.getInstance()
                .hotspotReferenceRef
                .addListenerForSingleValueEvent(mHotspotReferenceListener)
    }

    private fun setupToolbar() {
        val actionBar = supportActionBar

        actionBar!!.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        // The title shows the raw category key, such as "exteriors".
        title = type
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_edit -> {
                val ld = ListDialog(this,
                        "Enable All",
                        "Disable All",
                        "Enable Hotspots Only",
                        "Enable Gallery Photos Only",
                        "Make all Gallery photos visible",
                        "Make all Gallery photos invisible")
                ld.setListener(object : ListDialog.OnListDialogItemListener {
                    override fun onListDialogItemSelected(dialog: MaterialDialog, item: DataPack, which: Int, text: String) {
                        // which is the index of the chosen row in the order passed to ListDialog.
                        // For example, 2 makes only "hotspot" packs active and every other pack
                        // inactive. Options 4 and 5 change visibility for gallery packs only and
                        // leave active flags alone. Any other index returns before anything is
                        // saved.
                        when (which) {
                            0 -> ref.forEach {it.isActive = true}
                            1 -> ref.forEach {it.isActive = false}
                            2 -> ref.forEach {it.isActive = "hotspot" == it.type}
                            3 -> ref.forEach {it.isActive = "gallery" == it.type}
                            4 -> ref.filter{ "gallery" == it.type }.forEach{it.isHidden = false}
                            5 -> ref.filter{ "gallery" == it.type }.forEach{it.isHidden = true}
                            else -> {return}
                        }

                        // Saves both flags of every pack, changed or not, through the same
                        // callbacks the adapter uses.
                        ref.forEach {
                            onActiveChange(it, it.isActive)
                            onHiddenChange(it, it.isHidden)
                        }

                        attachmentAdapter.addItems(ref)
                    }
                })
                ld.show("Select your choice")
            }
            else -> return false
        }

        return true
    }

    private fun initUI() {
        val fab = findViewById<View>(R.id.fab)
        fab.visibility = View.GONE

        val emptyView = findViewById<View>(R.id.v_empty_list)
        emptyView.visibility = View.VISIBLE

        recycler = findViewById(R.id.recycler)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // This local shadows the field and reads the same preference again.
        val carTypeOrigin = prefMgr.getCarTypeOrigin()
        attachmentAdapter = AttachmentAdapter(carTypeOrigin, this)

        recycler.layoutManager = layoutManager
        recycler.itemAnimator = DefaultItemAnimator()

        val dividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
        recycler.addItemDecoration(dividerItemDecoration)
        recycler.adapter = attachmentAdapter
    }

    override fun onHiddenChange(pack: HotspotPack, isHidden: Boolean) {
        // The flag is stored as 1 or 0.
        prefMgr.setHotspotReferenceHidden(pack, if (isHidden) 1 else 0)
    }

    override fun onActiveChange(pack: HotspotPack, isActive: Boolean) {
        prefMgr.setHotspotReferenceActive(pack, if (isActive) 1 else 0)
    }
}
