/*
 * Records a walkaround video as a series of clips, one for each start or resume of the
 * VideoRecordingButton, on top of the hooks of BaseVideoRecordingFrag. Pause stops the
 * MediaRecorder and returns to preview. Resume raises mFileIndex, so getFilename and
 * getFullPathRecFile point to a new file. Each clip name is added to filenames before that clip
 * starts, and done hands the whole list to the hosting WalkaroundVideoActivity. The button stays
 * disabled until each clip has run long enough. newInstance sets the camera and UI parameters and
 * the pack, so the fragment should be built through it.
 */
package com.selvefen.glo3d.automotive.walkarounvideo

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.photography.BaseVideoRecordingFrag
import com.selvefen.glo3d.photography.VideoCamParams
import com.selvefen.glo3d.socialvid.video.renderutils.RecordingStatus
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.VideoRecordingButton

class WalkaroundVideoFrag : BaseVideoRecordingFrag() {

    // ---- Global variables section -----------------
    private var mAutomotivePack: AutomotivePack? = null
    private lateinit var mSaveMgr: SaveManager
    private lateinit var mVideoRecordingButtons: VideoRecordingButton

    private var mPrefMgr: PrefManager? = null

    /**
     * The clip number is used both in the file name and in the minimum-length check in
     * onRecordingTick.
     */
    private var mFileIndex = 0
    private val filenames = ArrayList<String>()

    private var isNoiseCancelationEnable = false

    private fun pauseRecordingVideo() {
        cp.isRecordingVideo = false

        // Stop recording
        try {
            // MediaRecorder.stop throws when no valid data was recorded, so the failure is logged
            // and a toast is shown only while the fragment is still attached.
            mediaRecorder?.stop()
        } catch (e: Exception) {
            if (activity != null) {
                showToast("Recording high resolution video failed.")
            }
            Log.e(TAG, e.message ?: "")
        }

        // Reset is done whether or not stop succeeded, and the preview restarts so the camera
        // keeps showing between clips.
        mediaRecorder?.reset()
        startPreview()
    }

    private fun resumeRecordingVideo() {
        startRecordingVideo()
    }

    override fun initUiAndCameraParams() {
        ui.apply {
            supportBrightness = true
            supportChangeCamera = true
            supportTorch = true
            supportSemiAutoControl = false
            isVideoTimerCounterDown = true
        }

        cp.apply {
            recordAudio = true
            requestedVideoSize = VideoCamParams.VideoSize.FHD
        }
    }

    override fun initUI(view: View) {
        super.initUI(view)
        // The base class's own record controls are hidden and disabled, so that the custom
        // recording button is the only control.
        videoButtonFrame.apply {
            isEnabled = false
            visibility = View.INVISIBLE
        }

        videoButton.apply {
            isEnabled = false
        }

        mVideoRecordingButtons = view.findViewById(R.id.recording_button) as VideoRecordingButton
        mVideoRecordingButtons.apply {
            isEnabled = false

            setListener { state ->
                when (state) {
                    RecordingStatus.Requested -> {
                        mVideoRecordingButtons.isEnabled = false
                        // A request disables the button and lets it start on its own, so it cannot
                        // be pressed twice while starting.
                        mVideoRecordingButtons.autoStartRecording()
                    }
                    RecordingStatus.On -> {
                        // user pressed play button
                        filenames.add(getFilename())
                        startRecordingVideo()
                        mRecordingTimer.start()

                    }
                    RecordingStatus.Off -> {
                        // user pressed stop button
                        mRecordingTimer.stop()
                        stopRecordingVideo()
                    }
                    RecordingStatus.Pause -> {
                        pauseRecordingVideo()
                        mRecordingTimer.pause()
                    }
                    RecordingStatus.Resume -> {
                        mVideoRecordingButtons.isEnabled = false
                        // Raising the index first keeps the next clip from overwriting the last
                        // one: index 0 becomes 1, so the new file is tmp_walkaround_video_1.mp4.
                        mFileIndex++
                        filenames.add(getFilename())
                        resumeRecordingVideo()
                        mRecordingTimer.resume()
                    }
                    else -> {

                    }
                }
            }
        }

        // The button is prepared one second later on the main looper instead of right away.
        Handler(requireActivity().mainLooper).postDelayed({
            mVideoRecordingButtons.prepare()
        }, 1000)
    }

    override fun onRecordingTick(timerInMillis: Int) {
        // The button unlocks once total time reaches 2000 ms per clip: index 0 needs 2000 ms, and
        // after one resume, index 1 needs 4000 ms. The check reads cp.mTimerInMillis rather than
        // timerInMillis.
        if (cp.mTimerInMillis >= (mFileIndex+1) * 2000) {
            mVideoRecordingButtons.isEnabled = true
        }
    }

    override fun recordingVideoStarted() {

    }

    override fun recordingVideoStopped() {}

    /**
     * The activity receives the full filenames list, not the single filename argument, and the
     * cast assumes WalkaroundVideoActivity is the host.
     */
    override fun done(filename: String) {

        if (isNoiseCancelationEnable) {
            // The value passed is recorded time in tenths of a second; for example, 12345 ms gives
            // 123.
            mAutomotivePack?.walkaroundVideo?.addRemoveNoise(cp.mTimerInMillis/100)
        }
        (activity as WalkaroundVideoActivity).done(filenames)
    }


    private fun getFilename(): String {
        return "tmp_walkaround_video_" + mFileIndex + ".mp4"
    }

    override fun getFullPathRecFile(): String {
        // Resolves the current clip name through SaveManager, so the path follows mFileIndex.
        return mSaveMgr.getFileFromInt(getFilename()).absolutePath
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mSaveMgr = SaveManager(requireContext())
        mPrefMgr = PrefManager(requireContext())

        return inflater.inflate(R.layout.frag_walkaround_video, container, false)
    }

    private lateinit var tvNoiseCancelation: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvNoiseCancelation = view.findViewById(R.id.tv_noise_cancelation)
        tvNoiseCancelation.setOnClickListener(noiseCancelationListener)

        // The label starts at OFF to match the default of isNoiseCancelationEnable.
        tvNoiseCancelation.text = "Noise Removal: OFF"
    }

    /**
     * Each tap flips the flag and rewrites the label to ON or OFF to match.
     */
    private val noiseCancelationListener = View.OnClickListener {
        isNoiseCancelationEnable = !isNoiseCancelationEnable


        mAutomotivePack?.walkaroundVideo?.addRemoveNoise(cp.mTimerInMillis/100)

        var msg = "Noise Removal: " + if (isNoiseCancelationEnable) "ON" else "OFF"
        tvNoiseCancelation.text = msg
    }


    override fun getMaxVideoLength(): Int {
        // 60 * 5 gives 300.
        return 60 * 5 // maximum length for all parts of the walkaround video
    }

    companion object {

        @JvmStatic
        fun newInstance(
            automotivePack: AutomotivePack,
            prefMgr: PrefManager
        ): WalkaroundVideoFrag {
            val frag = WalkaroundVideoFrag()
            // The UI and camera flags are set right after construction, before the fragment is
            // attached.
            frag.initUiAndCameraParams()
            frag.mAutomotivePack = automotivePack
            return frag
        }
    }

}
