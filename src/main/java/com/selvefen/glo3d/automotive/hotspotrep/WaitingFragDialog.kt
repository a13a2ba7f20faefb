/*
 * Shows a non-cancellable loading dialog with a transparent background and one line of message
 * text, always under the tag "waiting_dialog". Before showing, both show helpers dismiss any
 * fragment already under that tag. isShowing becomes true in show and false in onDismiss, so
 * callers can check it without the fragment manager.
 */
package com.selvefen.glo3d.automotive.hotspotrep

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.selvefen.glo3d.R
import java.util.Objects

class WaitingFragDialog : DialogFragment() {

    /**
     * This text shows until changeMessage or showWithMessage replaces it.
     */
    private var mMessage = "Processing Images..."

    var isShowing = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Objects.requireNonNull(dialog)?.let {
            it.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return inflater.inflate(R.layout.viewholder_loading, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog?.setCancelable(false)

        view.findViewById<TextView>(R.id.text).text = mMessage
    }

    fun changeMessage(msg: String){
        mMessage = msg
        // If the view does not exist yet, only mMessage changes, and onViewCreated applies it
        // later.
        view?.findViewById<TextView>(R.id.text)?.let { it.text = mMessage }
    }

    fun showWithMessage(manager: FragmentManager, message: String){
        dismiss(manager)
        show(manager,"waiting_dialog")
        // Setting the message after show still works, because show only commits a transaction and
        // onViewCreated reads mMessage when that transaction runs.
        mMessage = message
    }

    fun show(manager: FragmentManager) {
        dismiss(manager)
        show(manager, "waiting_dialog")
    }

    override fun show(manager: FragmentManager, tag: String?) {
        isShowing = true
        super.show(manager, tag)
    }

    override fun onDismiss(dialog: DialogInterface) {
        isShowing = false
        super.onDismiss(dialog)
    }

    fun dismiss(manager: FragmentManager) {
        manager.findFragmentByTag("waiting_dialog")?.let { (it as DialogFragment).dismiss() }
    }
}
