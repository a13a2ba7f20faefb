/*
 * Camera permission request code and base name of the captured picture file.
 */
package com.selvefen.glo3d.activity.textrecognize

object Constants {
    const val REQUEST_CAMERA_PERMISSION = 1
    const val PIC_FILE_NAME = "vin_number_pic"
}
