package com.selvefen.glo3d.socialvid.video.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log

object VideoThumbnailExtractor {
    private const val TAG = "VideoThumbnailExtractor"

    /**
     * Returns the first key frame of the video at path, or null when the file cannot be read
     * (missing, empty, or not a video).
     */
    fun extractThumbnail(path: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: RuntimeException) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an unreadable
            // file.
            Log.e(TAG, "No thumbnail for $path", e)
            null
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
                Log.e(TAG, "release failed", e)
            }
        }
    }
}
