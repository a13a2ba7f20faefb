/*
 * Plays back the captured video so the user can step through it by swiping sideways. After the
 * player is prepared, the view is resized to fit its container, and the video seeks to frame 0.
 * Each step moves one frame, wrapping between 0 and frameRate - 1. The frame number is turned into
 * a seek time through the pack's timeOfAngle. Retake reopens CaptureVideoActivity with the pack,
 * and next opens WorkFlowManagerActivity in the ExteriorPhoto state.
 */
package com.selvefen.glo3d.automotive.capture

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ToggleButton
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.AutomotivePack
import com.selvefen.glo3d.automotive.common.Util
import com.selvefen.glo3d.automotive.workflow.WorkFlowManagerActivity
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.utils.PrefManager

class PreviewVideoActivity : AppCompatActivity() {
    private lateinit var mAutoPack: AutomotivePack
    private lateinit var mContainer: View
    private lateinit var mContainerVideoView: FrameLayout
    private lateinit var videoView: VideoView
    private var tbtnAutoAlign: ToggleButton? = null

    /**
     * Running total of scroll distance since the last frame step.
     */
    private var sumDistanceX: Float = 0.toFloat()
    private var mCurrentFrameNumber: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val flag = WindowManager.LayoutParams.FLAG_FULLSCREEN
        window.setFlags(flag, flag)

        setContentView(R.layout.activity_automotive_preview_video)

        mContainer = findViewById(R.id.container)
        mContainerVideoView = findViewById(R.id.container_video_view)
        videoView = findViewById(R.id.video_view)

        mAutoPack = Util.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)
        // Replaces any frameRate the pack carried, so the preference sets how many positions the
        // swipe cycles through.
        mAutoPack.frameRate = PrefManager(this).automotiveFrameRate

        findViewById<View>(R.id.btn_retake).setOnClickListener { back() }

        findViewById<View>(R.id.btn_next).setOnClickListener {
            WorkFlowManagerActivity.start(this, WorkFlowState.ExteriorPhoto, mAutoPack)
            finish()
        }

        configureVideoView()
    }

    private fun configureVideoView() {
        // Touch events go only to this detector, and the touch listener returns true, which keeps
        // them all from reaching the VideoView.
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                onSwipeVideo(distanceX)
                return false
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                return true
            }
        })
        videoView.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            true
        }

        videoView.setOnPreparedListener { onVideoPrepared(it) }
        videoView.setOnCompletionListener { }

        videoView.setVideoPath(mAutoPack.videoFilename)
    }

    private fun onVideoPrepared(mp: MediaPlayer) {
        // Fits the video inside the container while keeping its aspect ratio. For example, a
        // 1920x1080 video (1.78) in a 1000x800 container (1.25) gives ratio > containerRatio, so
        // the size becomes 1000x562.
        val ratio = mp.videoWidth.toFloat() / mp.videoHeight.toFloat()
        val containerWidth = mContainer.width
        val containerHeight = mContainer.height
        val containerRatio = containerWidth.toFloat() / containerHeight.toFloat()

        val lp = videoView.layoutParams
        if (ratio > containerRatio) {
            lp.width = containerWidth
            lp.height = (containerWidth.toFloat() / ratio).toInt()
        } else {
            lp.width = (containerHeight.toFloat() * ratio).toInt()
            lp.height = containerHeight
        }
        videoView.layoutParams = lp

        showFramePos(0)
    }

    private fun onSwipeVideo(distanceX: Float) {
        // GestureDetector reports distanceX as the previous x minus the current x, so a leftward
        // drag adds positive values and steps back a frame.
        sumDistanceX += distanceX
        // At most one step happens per scroll event: once the total passes 10 pixels it resets to
        // 0, and any extra distance is dropped.
        if (Math.abs(sumDistanceX) > 10) {
            val incFrame = if (sumDistanceX > 0) -1 else 1
            sumDistanceX = 0f

            // Wraps at both ends. For example, with frameRate 36, stepping back from 0 gives 35,
            // and stepping forward from 35 gives 36, which is not < 36, so it becomes 0.
            val newFrame = mCurrentFrameNumber + incFrame
            val frameNumber: Int
            if (newFrame < 0)
                frameNumber = mAutoPack.frameRate -1
            else
                frameNumber = if (newFrame<mAutoPack.frameRate) newFrame else 0

            showFramePos(frameNumber)
        }
    }

    private fun showFramePos(frameNumber: Int) {
        mCurrentFrameNumber = frameNumber
        // If timeOfAngle is null, or no position is returned, the seek falls back to the start of
        // the video.
        val devicePosition = mAutoPack.timeOfAngle?.getDevicePosition(mAutoPack.frameRate, frameNumber)
        videoView.seekTo((devicePosition?.elapsedTime?: 0).toInt())
    }

    override fun onBackPressed() {
        back()
    }

    private fun back() {
        // Going back relaunches capture, which deletes the temporary recording this screen was
        // showing.
        finish()
        CaptureVideoActivity.start(this, mAutoPack)
    }

    companion object {

        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, PreviewVideoActivity::class.java)
            intent.putExtra("automotive_pack", Util.toJson(automotivePack))
            context.startActivity(intent)
        }
    }
}
