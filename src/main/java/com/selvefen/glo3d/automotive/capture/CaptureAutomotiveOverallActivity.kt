/*
 * Runs the overall exterior photo step of an automotive capture workflow. It decodes an
 * AutomotivePack from the launching intent, deletes stale images for configured photos that have
 * no file, and shows a single photography fragment. The fragment reports back through done or
 * back, which pass the pack to WorkFlowUtils as the next or cancelled step and then finish. Volume
 * keys go to the fragment, and screen brightness is held at full until onDestroy.
 */
package com.selvefen.glo3d.automotive.capture

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.capture.frags.OverallExteriorPhotographyFrag
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.pack.OEPack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager

class CaptureAutomotiveOverallActivity : ScreenOnActivity() {

    companion object {
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, CaptureAutomotiveOverallActivity::class.java)
            // The pack travels as a JSON string under "automotive_pack", the same key onCreate
            // reads it back from.
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            context.startActivity(intent)
        }
    }

    private lateinit var mAutoPack: AutomotivePack
    private lateinit var mSaveMgr: SaveManager
    private lateinit var prefMgr: PrefManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        val layout = window.attributes
        // 1f is full brightness; onDestroy releases this override.
        layout.screenBrightness = 1f
        window.attributes = layout
        // API 27 and above use the activity lock-screen methods, while older versions fall back to
        // the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // This must run before the cleanup loop and loadUi, since both read mAutoPack; the
        // lateinit field would throw if read earlier.
        mAutoPack =
            JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)

        mSaveMgr = SaveManager(this)
        prefMgr = PrefManager(this)

        // Delete leftover images of configured photos that the pack has no file for
        prefMgr.currentVerticalSettings.overallExPhotosSettings.forEach { oeSetPack ->
            val oePack = mAutoPack.overallExPhotos.firstOrNull { oePack -> oePack.id == oeSetPack.id }
            // A missing matching pack, a null file or an empty file all count as no photo. For
            // example, setting id 3 whose pack file is empty deletes "3.jpg".
            if (oePack?.file == null || oePack.file!!.length == 0) {
                val file = mSaveMgr.getFileFromInt("${oeSetPack.id}.jpg")
                file.delete()
            }
        }

        loadUi()
    }

    private fun loadUi() {
        setContentView(R.layout.activity_base_photography)
        val fragment: Fragment = OverallExteriorPhotographyFrag.newInstance(
            mAutoPack, prefMgr, mAutoPack.aspectRatio
        )
        // replace leaves one fragment in R.id.container, which is where onKeyDown looks it up.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    internal fun done(overallExPhotos: ArrayList<OEPack>): Boolean {
        // Only entries with a non-empty file count: five entries with two empty files give total
        // 3.
        val total = overallExPhotos.count { it.file != null && it.file!!.length > 0 }
        // Without a spin, the photo count becomes frameRate, and zero photos marks the 360 spin as
        // skipped.
        if (!mAutoPack.hasSpin) {
            mAutoPack.frameRate = total
            mAutoPack.capture360SpinSkipped = total == 0
        }
        mAutoPack.overallExPhotos = overallExPhotos
        WorkFlowUtils(
            this,
            mAutoPack.verticalType
        ).startNextStep(mAutoPack, WorkFlowState.OverallExteriorPhoto)
        finish()
        // Always returns true once the step has been handed off.
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val fragment = supportFragmentManager.findFragmentById(R.id.container)
            // Returning true consumes the key, so volume does not change; otherwise the default
            // handling applies.
            if (fragment != null && fragment is IVolumeButtonListener) {
                fragment.onVolumeButtonPressed(keyCode)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        // System back cancels the workflow step rather than only closing the screen.
        back()
    }

    internal fun back() {
        WorkFlowUtils(
            this,
            mAutoPack.verticalType
        ).cancelStep(mAutoPack, WorkFlowState.OverallExteriorPhoto)
        finish()
    }

    override fun onDestroy() {
        val layout = window.attributes
        // Hands brightness control back to the system setting.
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = layout
        super.onDestroy()
    }

}
