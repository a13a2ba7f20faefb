/*
 * Screen that records a short social video and then sends the recording on. start asks for camera
 * and microphone permission and, only if granted, opens the activity with the social type, vin and
 * stock number as extras. onCreate makes the window fullscreen and fully bright, shows it over the
 * lock screen and reads those extras. It then hosts a CameraFragmentGlSurface whose maximum
 * duration depends on the type. done receives the recorded file. For HappyCustomerVid it finishes
 * and opens ConsentActivity; for other types it shows a SaveSocialDialog. Going back deletes the
 * fragment's output file, and onDestroy removes the brightness override.
 */
package com.selvefen.glo3d.socialvid

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.R
import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.SocialType
import com.selvefen.glo3d.datapack.SocialVidPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.socialvid.dialog.SaveSocialDialog
import com.selvefen.glo3d.socialvid.video.fragments.CameraFragmentGlSurface
import com.selvefen.glo3d.socialvid.video.utils.CameraHelper2
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import java.io.File

class SocialVidActivity2 : ScreenOnActivity() {
    companion object {
        fun start(context: AppCompatActivity, socialType: SocialType, vin: String? = null, stockNumber: String? = null) {
            SensitivePermit(context).cameraAndMicPermit(object : SensitivePermit.Companion.IPermissionListener {
                override fun onPermissionResult(isGranted: Boolean) {
                    if (isGranted) {
                        val intent = Intent(context, SocialVidActivity2::class.java)
                        // The type travels as its ordinal and is turned back into an enum entry by
                        // index in onCreate.
                        intent.putExtra("social_type", socialType.ordinal)
                        intent.putExtra("vin", vin)
                        intent.putExtra("stock_number", stockNumber)
                        context.startActivity(intent)
                    }
                }

            })

        }
    }
    private lateinit var mFrag : CameraFragmentGlSurface
    lateinit var prefMgr: PrefManager

    private lateinit var socialType: SocialType
    private var mVin: String? = null
    private var mStockNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, which comes later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val layoutParams = window.attributes
        // Full brightness stays in effect until onDestroy resets it.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        window.attributes = layoutParams

        // From API 27 the activity methods replace the older window flags used in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)

            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            this.window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // A missing extra falls back to 0, the first SocialType entry.
        socialType = SocialType.values()[intent.getIntExtra("social_type", 0)]
        mVin = intent?.getStringExtra("vin")
        mStockNumber = intent?.getStringExtra("stock_number")
        setContentView(R.layout.activity_social_vid)
        prefMgr = PrefManager(this)
        loadUi()
    }

    private fun loadUi() {
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraHelper = CameraHelper2(manager)

        val front = cameraHelper.getProperFront()
        val back = cameraHelper.getProperBack()
        // CarSpecificVideo gets a limit of 5 and every other type gets 3, in whatever unit the
        // fragment uses.
        val maxDuration = when (socialType) {
            SocialType.CarSpecificVideo -> {
                5
            }
            else -> {
                3
            }
        }

        mFrag = CameraFragmentGlSurface.newInstance(back, front, maxDuration)
        supportFragmentManager.beginTransaction().replace(R.id.container, mFrag).commit()
    }
    fun done(outputFile: File) {
        if (socialType == SocialType.HappyCustomerVid) {
            val dialog = DialogHelper.showWaitingDialog(this, "Please wait", "Preparing...")
            // Posts on the calling thread's looper, so done must be called from a thread that has
            // one, and the wait dialog stays up for 2000 ms.
            Handler(Looper.myLooper()!!).postDelayed({
                DialogHelper.dismissDialog(dialog)
                finish()
                ConsentActivity.start(this, outputFile.absolutePath, socialType)
            }, 2000)
        } else {
            val dialog = SaveSocialDialog(socialType)
            dialog.setContents(null, outputFile, mVin, mStockNumber)
            dialog.show(supportFragmentManager, object: SaveSocialDialog.SaveSocialListener {
                override fun onJobFinished(isCanceled: Boolean, socialVidPack: SocialVidPack?, shareRequested: Boolean) {
                    dialog.dismiss(supportFragmentManager)
                    if (isCanceled) {
                        // Cancelling goes through onBackPressed, so the recorded file is deleted
                        // before leaving.
                        onBackPressed()
                    } else {
                        if (shareRequested) {
                            // Stores the saved pack as JSON under this key; nothing in this
                            // activity reads it back.
                            prefMgr.setValue("request_share_social_pack", JsonUtil.toJson(socialVidPack))
                        }
                        finish()
                    }
                }
            })
        }
    }

    override fun onBackPressed() {
        // mFrag is set in loadUi during onCreate, so the file to delete is the one the fragment
        // was recording into.
        mFrag.outputFile.delete()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Undoes the full-brightness override set in onCreate.
        val layoutParams = window.attributes
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = layoutParams
        super.onDestroy()
    }
}
