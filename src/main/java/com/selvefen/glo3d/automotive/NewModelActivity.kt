/*
 * Lets the user start a new capture, either through the automotive workflow or through the product
 * capture dialog. Tapping the automotive card runs three subscription and upload gates, builds
 * WorkFlowUtils with the stored vertical type, opens VinNumActivity from its init callback and
 * then closes this screen. The companion start routes by the saved settings, and it only falls
 * back to showing this screen when neither a vertical nor a known production type decides the
 * path.
 */
package com.selvefen.glo3d.automotive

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

    private lateinit var cvAutomotive: View
    private lateinit var mSubsHlp: SubscriptionWarningHlp
    private lateinit var mPrefMgr: PrefManager

    /**
     * mPrefMgr is assigned here before the click handlers set up in initUI can read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_model)

        mPrefMgr = PrefManager(this)
        mSubsHlp = SubscriptionWarningHlp(this)

        setupToolbar()
        initUI()
    }

    private fun setupToolbar() {
        supportActionBar!!.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }

        title = "New 360 Model"
    }

    /**
     * Only the toolbar's home arrow is handled, and it behaves like the back key; every other item
     * reports itself as unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    private fun initUI() {
        cvAutomotive = findViewById(R.id.cv_automotive)
        cvAutomotive.setOnClickListener {
            // The gates run in order and each returns early on failure, so a later check is
            // skipped once an earlier one fails, and WorkFlowUtils is built only after all three
            // pass.
            if(!SubscriptionWarningHlp(this).isValidToCaptureAutomotive(true)){
                return@setOnClickListener
            }
            if(!SubscriptionWarningHlp(this).isValidToCaptureNewModel(true)){
                return@setOnClickListener
            }
            if (DialogHelper.isLimitedToUpload(this)) {
                return@setOnClickListener
            }
            val workFlowUtils = WorkFlowUtils(this, mPrefMgr.generalUserSettings.verticalType)
            // VinNumActivity starts only once init calls back, and finish then removes this
            // chooser from the back stack.
            workFlowUtils.init {
                VinNumActivity.start(this, workFlowUtils.instance())
                finish()
            }
        }
        findViewById<View>(R.id.cv_other_object).setOnClickListener {
            DialogHelper.showCaptureProductDialog(this, true)
        }
    }

    companion object {
        /**
         * Routes by verticalType. "askEveryTime" prompts for a vertical and uses the chosen id. An
         * empty value falls back on productionType. Any other value, such as "cars", is passed
         * straight to WorkFlowUtils.
         */
        fun start(context: AppCompatActivity) {
            val prefMgr = PrefManager(context)
            val generalUserSettings = prefMgr.generalUserSettings
            if (generalUserSettings.verticalType == "askEveryTime") {
                WorkFlowUtils.selectVerticalType(context, generalUserSettings) {
                   // A null selection starts nothing.
                   it?.let {
                    val workFlowUtils = WorkFlowUtils(context, it.id)
                    workFlowUtils.init {
                        VinNumActivity.start(context, workFlowUtils.instance())
                    }
                    }
                }
            } else if (generalUserSettings.verticalType.isEmpty()) {
                // An automotive production type repeats the card's three gates and then fixes the
                // vertical to "cars".
                if (UserSettingPack.PRODUCTION_TYPE_AUTOMOTIVE == generalUserSettings.productionType) {
                    if(!SubscriptionWarningHlp(context).isValidToCaptureAutomotive(true)){
                        return
                    }
                    if(!SubscriptionWarningHlp(context).isValidToCaptureNewModel(true)){
                        return
                    }
                    if (DialogHelper.isLimitedToUpload(context)) {
                        return
                    }
                    val workFlowUtils = WorkFlowUtils(context, "cars")
                    workFlowUtils.init {
                        VinNumActivity.start(context, workFlowUtils.instance())
                    }
                } else if (UserSettingPack.PRODUCTION_TYPE_PRODUCT == generalUserSettings.productionType) {
                    DialogHelper.showCaptureProductDialog(context, false)
                } else {
                    // A production type that is neither automotive nor product opens this chooser
                    // so the user can pick.
                    val intent = Intent(context, NewModelActivity::class.java)
                    context.startActivity(intent)
                }
            } else {
                val workFlowUtils = WorkFlowUtils(context, generalUserSettings.verticalType)
                workFlowUtils.init {
                    VinNumActivity.start(context, workFlowUtils.instance())
                }
            }
        }
    }
}
