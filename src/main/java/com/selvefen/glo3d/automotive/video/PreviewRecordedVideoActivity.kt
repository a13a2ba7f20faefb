/*
 * Plays back a recorded video full screen and lets the user either retake, which reopens the
 * current workflow step, or continue to the next step. start packs the pack as JSON, the state as
 * its ordinal and the filename into the intent, and onCreate decodes them. SeekbarHandler polls
 * the playback position once a second on the main looper. The seek bar, prepared, completion and
 * play-indicator listeners start or cancel that polling as playback starts, pauses or ends.
 */
package com.selvefen.glo3d.automotive.video

import android.content.Intent
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnPreparedListener
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.SaveManager

class PreviewRecordedVideoActivity : ScreenOnActivity() {

    private lateinit var playIndicatorView: ImageView
    private lateinit var videoView: VideoView
    private lateinit var videoViewContainer: View
    private var sbVideo: SeekBar? = null

    private lateinit var messageHandler: SeekbarHandler

    private lateinit var mAutoPack: AutomotivePack
    private lateinit var mWorkFlowState: WorkFlowState

    /**
     * Each message reads the position into the seek bar and reschedules itself after 1000 ms only
     * while isPlaying, so polling stops on its own once playback pauses or ends; callers cancel it
     * early with removeMessages(0).
     */
    inner class SeekbarHandler() : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {

//             handler自带方法实现定时器
            if (sbVideo == null) {
                return
            }
            val currentPosition = videoView.currentPosition
            sbVideo?.progress = currentPosition
            Log.e("handleMessage","$currentPosition:::${videoView.isPlaying}")
            if (videoView.isPlaying) {
                sendEmptyMessageDelayed(0, 1000)
            }
        }
    }



    companion object {
        fun start(
            context: AppCompatActivity,
            automotivePack: AutomotivePack,
            filename:String,
            state: WorkFlowState
        ) {
            val intent = Intent(context, PreviewRecordedVideoActivity::class.java)
            intent.putExtra("automotive_pack", JsonUtil.toJson(automotivePack))
            // The state travels as an ordinal, and onCreate indexes WorkFlowState.entries with it,
            // so both sides rely on the same enum order.
            intent.putExtra("workflow_state", state.ordinal)
            intent.putExtra("filename", filename)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_undercarriage_mirror_preview)
        messageHandler = SeekbarHandler()
        mAutoPack =
            JsonUtil.getPack(intent.getStringExtra("automotive_pack"), AutomotivePack::class.java)
        // A missing extra defaults to 0 and so selects the first WorkFlowState entry.
        mWorkFlowState =
            WorkFlowState.entries[intent.getIntExtra(
                "workflow_state",
                0
            )]
        val filename =
            intent.getStringExtra("filename")
        findViewById<View>(R.id.btn_retake).setOnClickListener {
            back();
        }
        findViewById<View>(R.id.btn_next).setOnClickListener {
            // Next opens the following workflow step via startNextStep, unlike back(), which
            // reopens the current one via startStep.
            val wfu =
                WorkFlowUtils(this, mAutoPack.verticalType)
            wfu.startNextStep(mAutoPack, mWorkFlowState)
            finish()
        }
        playIndicatorView = findViewById(R.id.iv_play_video)
        videoView = findViewById(R.id.videoView)
        videoViewContainer = findViewById<View>(R.id.container_video_view)
        sbVideo = findViewById<SeekBar>(R.id.sb_video)
        sbVideo?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // On a user drag, pending polls are cancelled so they cannot overwrite the
                    // dragged progress. Playback pauses with the play indicator shown, and
                    // progress is used directly as milliseconds.
                    messageHandler.removeMessages(0)
                    videoView.pause()
                    playIndicatorView.visibility = View.VISIBLE
                    videoView.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        videoView.setOnPreparedListener(OnPreparedListener { vp ->
            sbVideo?.max = videoView.duration
            playIndicatorView.visibility = View.INVISIBLE

            // Playback starts automatically as soon as the video is prepared, and the first poll
            // is sent at once.
            videoView.start()
            messageHandler.sendEmptyMessage(0);

        })

        videoView.setOnCompletionListener(OnCompletionListener { mp ->
            messageHandler.removeMessages(0)

            videoView.seekTo(0)
            sbVideo?.progress = 0;
            playIndicatorView.visibility = View.VISIBLE
        })
        // The file path from SaveManager is parsed as a URI; setVideoURI begins preparation, which
        // later fires the prepared listener.
        val uri =
            Uri.parse(
                SaveManager(this)
                    .getFileFromInt(filename)
                    .absolutePath
            )
        videoView.setVideoURI(uri)
        playIndicatorView.setOnClickListener {
            // Tapping the indicator resumes from the current position and restarts polling.
            playIndicatorView.visibility = View.INVISIBLE;
            videoView.start()
            messageHandler.sendEmptyMessage(0)
        }
    }

    override fun onBackPressed() {
        // The system back action is routed to the same path as the retake button.
        back()
    }
    private fun back() {
        val wfu = WorkFlowUtils(this, mAutoPack.verticalType)
        wfu.startStep(mAutoPack, mWorkFlowState)
        finish()
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Volume keys are consumed by returning true, so they trigger the next button instead
            // of changing the volume.
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP -> {
                findViewById<View>(R.id.btn_next).performClick()
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }
}
