/*
 * Builds per-frame temporary JPEG paths under SaveManager's internal path and deletes them in
 * bulk; getFile creates the folder but not the file itself.
 */
package com.selvefen.glo3d.photography

import android.app.Activity
import com.selvefen.glo3d.utils.SaveManager
import java.io.File

const val FILENAME = "tmp_photography_frame"
const val FILE_PTN = FILENAME + "_%d.jpg"

fun path(activity: Activity): String {

    return SaveManager(activity).intPath + File.separator
}

fun getFile(activity: Activity, currentFrameNumber: Int): File {

    val folder = path(activity)
    checkParentDir(folder)

    return createFile(folder, currentFrameNumber)
}

private fun checkParentDir(path: String) {

    val folder = File(path)
    if (!folder.exists()) {
        // mkdir creates only the last folder level, and its result is ignored.
        folder.mkdir()
    }
}

private fun createFile(path: String, currentFrameNumber: Int): File {

    // Frame 7 gives "tmp_photography_frame_7.jpg".
    val filename = String.format(FILE_PTN, currentFrameNumber)
    val folder = File(path)

    return File(folder, filename)
}

fun clearTempFile(activity: Activity) {
    val path = path(activity)
    // Covers indices 0 through 200 inclusive; files above 200 stay, and a missing file is skipped
    // because delete just returns false.
    for (i in 0..200) {
        val file = createFile(path, i)
        file.delete()
    }
}
