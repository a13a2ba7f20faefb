/*
 * Callback for the end of a panorama export: one method for success and one for failure.
 */
package com.selvefen.glo3d.automotive.pano360.insta360

interface IInsta360Download {
    fun onPanoramaDownloadSuccess()
    fun onPanoramaDownloadFail()
}
