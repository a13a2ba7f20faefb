/*
 * Runs the video capture screen for one car. It reads an AutomotivePack from the intent's JSON,
 * deletes any earlier temporary mp4 at its path, and installs AutomotiveVideoFrag. While the
 * screen is visible, an orientation detector shows a blocking dialog when the device is at
 * rotation 0 or 180. The internal done and back methods leave the screen: done stores the file
 * path and timing in the pack and opens PreviewVideoActivity, and back reopens CarKindActivity.
 */
package com.selvefen.glo3d.automotive.capture

import android.content.Intent
import android.os.Bundle
import android.view.Surface
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.AutomotivePack
import com.selvefen.glo3d.automotive.TimeOfAngle
import com.selvefen.glo3d.automotive.capture.camera.AutomotiveVideoFrag
import com.selvefen.glo3d.automotive.capture.camera.OrientationDetector
import com.selvefen.glo3d.automotive.carkind.CarKindActivity
import com.selvefen.glo3d.automotive.common.Util
import com.selvefen.glo3d.utils.SaveManager
import java.io.File

class CaptureVideoActivity : AppCompatActivity() {
    private lateinit var mAutoPack: AutomotivePack
    /**
     * Public read, private write: the path the recording is written to, fixed once in onCreate.
     */
    lateinit var mFilename: String
        private set
    private lateinit var orientationDetector: OrientationDetector
    private lateinit var mDlgLndMode: MaterialDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
        window.setFlags(flag, flag)

        setContentView(R.layout.activity_automotive_capture_video)

        mAutoPack = Util.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)
        mFilename = SaveManager(this).getFile("tmp_automotive", ".mp4")
        // Deleting first means no earlier recording at this shared temporary path can be taken for
        // the new one.
        File(mFilename).delete()

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding again would duplicate it. A null carKindPack throws here.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, AutomotiveVideoFrag.newInstance(mAutoPack.carKindPack!!))
                    .commit()
        }

        // This must run in onCreate, because onStart calls enable on orientationDetector and would
        // fail on an uninitialised lateinit.
        init()
    }

    private fun init() {
        orientationDetector = object : OrientationDetector(this) {
            override fun onDeviceOrientationChanged(rotation: Int, deviceOrientation: Int) {
                // The isShowing check stops repeated callbacks from showing the dialog again while
                // it is already up.
                if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && !mDlgLndMode.isShowing) {
                    mDlgLndMode.show()
                }
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    mDlgLndMode.dismiss()
                }
            }
        }
        // The dialog is assigned after the detector, but callbacks only begin after enable in
        // onStart, so it exists by then. With auto-dismiss, cancel and outside-touch all off, only
        // turning to rotation 90 or 270 closes it.
        mDlgLndMode = MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content("TAKE YOUR DEVICE IN THE LANDSCAPE MODE")
                .build()
    }

    internal fun done(timeOfAngle: TimeOfAngle) {
        // Detection is stopped before leaving so no callback tries to show the dialog on a
        // finishing activity.
        orientationDetector.disable()

        mAutoPack.videoFilename = mFilename
        mAutoPack.timeOfAngle = timeOfAngle

        PreviewVideoActivity.start(this, mAutoPack)
        finish()
    }

    override fun onBackPressed() {
        back()
    }

    internal fun back() {
        finish()
        CarKindActivity.start(this, mAutoPack)
    }

    override fun onStart() {
        super.onStart()
        orientationDetector.enable()
    }

    override fun onStop() {
        orientationDetector.disable()
        super.onStop()
    }

    companion object {

        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, CaptureVideoActivity::class.java)
            intent.putExtra("automotive_pack", Util.toJson(automotivePack))
            context.startActivity(intent)
        }
    }
}
