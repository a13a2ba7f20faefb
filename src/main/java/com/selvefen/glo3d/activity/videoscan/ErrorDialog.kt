/*
 * newInstance stores the message in the fragment arguments and onCreateDialog reads it back, so
 * the text is still there when the system recreates the fragment.
 */
package com.selvefen.glo3d.activity.videoscan

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Shows an error message; pressing OK finishes the hosting activity.
 */
internal class ErrorDialog : DialogFragment() {
	
	private val ARG_MESSAGE = "message"
	
	/**
	 * A missing argument passes null as the message.
	 */
	override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
		return AlertDialog.Builder(activity)
				.setMessage(arguments?.getString(ARG_MESSAGE))
				.setPositiveButton("OK") { _, _ -> activity?.finish() }
				.create()
	}
	
	companion object {
		
		@JvmStatic
		fun newInstance(message: String): ErrorDialog =
				ErrorDialog().apply {
					arguments = Bundle().apply {
						putString(ARG_MESSAGE, message)
					}
				}
	}
	
}
