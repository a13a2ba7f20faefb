/*
 * Holds the permission request code and the camera and storage permissions the video capture
 * screens ask for.
 */
@file:JvmName("Constants")

package com.selvefen.glo3d.automotive.capture.camera

import android.Manifest

val REQUEST_VIDEO_AND_PERMISSIONS = 1
val VIDEO_AND_WRITE_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
