package com.selvefen.glo3d.utils

/**
 * List form of ZipHelper.zip, used for automotive upload packages.
 */
object ZipHelper2 {

    fun zipFiles(files: ArrayList<String>, zipPath: String) {
        ZipHelper.zip(files.toTypedArray(), zipPath)
    }
}
