/*
 * Routes the user toward starting a new 360 model. The companion start reads the saved production
 * type. Automotive users must pass the two SubscriptionWarningHlp checks and the DialogHelper
 * upload-limit check and then go straight to VinNumActivity. Product users get the capture-product
 * dialog, and everyone else lands on this screen. Here the automotive card repeats the same checks
 * before opening VinNumActivity and closing itself, while the other-object card opens the
 * capture-product dialog with true rather than false.
 */
package com.selvefen.glo3d.activity.scan.rc

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.SubscriptionWarningHlp
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.vin.VinNumActivity
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.PrefManager

class NewModelActivity : ScreenOnActivity() {
    private lateinit var mSubsHlp: SubscriptionWarningHlp
    private lateinit var mPrefMgr: PrefManager
    private lateinit var cvAutomotive: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_model)
        mPrefMgr = PrefManager(this)
        mSubsHlp = SubscriptionWarningHlp(this)
        setupToolbar()
        initUI()
    }

    private fun setupToolbar() {
        val actionBar = supportActionBar
        // The !! throws if the theme gives this activity no support action bar.
        actionBar!!.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        title = "New 360 Model"
    }

    /**
     * Only the toolbar's home arrow is handled, by acting like the back key, and every other item
     * reports false.
     */
    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        onBackPressed()
        true
    } else {
        false
    }

    private fun initUI() {
        cvAutomotive = findViewById(R.id.cv_automotive)
        cvAutomotive.setOnClickListener {
            // The checks run in order and stop at the first failure, so a failed automotive check
            // means the new-model and upload checks never run.
            if (!SubscriptionWarningHlp(this).isValidToCaptureAutomotive(true))
                return@setOnClickListener

            if (!SubscriptionWarningHlp(this).isValidToCaptureNewModel(true))
                return@setOnClickListener

            if (DialogHelper.isLimitedToUpload(this))
                return@setOnClickListener

            VinNumActivity.start(this@NewModelActivity, WorkFlowUtils.instance(mPrefMgr))
            // Finishing drops this chooser, so going back from the VIN flow does not return here.
            finish()
        }
        findViewById<View>(R.id.cv_other_object).setOnClickListener {
            DialogHelper.showCaptureProductDialog(this@NewModelActivity, true)
        }
    }

    companion object {
        fun start(context: AppCompatActivity) {
            val pfm = PrefManager(context)
            // A production type that matches neither constant falls through to opening
            // NewModelActivity.
            if (UserSettingPack.PRODUCTION_TYPE_AUTOMOTIVE == pfm.userSettings.productionType) {
                if (!SubscriptionWarningHlp(context).isValidToCaptureAutomotive(true))
                    return

                if (!SubscriptionWarningHlp(context).isValidToCaptureNewModel(true))
                    return

                if (DialogHelper.isLimitedToUpload(context))
                    return

                // Nothing is finished here, so the caller's activity stays in the back stack.
                VinNumActivity.start(context, WorkFlowUtils.instance(pfm))
            } else if (UserSettingPack.PRODUCTION_TYPE_PRODUCT == pfm.userSettings.productionType) {
                DialogHelper.showCaptureProductDialog(context, false)
            } else
                context.startActivity(Intent(context, NewModelActivity::class.java))
        }
    }
}
