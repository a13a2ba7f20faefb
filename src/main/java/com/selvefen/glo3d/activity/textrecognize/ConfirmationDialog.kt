/*
 * Asks the user for camera permission on behalf of the parent fragment: OK has that fragment
 * request CAMERA with REQUEST_CAMERA_PERMISSION, so the result comes back to the parent's own
 * callback, while Cancel finishes the parent's activity.
 */
package com.selvefen.glo3d.activity.textrecognize

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class ConfirmationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(activity)
            .setMessage("Glo3D needs permission for camera and write storage.")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                parentFragment?.requestPermissions(arrayOf(Manifest.permission.CAMERA), Constants.REQUEST_CAMERA_PERMISSION)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                parentFragment?.activity?.finish()
            }
            .create()

}
