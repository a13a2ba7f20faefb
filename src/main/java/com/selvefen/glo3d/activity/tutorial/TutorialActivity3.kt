/*
 * Shows the Essential and Advanced tutorials as two tabs in a ViewPager, under a toolbar with a
 * language action. The chosen language is saved in PrefManager and shown as the action's label.
 * After each pick, the pager adapter's refreshFragments is called, so the tab pages follow the
 * saved preference.
 */
package com.selvefen.glo3d.activity.tutorial

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.selvefen.glo3d.DataLogger
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.utils.PrefManager
import com.google.android.material.tabs.TabLayout

class TutorialActivity3 : ScreenOnActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, TutorialActivity3::class.java))
        }
    }

    private lateinit var viewPager: ViewPager
    private lateinit var adapter: TutorialPagerAdapter
    /**
     * Assigned in onCreate, before the options menu exists, so updateLanguage can read it from
     * onCreateOptionsMenu.
     */
    private lateinit var prefMgr: PrefManager
    private lateinit var tabLayout: TabLayout

    /**
     * Null until onCreateOptionsMenu runs, so an earlier updateLanguage call changes nothing.
     */
    private var miLanguage: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tutorial_activity)

        prefMgr = PrefManager(this)
        DataLogger().openTutorial(this)

        setupToolbar()

        setupTabView()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The setSupportActionBar call just above makes the action bar non-null here.
        supportActionBar!!.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setSubtitleTextColor(Color.WHITE)
        setTitle(R.string.tutorial)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.text_button, menu)
        miLanguage = menu.findItem(R.id.action_text_button)
        updateLanguage()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every item, including ids not handled below.
        when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> finish()

            R.id.action_text_button -> {
                // The three names match the keys of each TutorialType map.
                ListDialog(this,
                    "English",
                    "Spanish",
                    "Portuguese"
                ).apply {
                    // The choice is saved first, then the label is updated and the fragments
                    // refreshed, so both read the new preference.
                    setListener { _, _, _, selectedItem ->
                        prefMgr.setTutorialLanguage(selectedItem)
                        updateLanguage()
                        adapter.refreshFragments()
                    }
                    show("Select Language")
                }
            }
        }
        return true
    }

    private fun setupTabView() {
        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tab_filter)

        adapter = TutorialPagerAdapter(supportFragmentManager)
        // A limit of 2 keeps both tabs' pages alive while switching.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        // setupWithViewPager rebuilds the tabs from the adapter. The titles must be set after it,
        // or they would be replaced.
        tabLayout.getTabAt(0)?.text = TutorialType.Essential.title
        tabLayout.getTabAt(1)?.text = TutorialType.Advanced.title

        viewPager.currentItem = 0
    }

    private fun updateLanguage() {
        val tutorialLanguage = prefMgr.tutorialLanguage
        val s = SpannableString(tutorialLanguage)
        // The span covers the whole string and makes the label white, to match the toolbar text.
        s.setSpan(ForegroundColorSpan(Color.WHITE), 0, s.length, 0)
        // Only titleCondensed is changed. The item's full title stays as the menu file defines it.
        miLanguage?.titleCondensed = s
    }
}
