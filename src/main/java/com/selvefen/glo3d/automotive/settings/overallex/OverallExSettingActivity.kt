/*
 * Lets the user edit the overall-exterior photo settings and save them. On create it reads the
 * user settings once from the database, caches them in preferences and copies the overall-exterior
 * list into a working list exposed through getItems. Only after that read does it build the
 * single-tab pager. Saving writes the working list to the database and to the stored settings,
 * then closes a waiting dialog on a fixed one-second timer. Leaving compares the stored and
 * working lists as JSON and asks about saving only when they differ.
 */
package com.selvefen.glo3d.automotive.settings.overallex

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
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.OEPack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.reflect.TypeToken
import androidx.viewpager.widget.ViewPager

class OverallExSettingActivity : ScreenOnActivity() {

    private var isLeftHand: Boolean = false

    private val mUserSettingPack: UserSettingPack = UserSettingPack()
    /**
     * Working copy edited on screen; unsaved changes are detected by comparing it with
     * mUserSettingPack.overallExPhotosSettings.
     */
    private val overallPhotoList: ArrayList<OEPack> = ArrayList()
    private lateinit var prefMgr: PrefManager
    private lateinit var adapter: OverallExSettingPagerAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager

    companion object {

        fun start(context: AppCompatActivity) {
            context.startActivity(Intent(context, OverallExSettingActivity::class.java))
        }
    }

    private val mUserSettingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            mUserSettingPack.fillFromDataSnapshot(dataSnapshot)
            prefMgr.setUserSettings(mUserSettingPack)
            // The listener is registered for a single event, so this append runs once and the
            // working list starts empty.
            overallPhotoList.addAll(mUserSettingPack.overallExPhotosSettings)
            // Copies the working list's items so edits to them do not also change the pack's list,
            // which would hide changes from onBackPressed.
            setAsNewList(overallPhotoList)
            // The pager is built only here, so viewPager, tabLayout and adapter stay uninitialised
            // until the read succeeds.
            initUI()
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // On a failed or cancelled read the screen closes without ever building its UI.
            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feature_rep)
        findViewById<View>(R.id.ll_controls).visibility = View.GONE
        prefMgr = PrefManager(this)
        isLeftHand = !prefMgr.userSettings.isRightHandDrive
        setupToolbar()
        // A single read with no live updates; later database changes are not reflected here.
        DbRef.getInstance().userSettingRef.addListenerForSingleValueEvent(mUserSettingsListener)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val ab = supportActionBar!!
        ab.setHomeButtonEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setSubtitleTextColor(Color.WHITE)
        title = "Overall Exterior"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (id == R.id.action_save) {
            save(false)
        }
        // Every menu item is reported as handled, including ids not matched above.
        return true
    }

    private fun initUI() {
        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tab_filter)
        val items = arrayListOf("capture")
        val fm = supportFragmentManager
        adapter = OverallExSettingPagerAdapter(fm, items)
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        var i = 0
        for (s in items) {
            // For example, "capture" becomes the tab title "Capture Setting".
            tabLayout.getTabAt(i)?.text = "${s.capitalize()} Setting"
            i++
        }
        viewPager.currentItem = 0
        findViewById<View>(R.id.ll_controls).visibility = View.GONE
    }

    fun getItems(): ArrayList<OEPack> {
        return overallPhotoList
    }

    override fun onBackPressed() {
        // Both lists go through the same serializer, so equal contents give equal JSON strings.
        if (JsonUtil.toJson(mUserSettingPack.overallExPhotosSettings) !=
                JsonUtil.toJson(overallPhotoList)) {

            MaterialDialog.Builder(this)
                    .title("Save")
                    .content("Would you like to leave without saving the changes?")
                    .positiveText("Save")
                    .negativeText("Do Not Save")
                    .neutralText("Cancel")
                    .onPositive { _, _ -> save(true) }
                    .onNegative { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    .onNeutral { dialog, _ -> dialog.dismiss() }
                    .build()
                    .show()
        } else {
            finish()
        }
    }

    fun save(close: Boolean) {
        val dialog = DialogHelper.showWaitingDialog(this,
                "Saving", "Please wait...")
        // The shown code does not wait for a result from this call; the success toast comes from
        // the timer below.
        DbInteractor.getInstance().updateOverallExSettings(overallPhotoList)
        // After this copy, the pack and the working list hold equal contents, so onBackPressed no
        // longer sees a change.
        with(mUserSettingPack.overallExPhotosSettings) {
            clear()
            addAll(overallPhotoList)
        }
        prefMgr.setUserSettings(mUserSettingPack)
        // Re-copies the working list's items so it stops sharing OEPack objects with the pack
        // after the addAll above.
        setAsNewList(overallPhotoList)

        Handler(Looper.getMainLooper()).postDelayed({
            dialog.dismiss()
            Toast.makeText(this, "Changes saved.", Toast.LENGTH_SHORT).show()
            // With close set, as from the back-press dialog, the screen finishes only after the
            // delay.
            if (close) finish()
        }, 1000)
    }

    // Replaces the list's items with fresh copies through a JSON round trip
    fun setAsNewList(src: ArrayList<OEPack>) {
        val json = JsonUtil.toJson(src)
        src.clear()
        val typeToken = object : TypeToken<ArrayList<OEPack>>() {}.type
        // The !! throws if getPacks returns null, after src has already been cleared.
        src.addAll(JsonUtil.getPacks(json, typeToken)!!)
    }
}
