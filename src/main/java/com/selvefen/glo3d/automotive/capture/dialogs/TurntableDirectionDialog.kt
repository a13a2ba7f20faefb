/*
 * Shows two turntable rotation directions, each with an AutomotiveUpView preview spinning as soon
 * as the dialog is built. Tapping an option reports it to mListener and dismisses. Cancel or a
 * touch outside dismisses without any callback.
 */
package com.selvefen.glo3d.automotive.capture.dialogs

import android.app.Dialog
import android.content.Context
import android.view.View
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.capture.view.AutomotiveUpView

class TurntableDirectionDialog(context: Context) : Dialog(context, R.style.InOutAnimationTheme) {

    /**
     * If this is still null when an option is tapped, the dialog just dismisses and the choice is
     * lost.
     */
    var mListener: ITurntableDirectionDialogListener? = null

    init {
        setContentView(R.layout.dialog_automotive_turntable_direction)
        window?.setBackgroundDrawableResource(R.color.transparent)
        setCanceledOnTouchOutside(true)

        val userPosRtl = findViewById<AutomotiveUpView>(R.id.user_pos_rtl)
        val userPosLtr = findViewById<AutomotiveUpView>(R.id.user_pos_ltr)
        // Each preview gets the same boolean that its option later reports.
        userPosRtl.startRotating(true)
        userPosLtr.startRotating(false)

        findViewById<View>(R.id.ll_atv_rtl).setOnClickListener {
            this.mListener?.onTurntableDirectionSelected(true)
            dismiss()
        }

        findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }

        findViewById<View>(R.id.ll_atv_ltr).setOnClickListener {
            this.mListener?.onTurntableDirectionSelected(false)
            dismiss()
        }
    }

    /**
     * isRtl is true only when the ll_atv_rtl option is tapped.
     */
    interface ITurntableDirectionDialogListener {
        fun onTurntableDirectionSelected(isRtl: Boolean)
    }
}
