/*
 * Transcodes the media file at input with the FFmpeg binary and reports the result through an
 * optional listener. Construction loads the binary. convertVideo or convertAudio records the
 * output path and builds a command string, then execCommand deletes any old output and splits the
 * string into arguments. execFFmpegBinary runs those arguments asynchronously. The listener must
 * be set before a run ends to receive onError or onFinished.
 */
package com.selvefen.glo3d.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException

import java.io.File

import wseemann.media.FFmpegMediaMetadataRetriever

class FFmgConvertor (
        val context: Context,
        val input: String) {
    interface IConvertorListener {
        fun onError(error: String)
        fun onFinished(output: Uri)
    }

    val TAG = "FFMPEG";
    var listener: IConvertorListener? = null
    var ffmpeg: FFmpeg
    /**
     * Set only by convertVideo and convertAudio. onFinish checks it, so runs started through
     * version() or through execCommand alone never call onFinished.
     */
    private lateinit var output: String

    init {
        ffmpeg = FFmpeg.getInstance(context.applicationContext)
        loadFFMpegBinary()
    }

    fun convertVideo(output: String) {
        this.output = output

        // The default filter caps the width at 1920 and lets -2 choose an even height that keeps
        // the aspect ratio; for example, 3840x2160 becomes 1920x1080, while 1280x720 stays
        // unchanged.
        var scale: String = "scale='min(1920,iw)':-2";
        val retriever = FFmpegMediaMetadataRetriever()
        try {
            retriever.setDataSource(input)
            val rotate: String = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            // Video rotated by 90 or 270 degrees caps height instead. Missing rotation metadata
            // throws on assignment and keeps the width cap.
            if (rotate == "90" || rotate == "270") {
                scale = "scale=-2:'min(1920,ih)'"
            }
        } catch (e: Exception) {

        } finally {
            retriever.release()
        }

        // Spaces in the input path become '*' so that splitting on spaces keeps the path as one
        // argument, and execCommand turns them back: "/a b.mp4" becomes "/a*b.mp4" and then "/a
        // b.mp4" again. The -y option overwrites an existing output.
        execCommand("-y -i " + input.replace(" ", "*") + " -vf " + scale + " -crf 18 -preset veryfast " + output)
    }

    fun convertAudio(output: String) {
        this.output = output
        // -vn drops the video stream, so only the audio is kept.
        execCommand("-i " + input.replace(" ", "*") + " -vn " + output)
    }

    fun version() {
        execCommand("-version")
    }

    /**
     * Load failures, whether thrown or reported, only reach showUnsupportedExceptionDialog, which
     * logs them; the listener is not told.
     */
    private fun loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(object : LoadBinaryResponseHandler() {
                override fun onFailure() {
                    showUnsupportedExceptionDialog()
                }
            })
        } catch (e: FFmpegNotSupportedException) {
            showUnsupportedExceptionDialog()
        }
    }

    fun execCommand(cmd: String) {
        try {
            // Removes the previous output file; if output was never assigned, the lateinit access
            // throws and the error is only logged.
            File(output).delete()
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
        }

        val command = cmd.split(" ").map { it.replace("*", " ") }.toTypedArray()

        if (command.isNotEmpty()) {
            execFFmpegBinary(command)
        } else {
            Toast.makeText(context, "Empty command!", Toast.LENGTH_LONG).show()
        }
    }

    private fun execFFmpegBinary(command: Array<String>) {
        try {
            ffmpeg.execute(command, object : ExecuteBinaryResponseHandler() {
                override fun onFailure(s: String) {
                    Log.d(TAG, "onFailure::" + s)
                    listener?.onError(s)
                }

                override fun onSuccess(s: String) {
                    Log.d(TAG, "onSuccess::" + s)
                }

                override fun onProgress(s: String) {
                    Log.d(TAG, "onProgress " + s)
                }

                override fun onStart() {
                    Log.d(TAG, "onStart " + command)
                }

                override fun onFinish() {
                    Log.d(TAG, "onFinish " + command)
                    // Requires both a listener and an assigned output; the Uri is built from the
                    // output path without checking the file.
                    if (listener != null && this@FFmgConvertor::output.isInitialized) {
                        val uri = Uri.fromFile(File(output))
                        listener?.onFinished(uri)
                    }
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            // Handle if FFmpeg is already running
            listener?.onError(e.message.toString())
        }

    }

    private fun showUnsupportedExceptionDialog() {
        Log.e(TAG, "device_not_supported")
    }
}
