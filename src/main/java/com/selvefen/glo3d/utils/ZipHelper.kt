package com.selvefen.glo3d.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Flat zip archives: each file is stored under its own name, without folders.
 */
object ZipHelper {

    private const val TAG = "ZipHelper"
    private const val BUFFER = 64 * 1024

    /**
     * Writes the files into a new archive at zipPath, replacing any old one. Missing files are
     * skipped; errors are logged, and isValid then tells whether the archive is usable.
     */
    @JvmStatic
    fun zip(files: Array<out String?>, zipPath: String) {
        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipPath))).use { out ->
                val buffer = ByteArray(BUFFER)
                for (path in files) {
                    if (path == null) continue
                    val file = File(path)
                    if (!file.isFile) {
                        Log.w(TAG, "zip: missing $path")
                        continue
                    }
                    out.putNextEntry(ZipEntry(file.name))
                    BufferedInputStream(FileInputStream(file)).use { input ->
                        var n = input.read(buffer)
                        while (n > 0) {
                            out.write(buffer, 0, n)
                            n = input.read(buffer)
                        }
                    }
                    out.closeEntry()
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "zip $zipPath: ${e.message}")
        }
    }

    /**
     * True when the archive opens and every entry reads back with a matching checksum.
     */
    @JvmStatic
    fun isValid(zipPath: String): Boolean {
        return try {
            ZipFile(zipPath).use { zip ->
                val buffer = ByteArray(BUFFER)
                for (entry in zip.entries()) {
                    // Reading to the end makes the stream verify the entry's CRC.
                    zip.getInputStream(entry).use { input -> while (input.read(buffer) > 0) { } }
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "invalid $zipPath: ${e.message}")
            false
        }
    }

    /**
     * Extracts the archive into the folder off the main thread, then runs onDone on the main
     * thread (also after a failure, which is logged). Entries that would land outside the folder
     * are skipped.
     */
    @JvmStatic
    fun unzip(zipPath: String, destDir: String, onDone: () -> Unit) {
        Thread {
            try {
                val root = File(destDir).canonicalFile
                root.mkdirs()
                ZipInputStream(BufferedInputStream(FileInputStream(zipPath))).use { input ->
                    val buffer = ByteArray(BUFFER)
                    var entry = input.nextEntry
                    while (entry != null) {
                        val target = File(root, entry.name).canonicalFile
                        if (!target.path.startsWith(root.path + File.separator)) {
                            Log.w(TAG, "unzip: skipped ${entry.name}")
                        } else if (entry.isDirectory) {
                            target.mkdirs()
                        } else {
                            target.parentFile?.mkdirs()
                            BufferedOutputStream(FileOutputStream(target)).use { out ->
                                var n = input.read(buffer)
                                while (n > 0) {
                                    out.write(buffer, 0, n)
                                    n = input.read(buffer)
                                }
                            }
                        }
                        input.closeEntry()
                        entry = input.nextEntry
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "unzip $zipPath: ${e.message}")
            }
            Handler(Looper.getMainLooper()).post { onDone() }
        }.start()
    }
}
