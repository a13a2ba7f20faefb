package com.selvefen.glo3d.utils

import android.content.Context
import android.net.Uri

/**
 * Instance form of the path lookup, used when picking an image watermark.
 */
class FileUtils {

    /**
     * A readable file path for the picked URI; see FileUtilsJ.getPath.
     */
    fun getPath(context: Context, uri: Uri): String? = FileUtilsJ.getPath(context, uri)
}
