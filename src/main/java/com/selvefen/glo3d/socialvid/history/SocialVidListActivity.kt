/*
 * Reads all social video packs from the database once and sorts them newest first. Only then does
 * it build a three-tab pager, one tab each for general, car-specific and happy-customer videos.
 * initUI runs after that single read succeeds or fails, so the list is complete before any tab
 * exists. getItems serves each tab the packs of its own type.
 */
package com.selvefen.glo3d.socialvid.history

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
import com.selvefen.glo3d.datapack.SocialType
import com.selvefen.glo3d.datapack.SocialVidPack
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.PrefManager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SocialVidListActivity : ScreenOnActivity(){
    companion object {
        fun start(context: AppCompatActivity){
            context.startActivity(Intent(context, SocialVidListActivity::class.java))
        }
    }

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var prefMgr: PrefManager
    private lateinit var adapter: SocialVidPagerAdapter

    private val mSocialVidPacks: MutableList<SocialVidPack> = mutableListOf()
    /**
     * One-shot read handler. Each child snapshot becomes a pack, and the list is sorted by
     * createTimestamp descending, so timestamps 100, 300, 200 end up as 300, 200, 100.
     */
    private val mSocialVidListListener = object : ValueEventListener{
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            for (childDataSnapshot in dataSnapshot.children) {
                val childSocialVidPack = SocialVidPack()
                childSocialVidPack.fillFromDataSnapshot(childDataSnapshot)
                mSocialVidPacks.add(childSocialVidPack)
            }
            mSocialVidPacks.sortByDescending { it.createTimestamp }
            initUI()
        }
        // On failure the error message is shown and the tabs are built without items.
        override fun onCancelled(databaseError: DatabaseError) {
            Toast.makeText(this@SocialVidListActivity, databaseError.message, Toast.LENGTH_LONG).show()
            initUI()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social_vid_list)
        prefMgr = PrefManager(this)
        setupToolbar()

        // A single-value listener fires once, so the list does not change later while the screen
        // stays open.
        DbRef.getInstance().socialVidsQuery().addListenerForSingleValueEvent(mSocialVidListListener)
    }

    private fun setupToolbar(){
        val toolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)
        // supportActionBar is non-null here only because setSupportActionBar was just called.
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setSubtitleTextColor(Color.WHITE)
        title = "Social Contents"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId
        // The toolbar's up arrow behaves like the back button; other menu items are not handled.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }


    private fun initUI(){

        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tab_filter)
        val tabs = arrayOf(SocialType.GeneralVideo, SocialType.CarSpecificVideo, SocialType.HappyCustomerVid)

        adapter = SocialVidPagerAdapter(supportFragmentManager, tabs)

        // A limit of 2 with three tabs keeps every page alive from any selected position.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter

        tabLayout.setupWithViewPager(viewPager)
        // setupWithViewPager creates the tabs from the pager adapter, and their texts are then
        // overwritten with each SocialType's caption in the same order.
        for (i in tabs.indices) {
            val tab = tabs[i]
            tabLayout.getTabAt(i)?.text = tab.caption
        }

        viewPager.currentItem = 0
    }

    fun getItems(mSocialType: SocialType?): List<SocialVidPack>{
        // A null mSocialType throws at the !!; otherwise a new list holding only the packs of that
        // type is returned.
        return mSocialVidPacks.filter { it.type == mSocialType!!.socialType }
    }
}
