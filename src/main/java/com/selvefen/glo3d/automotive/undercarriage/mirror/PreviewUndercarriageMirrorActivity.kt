/*
 * A full-screen screen that plays back the recorded undercarriage mirror video, with a seek bar
 * and a play overlay, inside a step-by-step workflow. The pack is passed in as JSON and read back
 * in onCreate. Retake and back go to the previous workflow step, and Next goes to the following
 * one. In both cases the activity finishes. While the video plays, SeekbarHandler moves the seek
 * bar once a second.
 */
package com.selvefen.glo3d.automotive.undercarriage.mirror

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager

class PreviewUndercarriageMirrorActivity : ScreenOnActivity() {

    private lateinit var videoView: VideoView
    private var sbVideo: SeekBar? = null
    private lateinit var videoViewContainer: View




    companion object {
        /**
         * The pack is serialized under "automotive_pack", which is the key onCreate reads.
         */
        fun start(context: AppCompatActivity, automotivePack: AutomotivePack) {
            val intent = Intent(context, PreviewUndercarriageMirrorActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            context.startActivity(intent)
        }
    }
    private lateinit var mAutoPack: AutomotivePack

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature must be requested before setContentView adds content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_undercarriage_mirror_preview)


        // This is created first because the listeners below post to it.
        messageHandler = SeekbarHandler()

        val packJson = intent.getStringExtra("automotive_pack")
        mAutoPack = JsonUtil.getPack(packJson, AutomotivePack::class.java)

        val btnRetake = findViewById<View>(R.id.btn_retake)
        btnRetake.setOnClickListener {
            back()
        }
        val btnNext = findViewById<View>(R.id.btn_next)
        btnNext.setOnClickListener {
            WorkFlowUtils.startNextStep(this, mAutoPack, WorkFlowState.PreviewUndercarriageMirror)
            finish()
        }

        playIndicatorView = findViewById(R.id.iv_play_video)

        videoView = findViewById(R.id.videoView)
        videoViewContainer = findViewById(R.id.container_video_view)
        sbVideo = findViewById(R.id.sb_video)

        sbVideo?.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek. The handler's own progress updates arrive with
                // fromUser false, so they do not pause playback.
                if (fromUser) {
                    // Cancels the pending tick so the bar does not jump back while the user seeks.
                    messageHandler.removeMessages(0)
                    videoView.pause()
                    playIndicatorView.visibility = View.VISIBLE
                    videoView.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        videoView.setOnPreparedListener { mp ->
            sbVideo?.max = videoView.duration
            playIndicatorView.visibility = View.INVISIBLE
            videoView.start()

            messageHandler.sendEmptyMessage(0)
        }

        // At the end, ticking stops and the video rewinds to the start with the play overlay
        // shown.
        videoView.setOnCompletionListener { mp ->
            messageHandler.removeMessages(0)
            videoView.seekTo(0)
            sbVideo?.progress = 0
            playIndicatorView.visibility = View.VISIBLE
        }

        val sm = SaveManager(this)
        // The video file is looked up from the pack's mirror undercarriage filename through
        // SaveManager.
        val path: String = sm.getFileFromInt(mAutoPack.mirrorUndercarriageFilename).absolutePath

        val uri: Uri = Uri.parse(path)
        videoView.setVideoURI(uri)

        // Resumes from the current position and restarts the once-a-second updates.
        playIndicatorView.setOnClickListener {
            playIndicatorView.visibility = View.INVISIBLE
            videoView.start()

            messageHandler.sendEmptyMessage(0)
        }
    }

    override fun onBackPressed() {
        back()
    }

    private fun back() {
        WorkFlowUtils.startPrevStep(this, mAutoPack, WorkFlowState.PreviewUndercarriageMirror)
        finish()
    }

    private lateinit var messageHandler: SeekbarHandler
    private lateinit var playIndicatorView: ImageView
    /**
     * Runs on the main looper because it touches views. It keeps rescheduling itself only while
     * the video is playing, so a pause or the end of the video stops the loop.
     */
    inner class SeekbarHandler: Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Stops if there is no seek bar.
            sbVideo ?: return
            val current = videoView.currentPosition
            sbVideo?.progress = current
            Log.e("handleMessage", "$current:::${videoView.isPlaying}")
            if(videoView.isPlaying) {
                sendEmptyMessageDelayed(0, 1000)
            }
        }
    }
}
