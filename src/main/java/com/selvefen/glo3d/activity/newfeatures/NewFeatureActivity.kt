/*
 * Runs a full-screen slider of new-feature announcements, received as a JSON list and ordered by
 * each pack's order field. Each page is one feature. A button tap reported by
 * NewFeatureSliderAdapter decides whether that feature's id is stored as true in PrefManager, and
 * then closes the screen. Each page's auto-scroll time is set from how many content items the
 * feature has.
 */
package com.selvefen.glo3d.activity.newfeatures

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.NewFeature
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.Utility
import com.google.gson.reflect.TypeToken
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType
import com.smarteist.autoimageslider.SliderView

class NewFeatureActivity : ScreenOnActivity() {

    private lateinit var mFeatures: List<NewFeature.NewFeaturePack>
    private lateinit var prefMgr: PrefManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_new_feature)

        val featureStr = intent.getStringExtra("features")
        val listType = object : TypeToken<ArrayList<NewFeature.NewFeaturePack>>() {}.type
        // The TypeToken keeps the ArrayList element type at runtime, so Gson builds NewFeaturePack
        // items instead of generic maps.
        mFeatures = JsonUtil.getPacks(featureStr, listType)
        prefMgr = PrefManager(this)

        loadUi()
        setupToolbar()
    }

    private fun setupToolbar() {
        val ab = supportActionBar!!
        ab.setHomeButtonEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        title = "Glo3D New Features"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        // Home closes the screen. Every item, home included, returns false.
        return false
    }

    private fun loadUi() {
        // "booking" opens the button URL, marks the feature and closes. "remindMe" closes without
        // marking, so that feature id stays unset. Any other action marks the feature and closes.
        val adapter = NewFeatureSliderAdapter(this) { feature, button ->
            if (button.action == "booking") {
                Utility.openUrl(this, button.url)
                prefMgr.setValue(feature.id, true)
                finish()
            } else if (button.action == "remindMe") {
                finish()
            } else {
                prefMgr.setValue(feature.id, true)
                finish()
            }
        }
        val slider = findViewById<SliderView>(R.id.new_feature_slider)
        slider.setSliderAdapter(adapter)
        // The same sorted list feeds both the adapter and the page listener, so the listener's
        // index matches the page on screen.
        val sortedFeatures = mFeatures.sortedBy { it.order }
        adapter.renewItems(sortedFeatures.toMutableList())

        // Scroll time scales with the number of content items of the current feature
        slider.setCurrentPageListener {
            // For example, if the page now shown has 3 content items, its scroll time becomes 3 *
            // 2 = 6 seconds.
            slider.setScrollTimeInSec(sortedFeatures[it].contents.size * 2)
        }

        slider.setIndicatorAnimation(IndicatorAnimationType.WORM)
    }

    companion object {
        fun start(context: AppCompatActivity, features: ArrayList<NewFeature.NewFeaturePack>) {
            val starter = Intent(context, NewFeatureActivity::class.java)
            starter.putExtra("features", JsonUtil.toJson(features))
            context.startActivity(starter)
        }
    }
}
