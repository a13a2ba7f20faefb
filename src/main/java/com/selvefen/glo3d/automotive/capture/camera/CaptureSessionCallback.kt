/*
 * Handles the recording capture session: on success it keeps the session, refreshes the preview
 * and starts recording on the UI thread, and on failure it shows a toast if the fragment is still
 * attached.
 */
package com.selvefen.glo3d.automotive.capture.camera

import android.hardware.camera2.CameraCaptureSession

private class CaptureSessionCallback(private val frag: AutomotiveVideoFrag): CameraCaptureSession.StateCallback() {
    
    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
        frag.activity ?: return

        frag.apply {
            showToast("Failed")
        }
    }

    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
        frag.apply {
            captureSession = cameraCaptureSession
            updatePreview()

            activity?.runOnUiThread {
                updateUI(true)
                mTimeOfAngle.clear()
                // This is set before the recorder starts, so camera-switch clicks are already
                // refused.
                isRecordingVideo = true
                // Start recording
                mediaRecorder?.start()
                mOrientation.startRecording(0L)
            }
        }
    }
    
}
