/*
 * Waits SPLASH_DELAY milliseconds, then opens MainActivity with a fade and closes itself. The
 * delayed Launcher is posted in onStart and removed in onStop, so leaving within 1250 ms cancels
 * the launch. Coming back starts the full delay again.
 */
package com.selvefen.glo3d.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.activity.main.MainActivity

class SplashScreen : AppCompatActivity() {
    private val mLauncher: Launcher = Launcher()
    /**
     * Made in onCreate on the main looper, so the launch runs on the UI thread.
     */
    private var mHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHandler = Handler(Looper.getMainLooper())
    }

    override fun onStart() {
        super.onStart()
        mHandler?.postDelayed(mLauncher, SPLASH_DELAY)
    }

    override fun onStop() {
        if (mHandler != null) {
            mHandler!!.removeCallbacks(mLauncher)
            mHandler!!.removeMessages(0) // remove any pending tasks
        }
        super.onStop()
    }

    private fun launchMainActivity() {
        // finish removes the splash from the back stack, so pressing back in MainActivity doesn't
        // return here.
        if (!isFinishing) {
            startActivity(Intent(this@SplashScreen, MainActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }
    }

    /**
     * One shared instance is posted and removed, so removeCallbacks in onStop matches the pending
     * post; being inner lets it call launchMainActivity.
     */
    inner class Launcher : Runnable {
        override fun run() {
            launchMainActivity()
        }
    }

    companion object {
        private const val SPLASH_DELAY: Long = 1250
    }
}
