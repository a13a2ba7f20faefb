/*
 * Lets the user choose an image from a database node chosen by the image type, grouped into tabbed
 * categories, and hands the choice back to the caller. Callers launch it through start with the
 * type and an optional tab title; onCreate reads them, sets up the toolbar and issues a single
 * read whose listener fills imageCategoryPacks and then calls initUI. initUI must run only after
 * that list is filled, because the pager adapter and the tab titles read it. A category page calls
 * onImageSelected, which returns the pack as JSON and finishes.
 */
package com.selvefen.glo3d.automotive.settings.dbimage

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.DbImageCategoryPack
import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.datapack.DbImagePack.Companion.DbImageType
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class DbImageActivity : ScreenOnActivity() {
    companion object {
        /**
         * The type is sent as its ordinal and mapped back through DbImageType.values() in
         * onCreate; selectedTab may be null, and then the first tab opens unless the type is PR.
         */
        fun start(context: AppCompatActivity, type: DbImageType, requestCode: Int,
                  selectedTab: String? = null) {
            val intent = Intent(context, DbImageActivity::class.java)
            intent.putExtra("db_image_type_ordinal", type.ordinal)
            intent.putExtra("selected_tab", selectedTab)
            context.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    /**
     * Filled once by mDbImageListener, then handed by reference to the pager adapter.
     */
    private val imageCategoryPacks = ArrayList<DbImageCategoryPack>()
    private lateinit var mDbImageType: DbImageType
    private var mSelectedTab: String? = null
    private lateinit var mAdapter: DbImagePagerAdapter
    private lateinit var prefMgr: PrefManager
    private lateinit var saveMgr: SaveManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_db_image)

        // A missing extra falls back to VTT, and an ordinal outside the enum throws here.
        mDbImageType = DbImageType.values()[intent.getIntExtra("db_image_type_ordinal",
            DbImageType.VTT.ordinal)]
        mSelectedTab = intent.getStringExtra("selected_tab")
        prefMgr = PrefManager(this)
        saveMgr = SaveManager(this)

        setupToolbar()

        val dbImageRef = DbRef.getInstance().getDbImageRef(mDbImageType.databaseNode)
        // A single-value read fires its listener once, so changes made in the database while the
        // screen is open are not shown.
        dbImageRef.addListenerForSingleValueEvent(mDbImageListener)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar has just set the toolbar, so the action bar is present here.
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setSubtitleTextColor(Color.WHITE)

        setTitle(mDbImageType.title)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The Up arrow acts like Back, so no result is set and the caller gets the default
                // cancelled result.
                onBackPressed()
                return true
            }
            else -> return false
        }
    }

    private val mDbImageListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Each top-level child is one category whose key becomes its tab title, and each of
            // its children is one image.
            dataSnapshot.children.forEach {
                val dbImageCategoryPack = DbImageCategoryPack()
                dbImageCategoryPack.title = it.key.toString()    //ON FIREBASE THIS IS CATEGORY NAME
                it.children.forEach {
                    val dbImage = DbImagePack(mDbImageType)
                    dbImage.fillFromDataSnapshot(it)
                    dbImageCategoryPack.bgImages.add(dbImage)
                }

                // Sorts the images in place by order; lists of zero or one item are skipped.
                if (dbImageCategoryPack.bgImages.size > 1)
                    dbImageCategoryPack.bgImages.sortBy { it.order }

                imageCategoryPacks.add(dbImageCategoryPack)
            }
            // Reverses the snapshot's category order, so keys arriving as A, B, C show as tabs C,
            // B, A.
            imageCategoryPacks.reverse()

            // Only reached after the data arrives; if the read fails, onCancelled finishes instead
            // and initUI never runs.
            initUI()
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // Shows the database error message and closes without setting a result.
            Toast.makeText(this@DbImageActivity, databaseError.message, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun initUI() {
        if (mDbImageType == DbImageType.PR)
            // For PR the saved category replaces any tab passed in the intent.
            mSelectedTab = prefMgr.selectedPromotionalCategory

        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tab_filter)

        val fm = supportFragmentManager
        mAdapter = DbImagePagerAdapter(fm, imageCategoryPacks)
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = mAdapter
        // Creates one tab per adapter page; the adapter supplies no page titles, so the loop below
        // writes the category titles onto the tabs.
        tabLayout.setupWithViewPager(viewPager)

        // No match leaves the first tab; with two categories of the same title, the later index
        // wins, e.g. matches at 1 and 3 open page 3.
        var selectedPosition = 0
        imageCategoryPacks.forEachIndexed { index, dbImageCategoryPack ->
            if (dbImageCategoryPack.title == mSelectedTab)
                selectedPosition = index

            tabLayout.getTabAt(index)?.text = dbImageCategoryPack.title
        }

        viewPager.currentItem = selectedPosition

        // Registered after the starting page is set, so only later tab choices reach it.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(p0: TabLayout.Tab?) {
                // Stored only for PR. A tab with no text is stored as "".
                if (mDbImageType == DbImageType.PR)
                    prefMgr.selectedPromotionalCategory = p0?.text?.toString() ?: ""
            }

            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

        })
    }

    /**
     * Called by FragDbImage when an item is tapped; the caller of start receives the pack as JSON
     * under "db_image_pack" with RESULT_OK.
     */
    fun onImageSelected(pack: DbImagePack) {
        val resultIntent = Intent()
        resultIntent.putExtra("db_image_pack", JsonUtil.toJson(pack))
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
