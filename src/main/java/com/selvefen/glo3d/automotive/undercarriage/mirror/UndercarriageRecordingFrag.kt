/*
 * Records the undercarriage video on top of BaseVideoRecordingFrag as a 4K clip with no audio,
 * written to a fixed temporary file whose path SaveManager resolves. A tappable label sets a start
 * delay that is stored in PrefManager. The record button then either starts recording at once or
 * runs CountDownCapture, which animates each remaining second and starts recording when it
 * finishes. isTimerRunning stops a second countdown from starting, and a recording can only be
 * stopped after five seconds. When the base class reports completion, the fixed filename is passed
 * to UndercarriageMirrorActivity.done.
 */
package com.selvefen.glo3d.automotive.undercarriage.mirror

import android.animation.Animator
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.photography.BaseVideoRecordingFrag
import com.selvefen.glo3d.photography.VideoCamParams
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager

class UndercarriageRecordingFrag : BaseVideoRecordingFrag() {
    private var isTimerRunning = false
    private var countDownCapture: CountDownCapture? = null
    private lateinit var tvDelayedStart: TextView

    /**
     * newInstance calls this right after construction. It turns off brightness, camera switching,
     * torch and semi-auto controls, and sets the video timer to count up.
     */
    override fun initUiAndCameraParams() {
        ui.supportBrightness = false
        ui.supportChangeCamera = false
        ui.supportTorch = false
        ui.supportSemiAutoControl = false
        ui.isVideoTimerCounterDown = false
        cp.recordAudio = false
        cp.requestedVideoSize = VideoCamParams.VideoSize._4K
    }

    /**
     * The host must be UndercarriageMirrorActivity, or the cast throws. The activity gets the bare
     * FILENAME, the same name that getFullPathRecFile turns into a full path.
     */
    override fun done(filename: String) {
        (activity as UndercarriageMirrorActivity).done(FILENAME)
    }

    override fun getMaxVideoLength(): Int {
        return 3 * 60
    }

    override fun getFullPathRecFile(): String {
        return mSaveMgr.getFileFromInt(FILENAME).absolutePath
    }

    /**
     * Both managers are created in onCreateView, so the recording path and the timer preference
     * are only available once the view exists.
     */
    private lateinit var mSaveMgr: SaveManager
    private lateinit var mPrefMgr: PrefManager
    var tvCounterDown: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mSaveMgr = SaveManager(requireContext())
        mPrefMgr = PrefManager(requireContext())
        return inflater.inflate(R.layout.frag_undercarriage_recording, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        tvDelayedStart = view.findViewById(R.id.tv_delayed_start)
        // mirrorUnderGTimer holds seconds, and a value of 0 is shown as OFF.
        tvDelayedStart.text =
            if (mPrefMgr.mirrorUnderGTimer > 0) "Timer : ${mPrefMgr.mirrorUnderGTimer} Secs" else "Timer : OFF"
        tvDelayedStart.setOnClickListener {
            val listDialog = ListDialog(requireContext(), "OFF", "5 Secs", "10 Secs", "15 Secs")
            // The list index becomes the delay: index 2 ("10 Secs") gives 5 * 2 = 10 seconds, and
            // index 0 gives 0, which the label and the record button treat as no timer.
            listDialog.setListener { dialog, pack, index, s ->
                // Each list entry adds 5 seconds of start delay
                mPrefMgr.mirrorUnderGTimer = 5L * index
                tvDelayedStart.text =
                    if (mPrefMgr.mirrorUnderGTimer > 0) "Timer : ${mPrefMgr.mirrorUnderGTimer} Secs" else "Timer : OFF"
            }
            listDialog.show("Start Timer")
        }

        // tvCounterDown stays nullable, and every later use checks it for null before touching it.
        tvCounterDown = view?.findViewById(R.id.tv_counter)
        videoButton.setOnClickListener {
            if (cp.isRecordingVideo) {
                // mTimerInMillis is the elapsed recording time, so a stop request before 5000 ms
                // only shows a toast.
                if (cp.mTimerInMillis >= 5000) {
                    stopRecordingVideo()
                } else {
                    Toast.makeText(requireContext(), "Please wait 5 secs", Toast.LENGTH_SHORT).show()
                }
            } else {
                // A tap during a running countdown is ignored, so a second CountDownCapture cannot
                // start alongside the first.
                if (isTimerRunning) {
                    return@setOnClickListener
                }
                if (mPrefMgr.mirrorUnderGTimer > 0) {
                    videoButton.reform(activity, true)
                    // The stored seconds become milliseconds, for example 10 becomes 10000,
                    // ticking once per second.
                    countDownCapture = CountDownCapture(mPrefMgr.mirrorUnderGTimer * 1000)
                    countDownCapture?.run()
                } else {
                    startRecordingVideo()
                }
            }
        }
    }

    override fun onDestroyView() {
        // Stopping the countdown keeps a pending onFinish from starting a recording after the view
        // is gone.
        countDownCapture?.stop()
        countDownCapture = null
        super.onDestroyView()
    }

    inner class CountDownCapture(val future: Long) : CountDownTimer(future, 1000) {
        private var isStopped = false
        override fun onTick(millisUntilFinished: Long) {
            if (isStopped) {
                cancel()
            } else {
                if (tvCounterDown != null) tvCounterDown!!.visibility = View.VISIBLE
                // Each label rounds up: with 9400 ms left, 9400 / 1000 + 1 gives 10, so a
                // 10-second timer first shows 10.
                startCounterDownAnimation(
                    ((millisUntilFinished / 1000) + 1).toString(),
                    null
                )
            }
        }

        override fun onFinish() {
            // The flag is cleared before the isStopped check, so both paths let the button start a
            // countdown again.
            isTimerRunning = false
            if (isStopped) {
                cancel()
            } else {
                // Only the final "Rec" animation hides the counter, once that animation ends.
                val listener: Animator.AnimatorListener = object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        if (tvCounterDown != null) tvCounterDown!!.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                }
                startCounterDownAnimation("Rec", listener)
                startRecordingVideo()
            }
        }

        private fun startCounterDownAnimation(
            text0: String,
            l: Animator.AnimatorListener?
        ) {
            // Each call resets alpha and scale to 0 and grows them to 1 over 1000 ms, matching the
            // one-second tick.
            if (tvCounterDown == null) return
            tvCounterDown!!.text = text0
            tvCounterDown!!.alpha = 0.0f
            tvCounterDown!!.scaleX = 0.0f
            tvCounterDown!!.scaleY = 0.0f
            tvCounterDown!!.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(1000)
                .setListener(l).start()
        }

        /**
         * isTimerRunning is set before start(), so the button handler sees the countdown as active
         * from the first tap.
         */
        fun run() {
            isTimerRunning = true
            isStopped = false
            start()
        }

        /**
         * isStopped makes any tick or finish that still arrives cancel instead of animating or
         * recording.
         */
        fun stop() {
            cancel()
            isStopped = true
            isTimerRunning = false
        }
    }

    companion object {
        /**
         * Every recording from this fragment uses this one name.
         */
        private const val FILENAME = "tmp_mirror_undercarriage.mp4"

        @JvmStatic
        fun newInstance(
            automotivePack: AutomotivePack,
            prefMgr: PrefManager
        ): UndercarriageRecordingFrag {
            val frag = UndercarriageRecordingFrag()
            // ui and cp are configured on the new instance before it is returned for the fragment
            // transaction.
            frag.initUiAndCameraParams()
            return frag
        }
    }
}
