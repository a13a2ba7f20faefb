/*
 * Hosts the camera fragment for three recording modes chosen by intent extras: plain, hotspot and
 * walkaround. The mode sets maxVideoLength. When done is called, the activity returns the recorded
 * path as its result and, for walkaround, opens the trimmer before finishing.
 */
package com.selvefen.glo3d.activity.videoscan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.activity.trim.VideoTrimmerActivity2
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import java.io.File

class VideoCameraActivity : ScreenOnActivity() {
	
	internal var isWalkaround: Boolean = false
	internal var isHotspotVideo: Boolean = false
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_video_camera)
		isWalkaround = intent?.getBooleanExtra("is_walkaround", false) ?: false
		isHotspotVideo = intent?.getBooleanExtra("is_hotspot_video", false) ?: false
		// After recreation the fragment manager restores the fragment itself, so the fragment is
		// added only on a fresh start.
		if (null == savedInstanceState) {
			supportFragmentManager.beginTransaction()
					.replace(R.id.container, VideoCameraFrag.newInstance()).commit()
		}
	}
	
	internal fun done(videoAbsPath: String?) {
		// A null path finishes without setting a result, leaving the default cancelled result.
		if (videoAbsPath != null) {
			val returnIntent = Intent()
			returnIntent.putExtra("video_file_name", videoAbsPath)
			returnIntent.data = Uri.fromFile(File(videoAbsPath))
			setResult(Activity.RESULT_OK, returnIntent)
			// startForWalkaround launches without a request code, so in that mode the result set
			// above reaches no caller.
			if (isWalkaround) {
				VideoTrimmerActivity2.start(this, videoAbsPath, true, 0)
			}
		}
		finish()
	}
	
	internal val filename: String
		get() {
			val saveManager = SaveManager(this)
			return saveManager.getFileFromDownload("tmp_video.mp4").absolutePath
		}
	
	internal val maxVideoLength: Int
		get() =
			if (isWalkaround) {
				300
			}
			else if (isHotspotVideo) {
				180
			}
			else {
				60
			}
	
	internal fun home() {
		val prefManager = PrefManager(this)
		// Only the preference is set here; no result is set before finishing.
		prefManager.setIsNeededToOpenHome(true)
		finish()
	}
	
	companion object {
		
		fun start(context: AppCompatActivity, requestCode: Int) {
			context.startActivityForResult(Intent(context, VideoCameraActivity::class.java), requestCode)
		}
		
		fun startForHotspot(context: AppCompatActivity, requestCode: Int) {
			val intent = Intent(context, VideoCameraActivity::class.java)
			intent.putExtra("is_hotspot_video", true)
			context.startActivityForResult(intent, requestCode)
		}
		
		fun startForWalkaround(context: Context) {
			val intent = Intent(context, VideoCameraActivity::class.java)
			intent.putExtra("is_walkaround", true)
			context.startActivity(intent)
		}
	}
}
