/*
 * Builds preview bitmaps for a virtual turntable scene: a background image, optionally with a
 * floor image and a turntable edge image drawn over its lower part. getVirtualTurntableBackground
 * queues the work on a single worker thread, which calls getBackground and then download. download
 * reads a cached file from app storage or fetches it from Firebase Storage, then scales it to 800
 * px wide. The finished bitmap reaches the caller's listener through a main-looper Handler. Floors
 * are either downloaded and cropped to an ellipse or taken from a bundled drawable, and all
 * vertical placement depends on the fixed aspect ratio.
 */
package com.selvefen.glo3d.automotive.settings.vtt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.datapack.UserSettingPack
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.google.firebase.storage.FirebaseStorage

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * vertSettings supplies the edge type, floor flags and storage paths; defaultFixedAspectRatio
 * picks the drawing offsets and, for stock backgrounds, the aspect-specific path and cache name.
 */
@Suppress("DEPRECATION")
class ImageOverlay(
    private val context: Context,
    internal val vertSettings: UserSettingPack,
    private val defaultFixedAspectRatio: Double
) {
    /**
     * Reads the settings and aspect ratio stored by the settings screens (PrefManager.userSettings).
     */
    constructor(context: Context) : this(context, PrefManager(context).userSettings,
        PrefManager(context).userSettings.defaultFixedAspectRatio)

    /**
     * Every downloaded or fallback bitmap is scaled to this width with its aspect kept, e.g.
     * 1600x900 becomes 800x450.
     */
    private val BG_WIDTH = 800
    /**
     * The edge image is stretched to 800x267 whatever its source size, so it spans the full 800 px
     * background width.
     */
    internal val EDGE_WIDTH = 800
    internal val EDGE_HEIGHT = 267
    /**
     * Floor images, bundled or downloaded, are forced to 729x229 before drawing.
     */
    private val FLOOR_WIDTH = 729
    private val FLOOR_HEIGHT = 229

    /**
     * With a core size of 0, a maximum of 1 and an unbounded queue, at most one worker thread
     * exists, so queued requests run one at a time in order; the idle thread ends at once.
     */
    private val executor = ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())
    /**
     * Results are posted through this handler, so callers receive bitmaps on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Callback for bitmaps that may be produced later, after a download finishes.
     */
    interface IBitmapRequest {
        fun onBitmapReady(bitmap: Bitmap)
    }

    /**
     * Edge types other than the four listed, including NONE, fall back to the line drawable.
     */
    fun getVirtualTurntableImage(): Bitmap? {
        val resourceID = when (vertSettings.vtEdgeType) {
            UserSettingPack.VT_EDGE_TYPE_LIGHT -> R.drawable.img_turntable_light
            UserSettingPack.VT_EDGE_TYPE_LIGHT2 -> R.drawable.img_turntable_light2
            UserSettingPack.VT_EDGE_TYPE_DARK -> R.drawable.img_turntable_dark
            UserSettingPack.VT_EDGE_TYPE_DARK2 -> R.drawable.img_turntable_dark2
            else -> R.drawable.img_turntable_line
        }
        if (resourceID == -1) return null

        return BitmapFactory.decodeResource(context.resources, resourceID)
    }

    /**
     * vttPermitted picks the listener: the compositing one when true, a plain pass-through when
     * false.
     */
    fun getVirtualTurntableBackground(listener: IBitmapRequest, vttPermitted: Boolean) {

        // Draws straight onto bg, so the background bitmap is changed in place and must be mutable
        // for Canvas.
        val listenerVTT = object : IBitmapRequest {
            override fun onBitmapReady(bg: Bitmap) {
                val paint = Paint()
                paint.isAntiAlias = true
                paint.isFilterBitmap = true
                paint.isDither = true

                val canvas = Canvas(bg)

                // With no edge type set, bg is returned untouched and no floor is fetched either.
                if (vertSettings.vtEdgeType != UserSettingPack.VT_EDGE_TYPE_NONE) {

                    // The non-null assertion depends on getVirtualTurntableImage returning a
                    // bitmap for every edge type except NONE.
                    val virtualTurntableImage = getVirtualTurntableImage()!!
                    val bitmap = Bitmap.createScaledBitmap(
                        virtualTurntableImage,
                        EDGE_WIDTH,
                        EDGE_HEIGHT,
                        false
                    )

                    // Example for ratio 1.778 on an 800x450 background: the floor top is
                    // 450-229-11 = 210 and the edge top is 450-267-(-24) = 207.
                    val edgeOffset = getEdgeOffset()
                    val floorOffset = getFloorOffset()

                    val listenerFloor = object : IBitmapRequest {
                        override fun onBitmapReady(vFloor: Bitmap) {
                            // The floor is drawn first so the edge image lands on top of it; x =
                            // (800-729)/2 = 35.5 centres it.
                            canvas.drawBitmap(
                                vFloor,
                                (bg.width - vFloor.width) / 2F,
                                (bg.height - vFloor.height - floorOffset).toFloat(),
                                paint
                            )
                            canvas.drawBitmap(
                                bitmap,
                                (bg.width - bitmap.width) / 2F,
                                (bg.height - bitmap.height - edgeOffset).toFloat(),
                                paint
                            )

                            // Add text to original floor.
                            if (!vertSettings.isVirtualFloorEnable) {
                                // The label is drawn only when the bundled floor is used, never
                                // over a downloaded floor.
                                paint.color = Color.parseColor("#ff434345")
                                paint.style = Paint.Style.FILL
                                paint.textSize = 48F
                                // Text starts at one third of the width (≈266.7 for 800 px); at
                                // ratio 1.778 its baseline is bg.height-115.
                                canvas.drawText(
                                    "Original Floor",
                                    (bg.width / 3F),
                                    (bg.height - getTextOffset()),
                                    paint
                                )
                            }
                            handler.post {
                                listener.onBitmapReady(bg)
                            }
                        }
                    }
                    // Bundled floors call back at once; downloaded floors call back only when the
                    // fetch completes.
                    getOverlayFloor(listenerFloor)
                } else {
                    handler.post {
                        listener.onBitmapReady(bg)
                    }
                }
            }
        }

        // Passes the background on unchanged, only moving the callback onto the main thread.
        val listenerBI = object : IBitmapRequest {
            override fun onBitmapReady(bg: Bitmap) {
                handler.post {
                    listener.onBitmapReady(bg)
                }
            }
        }

        val finalListener = if (vttPermitted) listenerVTT else listenerBI

        // Cache reads and decoding start on the worker thread rather than the caller's.
        executor.execute {
            getBackground(finalListener)
        }
    }

    internal fun getOverlayFloor(listener: IBitmapRequest) {
        if (vertSettings.isVirtualFloorEnable) {
            getFloor(object : IBitmapRequest {
                override fun onBitmapReady(floor: Bitmap) {
                    // The ellipse is cut at the source size, then the result is scaled, so the
                    // crop always fills the whole 729x229 box.
                    val newbitmap = Bitmap.createScaledBitmap(
                        cutFloor(floor),
                        FLOOR_WIDTH,
                        FLOOR_HEIGHT,
                        false
                    )
                    listener.onBitmapReady(newbitmap)
                }
            })
        } else {
            val bitmap = BitmapFactory.decodeResource(
                context.resources,
                R.drawable.img_original_floor
            )

            val newbitmap = Bitmap.createScaledBitmap(
                bitmap,
                FLOOR_WIDTH,
                FLOOR_HEIGHT,
                false
            )
            listener.onBitmapReady(newbitmap)
        }
    }

    /**
     * Turns every pixel exactly equal to opaque white (-1, ARGB 0xFFFFFFFF) transparent in place;
     * setPixel needs a mutable bitmap, and failures are logged per pixel rather than thrown.
     */
    private fun removeBackground(b: Bitmap): Bitmap {
        val whiteColor = -1
        for (x in 0 until b.width) {
            for (y in 0 until b.height) {
                if (b.getPixel(x, y) == whiteColor) {
                    try {
                        b.setPixel(x, y, Color.TRANSPARENT)
                    } catch (e: Exception) {
                        Log.e("removeBackground", "$x,$y : ${e.message}")
                    }

                }
            }
        }
        return b
    }

    /**
     * The mask is an opaque oval touching all four edges; DST_IN keeps floor pixels only where the
     * mask has alpha, so the corners come out transparent.
     */
    fun cutFloor(floor: Bitmap): Bitmap {
        val mask = Bitmap.createBitmap(
            floor.width, floor.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(mask)

        val paint = Paint()
        paint.color = Color.parseColor("#FFFFFFFF")
        paint.style = Paint.Style.FILL
        canvas.drawOval(
            0F,
            0F,
            mask.width.toFloat(),
            mask.height.toFloat(),
            paint
        )

        // A new bitmap receives the result, leaving the passed floor bitmap unchanged.
        val result = Bitmap.createBitmap(
            mask.width,
            mask.height,
            Bitmap.Config.ARGB_8888
        )

        val c = Canvas(result)
        val paintTrimap = Paint(Paint.ANTI_ALIAS_FLAG)

        paintTrimap.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        // The floor is drawn first with no paint so that it becomes the destination for the DST_IN
        // pass.
        c.drawBitmap(floor, 0F, 0F, null)
        c.drawBitmap(mask, 0F, 0F, paintTrimap)
        paintTrimap.xfermode = null

        return result
    }

    /**
     * Exact Double matches: only 1.778 and 1.5 hit their cases, so any other ratio (e.g. 1.333)
     * takes the else value.
     */
    internal fun getFloorOffset(): Int {
        return when (defaultFixedAspectRatio) {
            1.778 -> 11
            1.5 -> 44
            else -> 76
        }
    }

    internal fun getEdgeOffset(): Int {
        return when (defaultFixedAspectRatio) {
            1.778 -> -24
            1.5 -> 9
            else -> 43
        }
    }

    internal fun getTextOffset(): Float {
        return when (defaultFixedAspectRatio) {
            1.778 -> 115F
            1.5 -> 138F
            else -> 170F
        }
    }

    /**
     * A custom background uses its stored path as is, while a stock one gets a path and cache name
     * from DbImagePack.getNewAspect; a null path turns into an empty string.
     */
    fun getBackground(listener: IBitmapRequest) {
        val fullPath =
            if (vertSettings.isCustomVTBg) {
                vertSettings.vtBackgroundFullPath ?: ""
            } else {
                DbImagePack.getNewAspect(
                    vertSettings.vtBackgroundFullPath,
                    defaultFixedAspectRatio
                )
                    ?: ""
            }
        val filename =
            if (vertSettings.isCustomVTBg) {
                "overlay_local_background.jpg"
            } else {
                DbImagePack.getNewAspect("overlay_local_background.jpg", defaultFixedAspectRatio)
                    ?: ""
            }
        download(fullPath, filename, listener)
    }

    /**
     * Banners are fetched from a folder keyed by the settings id and cached under their own file
     * name.
     */
    fun getBanner(filename: String, listener: IBitmapRequest) {
        download("Backgrounds/${vertSettings.id}/$filename", filename, listener)
    }

    fun getFloor(listener: IBitmapRequest) {
        val fullPath = vertSettings.vFloorBackgroundFullPath ?: ""
        download(fullPath, "overlay_local_floor.jpg", listener)
    }

    /**
     * The cache is checked first, and a file that fails to decode is deleted and fetched once more
     * with retry=false. A second failure delivers the grayscale logo, so every path ends in
     * exactly one listener call.
     */
    private fun download(
        fullpath: String,
        filename: String,
        listener: IBitmapRequest,
        retry: Boolean = true
    ) {
        val saveManager = SaveManager(context)
        val file = saveManager.getFileFromInt(filename)

        if (file.exists()) {
            val bitmap = readAndResizeBitmap(file.absolutePath)
            if (bitmap == null) {
                file.delete()
                if (retry) {
                    download(fullpath, filename, listener, false)
                    return
                }
                val errorBitmap = getErrorBitmap()
                listener.onBitmapReady(errorBitmap)
            } else listener.onBitmapReady(bitmap)

        } else {
            // The download writes into the same cache file, so later calls for this name read it
            // locally.
            val storageRef = FirebaseStorage.getInstance().reference.child(fullpath)
            storageRef.getFile(file).addOnCompleteListener {
                // This runs on success and failure alike; if reading the file yields null, the
                // retry or fallback steps below apply.
                val bitmap = readAndResizeBitmap(file.absolutePath)
                if (bitmap == null) {
                    file.delete()
                    if (retry) {
                        download(fullpath, filename, listener, false)
                        return@addOnCompleteListener
                    }
                    val errorBitmap = getErrorBitmap()
                    listener.onBitmapReady(errorBitmap)
                } else listener.onBitmapReady(bitmap)
            }
        }
    }

    /**
     * Scales a mutable ARGB_8888 copy to 800 px wide, e.g. 1200x900 gives 900/1200*800 = 600, so
     * 800x600.
     */
    private fun readAndResizeBitmap(fullpath: String): Bitmap? {
        val saveManager = SaveManager(context)
        val bitmap = saveManager.getBitmap(fullpath) ?: return null

        val newHeight = (bitmap.height.toFloat() / bitmap.width * BG_WIDTH).toInt()
        val newWidth = BG_WIDTH
        val scaledBitmap = Bitmap.createScaledBitmap(
            bitmap.copy(Bitmap.Config.ARGB_8888, true),
            newWidth,
            newHeight,
            false
        )

        // The decoded original is freed once the scaled copy exists.
        bitmap.recycle()
        // Marks the bitmap as having alpha so transparent pixels, such as the cutFloor corners,
        // are kept when drawn.
        scaledBitmap.setHasAlpha(true)
        return scaledBitmap
    }

    /**
     * Fallback image, scaled the same way as downloads so callers get the same 800 px width.
     */
    private fun getErrorBitmap(): Bitmap {
        val errorBitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.logo_grayscale)

        val newHeight = (errorBitmap.height.toFloat() / errorBitmap.width * BG_WIDTH).toInt()
        val newWidth = BG_WIDTH
        val scaledBitmap = Bitmap.createScaledBitmap(
            errorBitmap.copy(Bitmap.Config.ARGB_8888, true),
            newWidth,
            newHeight,
            false
        )

        errorBitmap.recycle()
        return scaledBitmap
    }

    companion object {
        /**
         * Removes the base background cache file and its three aspect-suffixed copies so the next
         * request downloads again; errors are logged, not thrown.
         */
        fun deletePreviousLocalBackground(context: Context) {
            try {
                val saveManager = SaveManager(context)
                saveManager.getFileFromInt("overlay_local_background.jpg")
                    .delete()
                saveManager.getFileFromInt("overlay_local_background_4_3.jpg")
                    .delete()
                saveManager.getFileFromInt("overlay_local_background_3_2.jpg")
                    .delete()
                saveManager.getFileFromInt("overlay_local_background_16_9.jpg")
                    .delete()
            } catch (e: Exception) {
                Log.e("deleteLocalBackground", "${e.message}:::")
            }
        }

        /**
         * Removes the cached floor so getFloor fetches it again on its next call.
         */
        fun deletePreviousLocalFloor(context: Context) {
            try {
                val saveManager = SaveManager(context)
                saveManager.getFileFromInt("overlay_local_floor.jpg")
                    .delete()
            } catch (e: Exception) {
                Log.e("deleteLocalFloor", "${e.message}:::")
            }
        }
    }
}
