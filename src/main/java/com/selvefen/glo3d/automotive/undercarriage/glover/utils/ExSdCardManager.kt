/*
 * Picks an app-specific external cache directory as the storage root and manages a video folder
 * under it, with space statistics and size formatting. The root is fixed once in init. Every path,
 * delete and StatFs query then works from that root, and each exSdPath call creates the folder
 * again if it is missing.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.utils

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.util.Log

import java.io.File
import java.text.DecimalFormat

class ExSdCardManager(val context: Context) {
    private var root: String

    init {
        val mounts = context.applicationContext.externalCacheDirs
        var t: String = mounts[0].absolutePath
        // The first entry is the fallback. Each non-null entry with nonzero size that is writable
        // overwrites t, so the last qualifying directory wins. checkFsWritable may create a
        // directory while testing it.
        mounts.forEach { path ->
            if (path == null) return@forEach
            val stat = StatFs(path.absolutePath)
            val totalBlocks = stat.blockCountLong
            val blockSize = stat.blockSizeLong
            val totalSize = totalBlocks * blockSize
            if (totalSize > 0 && checkFsWritable(path.absolutePath) ) {
                t = path.absolutePath
            }
        }
        root = t
    }

    private fun exSdRoot() : String {
        return this.root
    }

    fun exSdPath() : String {
        val path: String = exSdRoot() + File.separator + "undercarriage-vid"
        val dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return path
    }

    fun exSdPath(filename: String) : String {
        return exSdPath() + File.separator + filename
    }

    fun delete(filename: String) {
        val file = File(exSdPath(filename))
        try {
            file.delete()
        } catch (e: Exception) {
            Log.e("ex_sd_card_manager", "del:" + e.message)
        }
    }

    /**
     * Checks the primary external storage state, but write access is tested on the video folder
     * under the chosen root. Read-only media ("mounted_ro") counts only when write access is not
     * required.
     */
    fun hasStorage(requireWriteAccess: Boolean): Boolean { // state of build in memory card
        val state = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED == state) {
            return if (requireWriteAccess) {
                checkFsWritable(exSdPath())
            } else {
                true
            }
        } else if (!requireWriteAccess && "mounted_ro" == state) {
            return true
        }
        return false
    }

    private fun checkFsWritable(path: String): Boolean { // the directory must exist (or be creatable) and be writable
        val directory = File(path)
        if (!directory.isDirectory) {
            return if (!directory.mkdirs()) false else directory.canWrite()
        } else {
            return directory.canWrite()
        }
    }

    fun totalMemory(): Long {
        val stat = StatFs(exSdRoot())
        return stat.blockCountLong * stat.blockSizeLong
    }

    fun freeMemory(): Long {
        val stat = StatFs(exSdRoot())
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    fun busyMemory(): Long {
        val stat = StatFs(exSdRoot())
        // Computed as total minus app-available bytes, so reserved blocks the app cannot use count
        // as busy.
        return (stat.blockCountLong * stat.blockSizeLong - stat.availableBlocksLong * stat.blockSizeLong)
    }

    fun bytesToHuman(size: Long): String {
        val Kb = 1024L
        val Mb = Kb * 1024
        val Gb = Mb * 1024
        val Tb = Gb * 1024
        val Pb = Tb * 1024
        val Eb = Pb * 1024

        // Units step by 1024, and the first matching range picks the unit. For example, 1536 gives
        // "1.5 Kb", 1234567 gives "1.18 Mb" and 512 gives "512 byte". A negative size falls in the
        // first branch as bytes.
        when {
            size < Kb -> return floatForm(size.toDouble()) + " byte"
            size >= Kb && size < Mb -> return floatForm((size.toDouble() / Kb)) + " Kb"
            size >= Mb && size < Gb -> return floatForm((size.toDouble() / Mb)) + " Mb"
            size >= Gb && size < Tb -> return floatForm((size.toDouble() / Gb)) + " Gb"
            size >= Tb && size < Pb -> return floatForm((size.toDouble() / Tb)) + " Tb"
            size >= Pb && size < Eb -> return floatForm((size.toDouble() / Pb)) + " Pb"
            size >= Eb -> return floatForm((size.toDouble() / Eb)) + " Eb"
        }

        return "???"
    }

    /**
     * Rounds to at most two decimals and drops trailing zeros, so 2.0 prints as "2". The decimal
     * separator follows the default locale.
     */
    private fun floatForm(d: Double): String
            = DecimalFormat("#.##").format(d)
}
