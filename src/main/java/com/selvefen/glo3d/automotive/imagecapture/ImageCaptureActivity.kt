/*
 * Runs the full-screen camera screen, which callers start for a result with its settings passed as
 * intent extras. onCreate reads these extras back and hosts an ImageCaptureFrag with the
 * resolution, aspect ratio and mask resource. done returns the filename with RESULT_OK. The
 * companion object builds these intents; the overload without rez and startForCustomVTT both use
 * 3686400.
 */
package com.selvefen.glo3d.automotive.imagecapture

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.photography.cam.getAspectRatioText
import com.selvefen.glo3d.utils.PrefManager

class ImageCaptureActivity : ScreenOnActivity() {

    /**
     * This is set from the "filename" extra in onCreate and is empty when that extra is absent.
     */
    lateinit var filename: String
        private set

    companion object {

        fun start(context: AppCompatActivity, filename: String, aspectRatio: Double, rez: Int, requestCode: Int) {
            val intent = getIntent(context, filename, aspectRatio, 0, "", rez)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Same, at the 3686400-pixel output the other callers use.
         */
        fun start(context: AppCompatActivity, filename: String, aspectRatio: Double, requestCode: Int) =
            start(context, filename, aspectRatio, 3686400, requestCode)

        /**
         * Background photo for a custom virtual turntable, at the default aspect ratio with its
         * mask.
         */
        fun startForCustomVTT(context: AppCompatActivity, filename: String, requestCode: Int) {
            val aspectRatio = PrefManager(context).generalUserSettings.defaultFixedAspectRatio
            // The aspect-ratio text picks the mask, and any ratio other than 4:3 or 16:9 uses the
            // 3:2 mask.
            val mask = when (getAspectRatioText(aspectRatio)) {
                "4:3" -> R.drawable.vtt_mask_4_3
                "16:9" -> R.drawable.vtt_mask_16_9
                else -> R.drawable.vtt_mask_3_2
            }
            context.startActivityForResult(getIntent(context, filename, aspectRatio, mask, "", 3686400), requestCode)
        }

        fun getIntent(context: AppCompatActivity,
                      filename: String, aspectRatio: Double, maskResId: Int, hint: String, rez: Int): Intent{
            // These extra keys must match the names onCreate reads back.
            return Intent(context, ImageCaptureActivity::class.java)
                    .apply {
                        putExtra("aspect_ratio", aspectRatio)
                        putExtra("filename", filename)
                        putExtra("max_rez", rez)
                        putExtra("mask_res_id", maskResId)
                        putExtra("hint_title", hint)
                    }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate but before setContentView, as Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_camera_preview)

        filename = intent.getStringExtra("filename") ?: ""
        // When an extra is absent, the defaults are rez 0, mask 0 and aspect ratio 1.5.
        val rez = intent.getIntExtra("max_rez", 0)
        val res = intent.getIntExtra("mask_res_id", 0)

        val aspectRatio = intent.getDoubleExtra("aspect_ratio", 1.5)
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the existing one, and replacing it again would discard that state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, ImageCaptureFrag.newInstance(rez, aspectRatio, res)).commit()
        }
    }

    /**
     * Hands the filename back to the caller's onActivityResult and closes this screen.
     */
    fun done(filename: String) {
        val intent = Intent()
        intent.putExtra("filename", filename)
        setResult(RESULT_OK, intent)
        finish()
    }
}
