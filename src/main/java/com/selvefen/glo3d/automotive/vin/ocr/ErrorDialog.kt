/*
 * Dialog that shows an error message and finishes its host activity when OK is tapped. newInstance
 * stores the message in the fragment arguments, and onCreateDialog reads it back from there.
 */
package com.selvefen.glo3d.automotive.vin.ocr

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

//диалоговое окно об ошибке
class ErrorDialog : DialogFragment() {
    /**
     * The same key is used by newInstance to store the message and by onCreateDialog to read it.
     */
    private val ARG_MESSAGE = "message"
    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        return AlertDialog.Builder(activity)
            .setMessage(arguments?.getString(ARG_MESSAGE))
                .setPositiveButton("OK") { _, _->
                    activity?.finish()
                }
            .create()
    }

    companion object {
        fun newInstance(message: String): ErrorDialog {
            val errorDialog = ErrorDialog()
            val bundle = Bundle()
            bundle.putString(errorDialog.ARG_MESSAGE, message)
            errorDialog.arguments = bundle
            return errorDialog
        }
    }
}
