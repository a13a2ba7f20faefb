/*
 * Hosts the free-credit screen. It sets up a white-text toolbar with a back arrow, then a
 * ViewPager whose tabs come from a list of titles. Each title goes to its page fragment as the
 * type and is also written as that tab's text. The list currently holds one title, and the first
 * page is selected.
 */
package com.selvefen.glo3d.activity.freecredits

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.google.android.material.tabs.TabLayout

class FreeCreditsActivity: ScreenOnActivity() {

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var adapter: FreeCreditPagerAdapter

    companion object {
        /**
         * Starts the screen with no extras; the pages get all their input from the tab list.
         */
        fun start(activity: AppCompatActivity) {
            val i = Intent(activity, FreeCreditsActivity::class.java)
            activity.startActivity(i)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_credit)

        setupToolbar()
        initUI()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The action bar exists once setSupportActionBar has run above. The !! would throw if it
        // did not.
        supportActionBar!!.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        toolbar.apply {
            setTitleTextColor(Color.WHITE)
            setSubtitleTextColor(Color.WHITE)
        }

        title = "Free Credits"
    }

    /**
     * Returns true for every item, so items other than home are consumed here with no action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> {

            }

        }
        return true
    }

    private fun initUI() {
        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tab_filter)

        val freeCreditTab = ArrayList<String>()
        freeCreditTab.add("Leave a Review")

        adapter = FreeCreditPagerAdapter(supportFragmentManager, freeCreditTab)

        viewPager.adapter = adapter!!
        // The adapter does not override getPageTitle, so the tabs built here have no text. The
        // loop below sets each tab's text from the same list by index.
        tabLayout.setupWithViewPager(viewPager)

        freeCreditTab.forEachIndexed { index, _ ->
            tabLayout.getTabAt(index)?.text = freeCreditTab[index]
        }

        viewPager.currentItem = 0
    }
}
