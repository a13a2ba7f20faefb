/*
 * Builds an OK/Cancel alert. OK asks the parent fragment for the camera and storage permissions
 * with the shared request code. Cancel closes the parent's activity. Neither button does anything
 * when no parent fragment is attached.
 */
package com.selvefen.glo3d.activity.videoscan

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.fragment.app.DialogFragment

// Shows OK/Cancel confirmation dialog about camera and write access
class ConfirmationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(activity as Context)
            .setMessage("Glo3D needs permission for camera recording and write storage.")
            .setPositiveButton("OK") { _, _ ->
                val parent = parentFragment
                // The request goes through the parent fragment, so the permission result is
                // delivered to that fragment, not to this dialog.
                parent?.requestPermissions(VIDEO_AND_WRITE_PERMISSIONS, REQUEST_VIDEO_AND_PERMISSIONS)
            }
            .setNegativeButton("CANCEL") { _, _ ->
                val parent = parentFragment
                parent?.activity?.finish()
            }
            .create()
        return dialog
    }
}
