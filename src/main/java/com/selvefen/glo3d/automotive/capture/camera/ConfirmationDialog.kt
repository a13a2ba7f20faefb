/*
 * Explains why camera and storage permissions are needed: OK asks the parent fragment to request
 * them, and CANCEL closes the host activity.
 */
package com.selvefen.glo3d.automotive.capture.camera

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

class ConfirmationDialog: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(activity)
            .setMessage("Glo3D needs permission for camera recording and write storage.")
            .setPositiveButton("OK",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        val parentFrag = parentFragment
                        // The permissions are requested through the parent fragment, so the result
                        // arrives in that fragment's onRequestPermissionsResult under
                        // REQUEST_VIDEO_AND_PERMISSIONS, and nothing happens if the dialog has no
                        // parent fragment.
                        parentFrag?.requestPermissions(VIDEO_AND_WRITE_PERMISSIONS, REQUEST_VIDEO_AND_PERMISSIONS)
                    }
                })
            .setNegativeButton("CANCEL",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        // Declining finishes the activity that hosts the parent fragment.
                        parentFragment?.activity?.finish()
                    }
                }).create()

        return dialog
        
    }

}
