/*
 * Hosts the walkaround video recording screen full-screen, at full brightness and able to show
 * over the lock screen. It reads the automotive pack from the launching intent's JSON extra and
 * clears its walkaround video request. It then places the recording fragment in the container. The
 * fragment reports back through done or back: done stores the clip names in the pack and asks
 * WorkFlowUtils for the next step, while back asks it to cancel the step. Both then finish. Volume
 * key presses are passed to the fragment when it implements IVolumeButtonListener.
 */
package com.selvefen.glo3d.automotive.walkarounvideo

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.RequestPacks
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager

/*
    Hosts the walkaround video recording fragment and moves the workflow on
    when recording is done or cancelled.
 */
class WalkaroundVideoActivity : ScreenOnActivity() {

    // ---- Global variables section -----------------
    private lateinit var mAutoPack: AutomotivePack
    private lateinit var prefMgr: PrefManager

    // ---- Life Cycle section -----------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val newLp = window.attributes
        // A brightness of 1f is the maximum the window can force; onDestroy restores the system
        // setting.
        newLp.screenBrightness = 1f
        window.attributes = newLp

        // From API 27 the lock-screen behaviour is set with activity methods, and older versions
        // fall back to the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)

            val keyguardMgr = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardMgr.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }


        setContentView(R.layout.activity_base_photography)

        // The key must match the one start writes, or the decoded pack will not be the one that
        // was sent.
        mAutoPack = JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)
        prefMgr = PrefManager(this)


        // A new request replaces any earlier walkaround video data, so each visit starts with no
        // filenames and captured unset.
        mAutoPack.walkaroundVideo = RequestPacks.WalkaroundVideoRequest()

        loadUi()
    }

    private fun loadUi() {
        val frag =
                WalkaroundVideoFrag.newInstance(mAutoPack, prefMgr)
        // onKeyDown later looks the fragment up by this same container id.
        supportFragmentManager.beginTransaction().replace(R.id.container, frag).commit()
    }


    /**
     * The fragment calls this with the clip names in recording order; they become the request's
     * filenames before the workflow moves past the WalkaroundVideo state.
     */
    internal fun done(filenames: ArrayList<String>) {
        mAutoPack.walkaroundVideo.apply {
            this.filenames = filenames
            captured = true
        }
        val wfu = WorkFlowUtils(this, mAutoPack.verticalType)
        wfu.startNextStep(mAutoPack, WorkFlowState.WalkaroundVideo)
        finish()
    }

    override fun onBackPressed() {
        // The system back key takes the same cancel path as the fragment's own back action.
        back()
    }

    internal fun back() {
        val wfu = WorkFlowUtils(this, mAutoPack.verticalType)
        wfu.cancelStep(mAutoPack, WorkFlowState.WalkaroundVideo)
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var handled = false
        // Only the two volume keys are candidates, and they count as handled only when the current
        // fragment implements IVolumeButtonListener.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val frag = supportFragmentManager.findFragmentById(R.id.container)
            if (frag is IVolumeButtonListener) {
                frag.onVolumeButtonPressed(keyCode)
                handled = true
            }
        }
        // Returning true stops the default volume change; any other key goes to the normal
        // handling.
        return if (handled) true else super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        val lp = window.attributes
        // Puts the window back on the system brightness that onCreate overrode.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = lp
        super.onDestroy()
    }

    companion object {

        /**
         * The pack travels as a JSON string extra, which onCreate parses back into an
         * AutomotivePack.
         */
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, WalkaroundVideoActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            context.startActivity(intent)
        }
    }

}
