package com.selvefen.glo3d.photography

/**
 * Capture status shared keys and constants
 */
object CaptureStatus {
    /**
     * Capture progress runs idle, ready, processing, then saving.
     */
    const val CAPTURE_IDLE = 0
    const val CAPTURE_READY = 1
    const val CAPTURE_PROCESSING = 2
    const val CAPTURE_SAVING = 3
}
