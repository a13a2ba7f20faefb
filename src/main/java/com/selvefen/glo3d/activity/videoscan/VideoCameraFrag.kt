package com.selvefen.glo3d.activity.videoscan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selvefen.glo3d.R
import com.selvefen.glo3d.photography.BaseVideoRecordingFrag

/**
 * Records one silent video into the file VideoCameraActivity names, for at most the activity's
 * maximum length, and hands the path back to the activity.
 */
class VideoCameraFrag : BaseVideoRecordingFrag() {
	
	init {
		// Set here rather than in newInstance, so a fragment the system recreates has them too.
		initUiAndCameraParams()
	}
	
	private val host: VideoCameraActivity
		get() = requireActivity() as VideoCameraActivity
	
	override fun initUiAndCameraParams() {
		ui.supportBrightness = true
		ui.supportChangeCamera = true
		ui.supportTorch = true
		ui.isVideoTimerCounterDown = true
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.frag_camera2_video, container, false)
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		view.findViewById<View>(R.id.img_btn_home).setOnClickListener { host.home() }
	}
	
	override fun done(filename: String) {
		host.done(filename)
	}
	
	override fun getFullPathRecFile(): String = host.filename
	
	override fun getMaxVideoLength(): Int = host.maxVideoLength
	
	companion object {
		fun newInstance(): VideoCameraFrag = VideoCameraFrag()
	}
}
