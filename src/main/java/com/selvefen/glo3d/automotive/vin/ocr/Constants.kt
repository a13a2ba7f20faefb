/*
 * Permission request code and base name of the captured VIN image file.
 */
package com.selvefen.glo3d.automotive.vin.ocr

object Constants {
    const val REQUEST_CAMERA_PERMISSION = 1
    const val PIC_FILE_NAME = "vin_number_pic"
}
