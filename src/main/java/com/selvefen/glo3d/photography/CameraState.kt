package com.selvefen.glo3d.photography

/**
 * Capture state values, from preview through focus lock and precapture to picture taken.
 */
object CameraState {

    const val STATE_PREVIEW = 0      // Showing camera preview
    const val STATE_WAITING_LOCK = 1 // Waiting for the focus to be locked
    const val STATE_WAITING_PRECAPTURE = 2  // Waiting for the exposure to be precapture state
    const val STATE_WAITING_NON_PRECAPTURE = 3  // Waiting for the exposure state to be something other than precapture
    const val STATE_PICTURE_TAKEN = 4   // Picture was taken
}
