/*
 * Builds one picture by drawing a header image along the top and a footer image along the bottom
 * of a stored base image. The base bitmap is decoded once in the constructor, and getOverly draws
 * onto it in place. Each overlay is taken from a cached local file, or else downloaded from
 * Firebase Storage into that file. It is then scaled to the base width. The header is fetched
 * first and the footer inside its callback, so drawing starts only after both are resolved. Either
 * overlay may be null and is then skipped. The finished bitmap is handed back on the main thread.
 */
package com.selvefen.glo3d.socialvid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ImageOverlay(private val context: Context, val filename: String) {
    private val socialVidSettings = PrefManager(context).socialVidSetting
    private val saveMgr = SaveManager(context)
    /**
     * At most one worker runs at a time, so later getOverly calls wait in the unbounded queue.
     */
    private val executor = ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())
    private val handler = Handler(Looper.getMainLooper())

    interface IBitmapRequest {
        fun onBitmapReady(bitmap: Bitmap?)
    }
    private val bmp: Bitmap
    /**
     * Width that both overlays are scaled to, so they span the whole base image.
     */
    private val imageWidth: Int

    init {
        // keep a mutable copy and free the decoded original
        val bitmap = saveMgr.getBitmap(filename)
        // Canvas can only draw into a mutable bitmap, which getOverly needs.
        bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        bitmap.recycle()
        imageWidth = bmp.width
    }

    fun getOverly(listener: IBitmapRequest) {
        executor.execute { getHeader(object : IBitmapRequest {
            override fun onBitmapReady(bitmap: Bitmap?) {
                getFooter(object : IBitmapRequest {
                    override fun onBitmapReady(footerBitmap: Bitmap?) {
                        val paint = Paint()
                        paint.isAntiAlias = true
                        paint.isFilterBitmap = true
                        paint.isDither = true
                        val canvas = Canvas(bmp)
                        // A Firebase download calls back from its completion listener, which runs
                        // on the main thread, so drawing is not always on the executor.
                        bitmap?.let {
                            // Paint alpha runs from 0, fully transparent, to 255, opaque.
                            paint.alpha = socialVidSettings.imageHeader.trans
                            canvas.drawBitmap(it, 0F, 0F, paint)
                        }
                        footerBitmap?.let {
                            paint.alpha = socialVidSettings.imageFooter.trans
                            // The footer's bottom edge meets the base's bottom edge: a 1920-high
                            // base and a 300-high footer give a top of 1620.
                            canvas.drawBitmap(it, 0F, bmp.height - it.height.toFloat(), paint)
                        }
                        handler.post {
                            listener.onBitmapReady(bmp)
                        }
                    }

                })
            }

        }) }
    }

    private fun getHeader(listener: IBitmapRequest) {
        val fullPath = socialVidSettings.imageHeader.fullPath
        // A null path becomes empty, so only an already cached file can supply the header.
        download(fullPath ?: "", "social_vid_hp_header.jpg", listener)
    }

    private fun getFooter(listener: IBitmapRequest) {
        val fullPath = socialVidSettings.imageFooter.fullPath
        download(fullPath ?: "", "social_vid_hp_footer.jpg", listener)
    }

    private fun download(fullpath: String?, filename: String, listener: IBitmapRequest, retry: Boolean = true) {
        val file = saveMgr.getFileFromInt(filename)
        // if already downloaded
        if (file.exists()) {
            val readAndResizeBitmap = readAndResizeBitmap(file.absolutePath)
            if (readAndResizeBitmap == null) { // error in bitmap
                file.delete()
                if (retry) {
                    download(fullpath, filename, listener, false)
                    return
                }
            }
            listener.onBitmapReady(readAndResizeBitmap!!)
            return
        }
        // check if connected to internet
        if (!Utility.isNetworkAvailable() || fullpath.isNullOrEmpty()) {
            listener.onBitmapReady(null)
            return
        }
        // create a storage reference from our app
        val storageRef: StorageReference = FirebaseStorage.getInstance().reference
        // child ref
        val vidRef = storageRef.child(fullpath)
        // download
        vidRef.getFile(file).addOnCompleteListener {
            val readAndResizeBitmap = readAndResizeBitmap(file.absolutePath)
            if (readAndResizeBitmap == null) { // error in bitmap
                file.delete()
                if (retry) {
                    download(fullpath, filename, listener, false)
                    return@addOnCompleteListener
                }
            }
            listener.onBitmapReady(readAndResizeBitmap)
        }
    }

    private fun readAndResizeBitmap(fullpath: String): Bitmap? {
        val bitmap = saveMgr.getBitmap(fullpath) ?: return null
        // Keeps the aspect ratio at the base width: a 2000x400 source with imageWidth 1000 gives
        // 1000x200, with the height truncated.
        val responsiveBitmap = Bitmap.createScaledBitmap(
            bitmap.copy(Bitmap.Config.ARGB_8888, true),
            imageWidth,
            ((bitmap.height.toFloat() / bitmap.width) * imageWidth).toInt(), false
        )
        bitmap.recycle()
        responsiveBitmap.setHasAlpha(true)
        return responsiveBitmap
    }
}
