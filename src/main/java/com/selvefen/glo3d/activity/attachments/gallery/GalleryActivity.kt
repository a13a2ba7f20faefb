/*
 * Loads one model and its vertical's user settings from the realtime database, then builds a
 * three-tab pager of gallery pages. The two reads are chained: the model snapshot supplies
 * verticalType, which picks the settings path. Only after the settings arrive does
 * onFinishedReadingData create the pager, so pages never see an empty model. A cancelled read at
 * either step closes the screen, and the pages call back into model and getItems for their data.
 */
package com.selvefen.glo3d.activity.attachments.gallery

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class GalleryActivity : ScreenOnActivity() {
    private lateinit var prefMgr: PrefManager
    private lateinit var saveMgr: SaveManager

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var adapter: GalleryPagerAdapter

    /**
     * Both packs start empty and are replaced, not merged, when their snapshot arrives.
     */
    private var mVerticalSetting: UserSettingPack = UserSettingPack()
    private var mModelPack: ModelPack = ModelPack()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gallery)

        prefMgr = PrefManager(this)
        saveMgr = SaveManager(this)

        setupToolbar()

        // read data
        val ownerId = intent.getStringExtra(KEY_OWNER_ID)
        val modelId = intent.getStringExtra(KEY_MODEL_ID)

        // This is a single-value read, so later changes to the model in the database do not reach
        // this screen.
        DbRef.getInstance().getModelRef(ownerId, modelId).addListenerForSingleValueEvent(mModelListener)
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.run {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        toolbar.run {
            setTitleTextColor(Color.WHITE)
            setSubtitleTextColor(Color.WHITE)
        }

        title = "Gallery"
    }

    /**
     * The up arrow acts like Back, and every other item is left unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return false
    }

    private val mModelListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mModelPack = ModelPack()
            mModelPack.fillFromDataSnapshot(dataSnapshot)

            // The settings read is chained here rather than started in onCreate because its path
            // depends on the model's verticalType.
            DbVerticals(mModelPack.verticalType)
                .verticalSettings
                .addListenerForSingleValueEvent(mVerticalUserSettingsListener)
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    private val mVerticalUserSettingsListener: ValueEventListener = object: ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mVerticalSetting = UserSettingPack()
            mVerticalSetting.fillFromDataSnapshot(dataSnapshot)

            onFinishedReadingData()
        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    private fun onFinishedReadingData() {
        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tab_filter)

        // setup view pager
        val itemTitles = arrayListOf("All", "Exterior", "Interior")
        adapter = GalleryPagerAdapter(supportFragmentManager, itemTitles)
        // ViewPager keeps this many pages alive on each side of the current one. With three titles
        // the limit is 2, so all three pages stay alive and none is rebuilt when switching tabs.
        viewPager.offscreenPageLimit = itemTitles.size - 1
        viewPager.adapter = adapter

        // attach the tab layout to the view pager once
        tabLayout.setupWithViewPager(viewPager)
        // set the title of each tab
        itemTitles.forEachIndexed { i, itemTitle ->
            tabLayout.getTabAt(i)?.text = itemTitle
        }
        viewPager.currentItem = 0

        // fab
        findViewById<View>(R.id.fab_add).visibility = View.GONE
    }

    val model: ModelPack
        get() = mModelPack

    fun getItems(category: String): List<HotspotPack> {
        val promotionalViewStep = mVerticalSetting.promotionalViewStep
        val galleryItems = mModelPack.getGalleryItems(promotionalViewStep, false)

        // "All" returns every item. Any other category keeps the items whose location contains it,
        // ignoring case; for example, "Exterior" keeps a location of "rear exterior". The !!
        // throws if the model returns no list.
        return if (category == "All") {
            galleryItems!!
        } else {
            galleryItems!!.filter { it.location.contains(category, true) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A result can arrive before the reads finish, while the pager adapter does not exist yet,
        // and this check skips forwarding in that case.
        if (::adapter.isInitialized) {
            adapter._currentFragGallery?.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val KEY_OWNER_ID: String = "owner_id"
        private const val KEY_MODEL_ID: String = "model_id"

        /**
         * This is the entry point, and both ids are needed to build the model path read in
         * onCreate.
         */
        fun start(context: Context, ownerId: String, modelId: String) {
            context.startActivity(
                Intent(context, GalleryActivity::class.java).apply {
                    putExtra(KEY_OWNER_ID, ownerId)
                    putExtra(KEY_MODEL_ID, modelId)
                })
        }
    }
}
