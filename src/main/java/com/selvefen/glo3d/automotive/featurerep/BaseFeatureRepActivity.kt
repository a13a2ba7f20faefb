/*
 * Loads a vertical's feature report from the Firebase Realtime Database in two chained single
 * reads and shows its categories as tabs. A subclass calls loadFeatures with a vertical type. The
 * settings listener fills mVerticalSetting and then starts the template read. The template
 * listener filters and sorts the categories and features into featureReportReference, then calls
 * onPriFinishedReadingData, which builds the pager and tabs. Subclasses supply init, back, done
 * and per-feature setup, and if either read is cancelled the activity finishes.
 */
package com.selvefen.glo3d.automotive.featurerep

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.FeatureCategoryPack
import com.selvefen.glo3d.automotive.pack.FeaturePack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

abstract class BaseFeatureRepActivity: ScreenOnActivity() {

    /**
     * Kept so that the second read, started from inside the settings listener, reads the template
     * of the same vertical.
     */
    private var mVerticalType: String? = null
    /**
     * Assigned only in the settings listener; the template listener reads it, which works because
     * the template read is started only after this is filled.
     */
    private lateinit var mVerticalSetting: UserSettingPack
    private lateinit var adapter: FeaturePagerAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager

    protected var featureReportReference: ArrayList<FeatureCategoryPack> = ArrayList()
    private var language: String = ""

    protected lateinit var prefMgr: PrefManager
    protected lateinit var saveMgr: SaveManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feature_rep)

        prefMgr = PrefManager(this)
        saveMgr = SaveManager(this)

        featureReportReference = ArrayList()
        val prefMgr = PrefManager(this)
        // Language id used to pick each feature's text out of its textContents map.
        language = prefMgr.generalUserSettings.captureLanguage.id

        setupToolbar()

        init()
    }

    /**
     * Starts the chain by reading the vertical's settings once; nothing is shown until both reads
     * finish.
     */
    fun loadFeatures(verticalType: String) {
        mVerticalType = verticalType
        val reference = DbVerticals(verticalType)
        reference.verticalSettings.addListenerForSingleValueEvent(mVerticalSettingsListener)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        val ab = supportActionBar
        // The !! relies on setSupportActionBar above having installed the toolbar as the action
        // bar.
        ab!!.setHomeButtonEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        // 0xFFFFFFFF is opaque white; it is a Long literal because it exceeds Int range, hence
        // toInt.
        toolbar.setTitleTextColor(0xFFFFFFFF.toInt())
        toolbar.setSubtitleTextColor(0xFFFFFFFF.toInt())
        title = "Feature Report"
    }

    /**
     * Only the home/up item is handled, and it goes to the subclass back(); other items return
     * false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                back()
                return true
            }
        }

        return false
    }

    abstract fun init()
    abstract fun back()

    /**
     * Subclasses can override this hook to act before, or instead of, the default pager setup.
     */
    protected open fun onPriFinishedReadingData() {
        onFinishedReadingData()
    }

    /**
     * Must run after featureReportReference is filled, because the adapter holds that list and the
     * tab titles are read from it.
     */
    protected open fun onFinishedReadingData() {
        // Initialisation
        viewPager = findViewById<View>(R.id.viewpager) as ViewPager
        tabLayout = findViewById<View>(R.id.tab_filter) as TabLayout

        adapter = FeaturePagerAdapter(supportFragmentManager, featureReportReference)
        // Keeps two pages on each side alive, so neighbouring tabs are not rebuilt when swiped.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        // setupWithViewPager creates one tab per adapter page in order, so index i matches the
        // i-th category; getTabAt can return null, hence the safe call.
        var i = 0
        for (categoryPack in featureReportReference) {
            val tab = tabLayout.getTabAt(i)
            tab?.text = categoryPack.title
            i++
        }


        // Set the default page when the activity first starts
        viewPager.currentItem = 0

        findViewById<View>(R.id.btn_back).setOnClickListener { back() }
        findViewById<View>(R.id.btn_done).setOnClickListener { done() }
    }

    override fun onBackPressed() {
        back()
    }

    private val mVerticalSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A fresh pack is built for each read and filled before the template is requested.
            mVerticalSetting = UserSettingPack()
            mVerticalSetting.fillFromDataSnapshot(dataSnapshot)

            val verticalRef = DbVerticals(mVerticalType)
            verticalRef.getVerticalFeatureTemplate().addListenerForSingleValueEvent(mFeatureReportReferenceListener)

        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    private val mFeatureReportReferenceListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Each child is one category; inactive categories are skipped entirely.
            dataSnapshot.children.forEach {
                val categoryPack = FeatureCategoryPack()
                categoryPack.fillFromDataSnapshot(it)
                if (categoryPack.isActive) {
                    val featurePacks = ArrayList<FeaturePack>()

                    categoryPack.featureList.forEach { featurePack ->

                        // Features switched on in the vertical's report settings are left out
                        val overrideFeature =
                                mVerticalSetting.featureReportSetting[featurePack.id] == true

                        if (featurePack.isActive && !overrideFeature) {
                            featurePack.featureType = categoryPack.title
                            // Falls back to empty text when there is no entry for the capture
                            // language.
                            featurePack.textContent = featurePack.textContents[language] ?: ""
                            featurePack.contentType = "plane"
                            priInitFeature(featurePack)
                            featurePacks.add(featurePack)

                        }
                    }
                    // Replaces the category's list in place with the kept features sorted by
                    // order, e.g. orders 3, 1, 2 become 1, 2, 3.
                    categoryPack.featureList.clear()
                    categoryPack.featureList.addAll(featurePacks)
                    categoryPack.featureList.sortBy { it.order }

                    this@BaseFeatureRepActivity.featureReportReference.add(categoryPack)
                }
            }
            // Categories are sorted by their own order only after all of them have been collected.
            this@BaseFeatureRepActivity.featureReportReference.sortBy { it.order }
            onPriFinishedReadingData()
        }
        // A cancelled template read closes the activity, just as a cancelled settings read does.
        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    abstract fun done()
    /**
     * Called once for each kept feature, after its type, text and content type are set and before
     * it is added to its category.
     */
    abstract fun priInitFeature(featurePack: FeaturePack)
    abstract fun updateFeature(featurePack: FeaturePack)
    abstract fun aspectRatio(): Double
}
