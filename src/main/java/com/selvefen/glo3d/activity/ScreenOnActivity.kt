/*
 * Subclasses keep the screen awake only while in the foreground: the flag goes on in onResume and
 * is cleared in onPause.
 */
package com.selvefen.glo3d.activity

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

open class ScreenOnActivity : AppCompatActivity() {
    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }
}
