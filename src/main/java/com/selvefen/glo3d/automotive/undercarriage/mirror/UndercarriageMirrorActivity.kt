/*
 * Hosts the mirror undercarriage video step. The caller passes an AutomotivePack as JSON in the
 * intent. onCreate forces fullscreen, full brightness and display over the lock screen, then
 * parses the pack, clears its previous mirror filename and places UndercarriageRecordingFrag in
 * the container. The fragment reports its recording through done, which stores the filename on the
 * pack, opens PreviewRecordedVideoActivity and finishes. back, which the system back key also
 * reaches, cancels the step through WorkFlowUtils instead. Volume keys are routed to the fragment
 * when it listens for them, and onDestroy removes the brightness override.
 */
package com.selvefen.glo3d.automotive.undercarriage.mirror

import android.app.KeyguardManager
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
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.video.PreviewRecordedVideoActivity
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager

class UndercarriageMirrorActivity : ScreenOnActivity() {

    private lateinit var mAutoPack: AutomotivePack
    private lateinit var prefMgr: PrefManager

    companion object {

        private const val ARG_AUTO_PACK = "automotive_pack"

        /**
         * The pack travels as a JSON string under ARG_AUTO_PACK, and onCreate must turn it back
         * into an object with JsonUtil.getPack before mAutoPack is used.
         */
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, UndercarriageMirrorActivity::class.java)
            intent.putExtra(ARG_AUTO_PACK, JsonUtil.toJson(automotivePack))
            context.startActivity(intent)
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val lp = window.attributes
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        window.attributes = lp

        // From API 27 the activity methods replace the deprecated window flags for showing over
        // the keyguard and waking the screen; older versions use those flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(
                this, null)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }

        setContentView(R.layout.activity_base_photography)
        mAutoPack = JsonUtil.getPack(intent.getStringExtra(ARG_AUTO_PACK), AutomotivePack::class.java)
        prefMgr = PrefManager(this)
        // After clearing, only done sets the filename again, so a pack cancelled through back
        // carries no earlier recording name.
        mAutoPack.mirrorUndercarriageFilename = null
        loadUi()
    }

    private fun loadUi() {
        // replace keeps one recording fragment in R.id.container, and onKeyDown looks it up by
        // that same id.
        val fragment: Fragment = UndercarriageRecordingFrag.newInstance(mAutoPack, prefMgr)
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    internal fun done(filename: String) {
        mAutoPack.mirrorUndercarriageFilename = filename
        // The filename is set on the pack before the pack is handed to the preview, so the preview
        // gets the name both as an argument and inside the pack.
        PreviewRecordedVideoActivity.start(this, mAutoPack, filename, WorkFlowState.UndercarriageMirror)
        finish()
    }

    override fun onBackPressed() {
        back()
    }

    /**
     * Cancels the UndercarriageMirror step for the pack's verticalType and closes without starting
     * the preview.
     */
    internal fun back() {
        WorkFlowUtils(this,
            mAutoPack!!.verticalType
        ).cancelStep(mAutoPack, WorkFlowState.UndercarriageMirror)
        finish()
    }

    // Volume keys are forwarded to the recording fragment
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The key is consumed only when the fragment in the container implements
        // IVolumeButtonListener; otherwise default handling, such as a volume change, still
        // applies.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val f: Fragment? = supportFragmentManager.findFragmentById(R.id.container)
            if (f != null) {
                if (f is IVolumeButtonListener) {
                    (f as IVolumeButtonListener).onVolumeButtonPressed(keyCode)
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // BRIGHTNESS_OVERRIDE_NONE gives brightness control back to the system setting that was
        // overridden in onCreate.
        val lp = window.attributes
        lp.screenBrightness =
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = lp
        super.onDestroy()
    }
}
