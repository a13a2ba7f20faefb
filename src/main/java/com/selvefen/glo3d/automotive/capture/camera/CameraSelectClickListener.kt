/*
 * Lets the user switch the video fragment to another back-facing camera: a click lists the cameras
 * by title, and picking one stores it on the fragment and reopens the camera.
 */
package com.selvefen.glo3d.automotive.capture.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.activity.scan.rc.CameraHelper
import com.selvefen.glo3d.datapack.DataPack
import com.selvefen.glo3d.dialog.ListDialog

private class CameraSelectClickListener(private val frag: AutomotiveVideoFrag): View.OnClickListener {
    
    override fun onClick(view: View) {
        val activity = frag.activity
        
        // Clicks are ignored while the fragment is detached or recording, because isRecordingVideo
        // is set once the capture session is configured.
        if (null == activity || frag.isRecordingVideo) {
            return
        }
        
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val list = CameraHelper(manager).findCameras(CameraCharacteristics.LENS_FACING_BACK)
        // Items are built in the same order as list, so the selected index maps straight back to a
        // camera.
        val dialog = ListDialog(activity, *Array<String>(list.size, { list[it].title }))

        dialog.setListener(object : ListDialog.OnListDialogItemListener {
            override fun onListDialogItemSelected(materialDialog: MaterialDialog, pack: DataPack, i: Int, caption: String) {
                // Clears the camcorder profile chosen for the previous camera before the new one
                // is opened.
                frag.camcorderProfile = null
                frag.currentCameraInfo = list[i]
                frag.reopenCamera()
            }
        })
        dialog.show("Choose a camera")
    }
    
}
