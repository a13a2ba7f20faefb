/*
 * Shows one modal MaterialDialog at a time for the undercarriage capture flow and reports the
 * user's choice to a listener as an ActionRequest. The fixed-text prompts all go through
 * showMessage, which maps the positive button to Confirm and the negative button to Cancel.
 * showCaptureFinished instead builds a custom layout whose four buttons report their own requests.
 * Each dialog is stored in mDialog, and a new prompt dismisses the stored one first, so prompts
 * replace each other rather than stack.
 */
package com.selvefen.glo3d.automotive.undercarriage.glover.utils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R

class UnderCrgDialog(
        val activity: AppCompatActivity
) {
    /**
     * The only dialog this helper tracks; each show call overwrites it, and dismiss() closes only
     * this one.
     */
    private var mDialog: MaterialDialog? = null

    fun showSettingNotComplete(listener: ((ActionRequest) -> Unit)) {
        showMessage(
                "Settings",
                "Please complete the settings before you start.",
                "Open Settings",
                "Cancel",
                listener
        )
    }

    fun showReset(
            title: String = "Confirm Reset",
            listener: ((ActionRequest) -> Unit)
    ) {
        showMessage(
                title,
                "1. Place GLOVER at the starting position of the track \n2. Ensure your Light, Camera & Glover are On",
                "Start Capture",
                "Cancel",
                listener
        )
    }

    fun showHome(listener: ((ActionRequest) -> Unit)) {
        showMessage(
                "Home",
                "Are you sure you want to end this session?\nThis will disconnect the Camera and Glover.",
                "Go Home",
                "Stay",
                listener
        )
    }

    fun forceReset(listener: ((ActionRequest) -> Unit)) {
        showMessage(
                "Reset",
                "Are you sure you want to stop running session?\nThis will stop scanning and park Glover.",
                "Stop Session",
                "Cancel",
                listener
        )
    }

    fun showCaptureFinished(
            showRecaptureAction: Boolean,
            listener: ((ActionRequest) -> Unit)
    ) {
        dismiss()

        // The dialog can't be cancelled or closed by an outside touch, so the user must pick one
        // of the layout's buttons; the second customView argument wraps the layout in a scroll
        // view.
        val dialog = MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_under_crg_capture_finished, true)
                .autoDismiss(true)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .build()

        mDialog = dialog

        val v = dialog.customView!!

        // The recapture button and its label are hidden together when showRecaptureAction is
        // false; the click listener is still attached, but a GONE view can't be tapped.
        v.findViewById<View>(R.id.btn_re_capture1).let {
            it.visibility =
                    if (showRecaptureAction) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

            v.findViewById<View>(R.id.tv_re_capture1).visibility =
                    if (showRecaptureAction) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

            // Buttons in a custom view are not dialog action buttons, so autoDismiss doesn't close
            // the dialog for them and each handler dismisses it before reporting.
            it.setOnClickListener {
                mDialog?.dismiss()
                listener(ActionRequest.ReCapture)
            }
        }

        v.findViewById<View>(R.id.btn_new_capture1).setOnClickListener {
            mDialog?.dismiss()
            listener(ActionRequest.NewCapture)
        }

        v.findViewById<View>(R.id.btn_reset1).setOnClickListener {
            mDialog?.dismiss()
            listener(ActionRequest.Reset)
        }

        v.findViewById<View>(R.id.btn_home1).setOnClickListener {
            mDialog?.dismiss()
            listener(ActionRequest.Home)
        }

        dialog.show()
    }

    /**
     * A null title, content or button text leaves that part out. With a null listener the buttons
     * only close the dialog, and a dialog with no buttons can only be closed by dismiss() or a
     * later show call.
     */
    fun showMessage(
            title: String?,
            content: String?,
            positiveText: String?,
            negativeText: String? = null,
            listener: ((ActionRequest) -> Unit)? = null
    ): MaterialDialog? {
        dismiss()

        val builder = MaterialDialog.Builder(activity)
                .autoDismiss(true)
                .canceledOnTouchOutside(false)
                .cancelable(false)

        title?.let { builder.title(it) }
        content?.let { builder.content(it) }

        positiveText?.let {
            builder.positiveText(it)
            builder.onPositive { _, _ -> listener?.invoke(ActionRequest.Confirm) }
        }

        negativeText?.let {
            builder.negativeText(it)
            builder.onNegative { _, _ -> listener?.invoke(ActionRequest.Cancel) }
        }

        mDialog = builder.build()
        mDialog?.show()

        return mDialog
    }


    /**
     * A spinner already on screen is reused by changing only its text, so repeated progress
     * updates don't recreate the dialog; any other dialog is replaced with a new indeterminate,
     * non-cancelable one.
     */
    fun showLoading(content: String): MaterialDialog? {
        mDialog?.run {
            // content only
            if (isShowing && isIndeterminateProgress) {
                mDialog?.setContent(content)
                return mDialog
            }
        }

        dismiss()

        mDialog = MaterialDialog.Builder(activity)
                .content(content)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .progress(true, 0)
                .build()

        mDialog?.show()
        return mDialog
    }

    fun dismiss() {
        mDialog?.dismiss()
    }

    /**
     * Cancel and Confirm come from showMessage's buttons; the other four come only from the
     * capture-finished layout.
     */
    enum class ActionRequest {
        Cancel,
        Confirm,
        ReCapture,
        NewCapture,
        Reset,
        Home
    }
}
