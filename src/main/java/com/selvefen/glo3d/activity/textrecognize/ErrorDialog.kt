/*
 * Shows an alert whose only content is a message taken from the fragment arguments; pressing OK
 * finishes the hosting activity.
 */
package com.selvefen.glo3d.activity.textrecognize

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class ErrorDialog : DialogFragment() {
    private val ARG_MESSAGE = "message"

    override fun onCreateDialog(savedInstanceState: Bundle?) =
            AlertDialog.Builder(activity)
                    .setMessage(arguments?.getString(ARG_MESSAGE))
                    .setPositiveButton("OK") { _, _ -> activity?.finish() }
                    .create()

    companion object {
        fun newInstance(message: String): ErrorDialog =
                ErrorDialog().apply {
                    // The message is kept in the arguments bundle, so it is still there when the
                    // fragment is recreated after a configuration change.
                    arguments = Bundle().apply { putString(ARG_MESSAGE, message) }
                }
    }
}
