/*
 * Shows a vertical's feature report settings as one tab per category, each tab holding a list of
 * feature switches, and saves the user's choices. onCreate reads the vertical's user settings
 * once; that listener then reads the feature template, which builds the categories, fills both
 * feature maps and only then calls initUI. Switch edits come in through updateFeature and change
 * only mFeatures, while mOrgFeatures holds the last saved state. Back compares the two maps and
 * offers to save. save writes mFeatures and then copies it into mOrgFeatures.
 */
package com.selvefen.glo3d.automotive.settings.feature

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.FeatureCategoryPack
import com.selvefen.glo3d.automotive.pack.FeaturePack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.util.ArrayList

class FeatureSettingActivity : ScreenOnActivity() {

    /**
     * Read from the "vertical_type" extra set by start; it picks the DbVerticals paths and is the
     * target of the save.
     */
    private var mVerticalType: String? = null

    private var prefMgr: PrefManager? = null

    /**
     * First load step; the template is read only after this, because each switch state comes from
     * mVerticalSettingPack.featureReportSetting filled here.
     */
    private val mVerticalSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mVerticalSettingPack.fillFromDataSnapshot(dataSnapshot)
            DbVerticals(mVerticalType).verticalFeatureTemplate.addListenerForSingleValueEvent(
                mFeatureReportReferenceListener
            )
        }

        // Without settings nothing can be shown, so a cancelled read closes the screen.
        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    /**
     * Second load step: each template child becomes a category, and inactive categories and
     * inactive features are dropped.
     */
    private val mFeatureReportReferenceListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            dataSnapshot.children.forEach {
                val pack = FeatureCategoryPack()
                pack.fillFromDataSnapshot(it)
                if (pack.isActive) {
                    val list = arrayListOf<FeaturePack>()
                    pack.featureList.forEach {
                        if (it.isActive) {
                            it.featureType = pack.title
                            // Falls back to an empty title when the template has no text for the
                            // capture language.
                            it.textContent = it.textContents[mLanguage] ?: ""
                            it.contentType = "plane"
                            // A feature stored as true is shown unchecked; the stored value is the inverse of the switch
                            it.isChecked = mVerticalSettingPack.featureReportSetting[it.id] != true
                            list.add(it)
                            // Both maps start equal, so an untouched screen compares equal on
                            // back; e.g. featureReportSetting[id] == true gives isChecked false
                            // and stores true in both maps.
                            mOrgFeatures[it.id] = !it.isChecked
                            mFeatures[it.id] = !it.isChecked
                        }
                    }
                    // Replaces the pack's features with only the active ones built above.
                    pack.featureList.clear()
                    pack.featureList.addAll(list)
                    if (pack.featureList.size > 1) {
                        pack.featureList.sortBy { it.order }
                    }
                    featureReportReference.add(pack)
                }
            }
            if (featureReportReference.size > 1) {
                featureReportReference.sortBy { it.order }
            }
            // Runs once all categories are built, because the pager adapter takes this same list.
            initUI()

        }

        override fun onCancelled(databaseError: DatabaseError) {
            finish()
        }
    }

    /**
     * Keyed by feature id, holding the inverse of the switch; mOrgFeatures is the last saved
     * state, mFeatures the current one.
     */
    private val mOrgFeatures = hashMapOf<String, Boolean>()
    private val mFeatures = hashMapOf<String, Boolean>()

    private var featureReportReference: ArrayList<FeatureCategoryPack> = arrayListOf()
    private lateinit var adapter: FeatureSettingPagerAdapter
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    /**
     * Key into each feature's textContents.
     */
    private var mLanguage = ""

    private val mVerticalSettingPack = UserSettingPack()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feature_rep)

        prefMgr = PrefManager(this)
        featureReportReference = arrayListOf()
        mLanguage = PrefManager(this).generalUserSettings.captureLanguage.id
        mVerticalType = intent.getStringExtra("vertical_type")

        setupToolbar()

        // Starts the two-step load chain; the UI exists only after both reads succeed.
        DbVerticals(mVerticalType).verticalSettings.addListenerForSingleValueEvent(mVerticalSettingsListener)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val ab = supportActionBar!!
        ab.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }

        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setSubtitleTextColor(Color.WHITE)

        title = "Feature Report"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home goes through onBackPressed so unsaved changes still prompt; the save item saves and
        // stays open.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.action_save) {
            save(false)
            return true
        }
        return false
    }

    private fun initUI() {
        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tab_filter)

        // The adapter takes the list itself, so its page count is the number of active categories.
        adapter = FeatureSettingPagerAdapter(supportFragmentManager, featureReportReference)

        // Keeps up to two pages on each side of the current one alive.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        // Tabs exist only after setupWithViewPager, so titles are set afterwards, by matching
        // index.
        featureReportReference.forEachIndexed { index, featureCategoryPack ->
            tabLayout.getTabAt(index)?.text = featureCategoryPack.title
        }

        viewPager.currentItem = 0
        findViewById<View>(R.id.ll_controls).visibility = View.GONE
    }

    /**
     * Stores the inverse of the switch state; mOrgFeatures is left alone, so the change shows up
     * on back until saved.
     */
    fun updateFeature(pack: FeaturePack, isChecked: Boolean) {

        mFeatures[pack.id] = !isChecked

    }

    override fun onBackPressed() {
        // Compares the two maps as JSON, so any changed value opens the prompt.
        if (JsonUtil.toJson(mOrgFeatures) != JsonUtil.toJson(mFeatures)) {
            MaterialDialog.Builder(this).apply {
                title("Save")
                content("Would you like to leave without saving the changes?")
                positiveText("Save")
                negativeText("Do Not Save")
                neutralText("Cancel")
                // Saves with close set, so the screen finishes once the save delay ends.
                onPositive { _, _ -> save(true) }
                onNegative { dialog: MaterialDialog, which ->
                    dialog.dismiss()
                    finish()
                }
                onNeutral { dialog: MaterialDialog, which: DialogAction -> dialog.dismiss() }
            }.build().show()
        } else {
            finish()
        }
    }

    /**
     * Sends mFeatures, then marks it as saved; the waiting dialog, toast and optional finish run
     * on a fixed 1000 ms main-thread delay, not on the result of the update call.
     */
    private fun save(close: Boolean) {
        val dialog = DialogHelper.showWaitingDialog(this, "Saving", "Please wait...")
        DbInteractor.getInstance().updateUserSettingFeatures(mVerticalType, mFeatures)
        // After this the maps match, so a later back press finishes without prompting.
        mFeatures.keys.forEach { mOrgFeatures[it] = mFeatures[it] ?: false }

        Handler(Looper.getMainLooper()).postDelayed({
            dialog.dismiss()
            Toast.makeText(this, "Changes saved.", Toast.LENGTH_SHORT).show()
            if (close) {
                finish()
            }
        }, 1000)
    }

    companion object {
        /**
         * Passes verticalType under the extra key that onCreate reads.
         */
        fun start(context: AppCompatActivity, verticalType: String?) {
            val intent = Intent(context, FeatureSettingActivity::class.java)
            intent.putExtra("vertical_type", verticalType)
            context.startActivity(intent)
        }
    }
}
