/*
 * Runs the automotive 360-spin capture step. It rebuilds an AutomotivePack from the intent's JSON,
 * puts the capture fragment matching its capture type into the container, and sends volume key
 * presses to that fragment. The fragment ends the step by calling one of the donePhotography
 * overloads. These write the results into the pack and either open the preview screen or advance
 * the workflow, while back cancels the step. While open, the window is fullscreen, at full
 * brightness and shown over the lock screen.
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
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.automotive.capture.frags.AutomotiveMultiImagesFrag
import com.selvefen.glo3d.automotive.capture.frags.AutomotiveTurntableFrag
import com.selvefen.glo3d.automotive.capture.frags.AutomotiveWalkaroundFrag
import com.selvefen.glo3d.automotive.capture.sensor.DevicePosition
import com.selvefen.glo3d.automotive.capture.utility.IVolumeButtonListener
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.pack.OEPack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.photography.BasePhotographyFrag
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager

class CaptureAutomotiveSpinActivity : ScreenOnActivity() {
	private lateinit var mAutoPack: AutomotivePack
	private var mFrag: BasePhotographyFrag? = null
	private lateinit var prefMgr: PrefManager

	companion object {
		/**
		 * The pack goes into the intent as JSON under "automotive_pack", the same key onCreate
		 * reads back.
		 */
		fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
			val preIntent = Intent(context, CaptureAutomotiveSpinActivity::class.java)
			preIntent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
			context.startActivity(preIntent)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// requestWindowFeature has to run before setContentView below, because Android rejects it
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
		val lp = window.attributes
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
		window.attributes = lp

		// From API 27 these activity methods do the job of the window flags in the else branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true)
			setTurnScreenOn(true)
			val mKeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
			mKeyguardManager.requestDismissKeyguard(this, null)
		} else {
			window.addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			)
		}

		setContentView(R.layout.activity_base_photography)
		// mAutoPack is lateinit and loadUi reads it, so this assignment must stay ahead of the
		// loadUi call.
		mAutoPack = JsonUtil.getPack<AutomotivePack>(
			intent.getStringExtra("automotive_pack"),
			AutomotivePack::class.java
		)
		prefMgr = PrefManager(this)

		loadUi()
	}

	private fun loadUi() {
		// Any unknown capture type falls back to the multi-images fragment.
		val newFrag: Fragment = when (mAutoPack.captureType) {
			UserSettingPack.CAPTURE_TYPE_TURNTABLE -> {
				AutomotiveTurntableFrag.newInstance(mAutoPack, prefMgr, mAutoPack.aspectRatio)
			}
			UserSettingPack.CAPTURE_TYPE_WALKAROUND -> {
				AutomotiveWalkaroundFrag.newInstance(mAutoPack, prefMgr, mAutoPack.aspectRatio)
			}
			UserSettingPack.CAPTURE_TYPE_MULTI_IMAGES -> {
				AutomotiveMultiImagesFrag.newInstance(mAutoPack, prefMgr, mAutoPack.aspectRatio)
			}
			else -> {
				AutomotiveMultiImagesFrag.newInstance(mAutoPack, prefMgr, mAutoPack.aspectRatio)
			}
		}

		// onKeyDown looks up the fragment in R.id.container to route volume keys, so the capture
		// fragment must live in that container.
		supportFragmentManager
			.beginTransaction()
			.replace(R.id.container, newFrag)
			.commit()
	}

	/**
	 * This is the single-file result. An empty angle map shows an error dialog and leaves this
	 * activity open so the user can capture again.
	 */
	internal fun donePhotography(
		cameraInfo: CameraHelper.CameraInfo?,
		frameAngleList: HashMap<Int, DevicePosition>,
		rotation: Int,
		filename: String,
		isRtl: Boolean
	) {
		if (frameAngleList.size < 1) {
			DialogHelper.showAlertDialog(
				this,
				"Error",
				"Invalid capture!\nPlease capture again.",
				"Ok"
			)
			return
		}
		mAutoPack.capturedLens = cameraInfo?.cameraType?.displayTitle
		mAutoPack.frameAngles = frameAngleList
		mAutoPack.captureFrameName = filename
		mAutoPack.rotation = rotation

		PreviewPhotographyActivity.start(this, mAutoPack)
		finish()
	}

	/**
	 * This is the per-frame result. Each OEPack's captured flag is recorded by outputOrder, and
	 * the step then advances in the workflow.
	 */
	internal fun donePhotography(
		cameraInfo: CameraHelper.CameraInfo?,
		frameAngleList: HashMap<Int, DevicePosition>,
		rotation: Int,
		files: ArrayList<OEPack>,
		isRtl: Boolean
	) {

		val saveManager = SaveManager(this)
		for (p in files) {
			mAutoPack.capturedFrames[p.outputOrder] = p.isCaptured
			if (p.isCaptured) {
				// f is resolved from the old name before p.file is reassigned, so the rename moves
				// that file. For example, outputOrder 3 becomes tmp_mi_done_3.jpg, and uncaptured
				// packs keep their names.
				val f = saveManager.getFileFromInt(p.file)
				p.file = "tmp_mi_done_${p.outputOrder}.jpg"
				f.renameTo(saveManager.getFileFromInt(p.file))
			}
		}
		mAutoPack.resultFrameName = "tmp_mi_done"
		// frameRate counts every pack, captured or not. Five packs with two captured give 5, while
		// zero captured marks the spin skipped and resets frameRate to 0.
		mAutoPack.frameRate = files.size
		val hasCaptured = files.count { it.isCaptured }
		mAutoPack.capture360SpinSkipped = hasCaptured == 0
		if (mAutoPack.capture360SpinSkipped) {
			mAutoPack.frameRate = 0
		}
		mAutoPack.capturedLens = cameraInfo?.cameraType?.displayTitle
		mAutoPack.frameAngles = frameAngleList

		val utils = WorkFlowUtils(
			this,
			mAutoPack.verticalType
		)
		utils.startNextStep(mAutoPack, WorkFlowState.Capture360Spin)

		finish()
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			var frag = supportFragmentManager.findFragmentById(R.id.container)
			// Volume keys are consumed only when the current fragment implements
			// IVolumeButtonListener; otherwise the system's default volume handling applies.
			if (frag != null && frag is IVolumeButtonListener) {
				frag.onVolumeButtonPressed(keyCode)
				return true
			}
		}
		return super.onKeyDown(keyCode, event)
	}

	override fun onBackPressed() {
		back()
	}

	/**
	 * Back cancels the Capture360Spin workflow step before closing, rather than only finishing the
	 * activity.
	 */
	internal fun back() {
		val utils =
			WorkFlowUtils(
				this,
				mAutoPack.verticalType
			)
		utils.cancelStep(mAutoPack, WorkFlowState.Capture360Spin)
		finish()
	}

	override fun onDestroy() {
		// This clears the full-brightness override that onCreate set on this window.
		val lp = window.attributes
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
		window.attributes = lp

		super.onDestroy()
	}
}
