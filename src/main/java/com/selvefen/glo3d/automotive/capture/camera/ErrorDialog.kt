/*
 * Shows a message dialog whose only button closes the host activity, with the message carried in
 * the fragment arguments.
 */
package com.selvefen.glo3d.automotive.capture.camera

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

class ErrorDialog: DialogFragment() {

    /**
     * Bundle key shared by newInstance and onCreateDialog.
     */
    private val ARG_MESSAGE = "message"

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        return AlertDialog.Builder(activity)
            .setMessage(arguments?.getString(ARG_MESSAGE))
            .setPositiveButton("OK",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        activity?.finish()
                    }
                }).create()
    }

    companion object {

        /**
         * Keeping the message in arguments rather than in a field lets the framework restore it
         * when the dialog is recreated.
         */
        fun newInstance(message: String): ErrorDialog {
            val dialog = ErrorDialog()
            val args = Bundle()
            args.putString(dialog.ARG_MESSAGE, message)
            dialog.arguments = args
            return dialog
        }
    }

}
