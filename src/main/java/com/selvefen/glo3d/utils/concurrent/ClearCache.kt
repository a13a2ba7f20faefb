/*
 * Callable that empties a cache directory but keeps any file whose absolute path contains the
 * filename of one of the given uploads; call always returns true.
 */
package com.selvefen.glo3d.utils.concurrent

import com.selvefen.glo3d.dto.UploadModelDTO
import java.io.File
import java.util.concurrent.Callable

class ClearCache(val uploads: List<UploadModelDTO>, val path: String) : Callable<Boolean> {

    override fun call(): Boolean {
        File(path).listFiles()?.let { delete(it) }
        return true
    }

    private fun delete(files: Array<File>) {
        for (child in files) {
            if (child.isDirectory) {
                val absolutePath = child.absolutePath
                // Directories whose path contains "upload" are not descended into, and go straight
                // to the single-file delete below.
                if (!absolutePath.contains("upload"))
                    delete(child.listFiles())
                else
                    delete(child)
            } else delete(child)
        }
    }

    // Files whose path contains the name of a pending upload are kept.
    private fun delete(file: File) {
        var delete = false
        for (upload in uploads)
            if (delete || file.absolutePath.contains(upload.filename)) delete = true

        if (!delete)
            file.delete()
    }
}
