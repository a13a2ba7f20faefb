/*
 * Builds the File for a temporary hotspot image under the SaveManager's internal path: getFilePath
 * creates that directory if it is absent, then names the file by view and index.
 */
package com.selvefen.glo3d.automotive.hotspotrep

import com.selvefen.glo3d.utils.SaveManager
import java.io.File

internal class HotspotFileMgr(private val sm: SaveManager, private val isExterior: Boolean) {

    companion object {
        const val PTN_FILENAME_EX = "tmp_hs_ex_"
        const val PTN_FILENAME_IN = "tmp_hs_in_"
        const val MASTER_INTERIOR_2D_ID = "master_interior_2d"
    }


    internal fun path(): String = "${sm.getIntPath()}${File.separator}"

    internal fun getFilePath(index: Int): File {
        val path = path()
        checkParentDir(path)
        return createFile(path, index)
    }

    private fun checkParentDir(path: String) {
        File(path).let { if (!it.exists())it.mkdir() }
    }

    private fun createFile(path: String, index: Int): File {
        val filename = getFilename(index)
        val myDir = File(path)
        return File(myDir, filename)
    }

    internal fun getFilename(index: Int): String {
        val ptn = if (isExterior) PTN_FILENAME_EX else PTN_FILENAME_IN
        // For example, index 3 on an exterior manager gives tmp_hs_ex_3.jpg.
        return "$ptn$index.jpg"
    }


}
