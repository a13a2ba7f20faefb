/*
 * Defines the request code and permission array that the confirmation dialog passes when it
 * requests camera and storage access.
 */
@file:JvmName("Constants")

package com.selvefen.glo3d.activity.videoscan

public val REQUEST_VIDEO_AND_PERMISSIONS =  1
public val VIDEO_AND_WRITE_PERMISSIONS = arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
