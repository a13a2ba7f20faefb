package com.selvefen.glo3d.photography.cam

import android.util.Log
import android.util.Size
import com.selvefen.glo3d.activity.scan.CompareSizesByArea

import java.util.ArrayList
import java.util.Collections

/**
 * Chooses the largest size from the given size list.
 */
fun chooseLargest(map: List<Size>, aspectRatio: Double): Size {
    // Collections.max throws NoSuchElementException when the list is empty.
    val largest = Collections.max(map, CompareSizesByArea())

    // 1. check if largest size satisfies aspect ratio
    if (aspectRatio == 0.0 || largest.width / largest.height.toDouble() == aspectRatio) {
        return largest
    }

    // 2. find largest size among 4:3 aspect ratio
    val filtered = map.filter { (it.width / it.height.toDouble()) == (4 / 3.0) }
    // With no exact 4:3 size, the largest size overall is returned, whatever its ratio.
    return Collections.max(if (filtered.isNotEmpty() && aspectRatio != 0.0) filtered else map, CompareSizesByArea())
}

/**
 * get optimal size regarding aspect ratio
 */
fun chooseOptimalSize3(
    choices: Array<Size>,
    textureViewWidth: Int,
    textureViewHeight: Int,
    maxWidth: Int,
    maxHeight: Int,
    aspectRatio: Size
): Size {

    // Collect the supported resolutions that are at least as big as the preview Surface
    val bigEnough = ArrayList<Size>()
    // Collect the supported resolutions that are smaller than the preview Surface
    val notBigEnough = ArrayList<Size>()
    val w = aspectRatio.width
    val h = aspectRatio.height


    for (option in choices) {
        // Integer check of the ratio, e.g. for 16:9, 1920x1080 passes because 1920*9/16 = 1080.
        // aspectRatio.width must be nonzero.
        if (option.width <= maxWidth && option.height <= maxHeight &&
            option.height == option.width * h / w
        ) {
            if (option.width >= textureViewWidth && option.height >= textureViewHeight) {
                bigEnough.add(option)
            } else {
                notBigEnough.add(option)
            }
        }
    }

    // Pick the largest of those big enough. If there is no one big enough, pick the
    // largest of those not big enough.
    val size: Size

    if (bigEnough.size > 0) {
        size = Collections.max(bigEnough, CompareSizesByArea())
    } else if (notBigEnough.size > 0) {
        size = Collections.max(notBigEnough, CompareSizesByArea())
    } else {
        Log.e("preview", "Couldn't find any suitable preview size")
        // Throws if choices is empty.
        size = choices[0]
    }
    Log.d("chooseOptimalSize3", size.width.toString() + ", " + size.height)
    return size
}


/**
 * For 4:3 aspect ratio
 */
private fun chooseVideoSize(choices: Array<Size>): Size {
    for (size in choices) {
        if (size.width == size.height * 4 / 3 && size.width <= 1080) {
            return size
        }
    }
    return choices[choices.size - 1]
}

/**
 * Chooses the exact given size if supported, else the largest with its aspect ratio
 */
fun chooseOptimalSizeVideo(choices: Array<Size>, aspectRatio: Size): Size {
    // An exact size match takes priority over a ratio match.
    val filtered = choices.filter {
        it.height == aspectRatio.height &&
                it.width == aspectRatio.width
    }
    // Exact float ratio compare: 1280x720 and 1920x1080 both give 0.5625 against 16:9.
    val filtered2 = choices.filter {
        it.height.toFloat() / it.width ==
                aspectRatio.height.toFloat() / aspectRatio.width
    }

    return when {
        filtered.isNotEmpty() -> {
            filtered[0]
        }
        filtered2.isNotEmpty() -> {
            Collections.max(filtered2, CompareSizesByArea())
        }
        else -> {
            // Throws if choices is empty.
            choices[0]
        }
    }
}
