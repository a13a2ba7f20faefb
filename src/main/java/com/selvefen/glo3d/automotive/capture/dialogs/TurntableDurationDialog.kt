/*
 * Lets the user edit a turntable duration in seconds and toggle a manual mode, then reports both
 * through mListener. Save parses the text field and shows a field error for anything below
 * DUR_MIN; otherwise it reports true with the entered value. Cancel reports false with the
 * original durationSecs. Both buttons hide the keyboard and pass the switch's current state. While
 * the switch is on, the text field is disabled and short values are raised to DUR_MIN.
 */
package com.selvefen.glo3d.automotive.capture.dialogs

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Switch
import com.selvefen.glo3d.R
import com.selvefen.glo3d.ext.hideKeyboard
import com.selvefen.glo3d.view.IconEditText
import com.google.android.material.textfield.TextInputLayout

class TurntableDurationDialog(
    context: Context,
    private val durationSecs: Long,
    private val isManualActive: Boolean
) : Dialog(context, R.style.InOutAnimationTheme) {

    var mListener: ITurntableDurationDialogListener? = null
    private lateinit var switchActiveManual: Switch
    private lateinit var tilDuration: TextInputLayout
    private lateinit var etDuration: IconEditText
    /**
     * The lowest number of seconds save accepts: 19 is rejected and 20 passes.
     */
    private val DUR_MIN = 20

    fun setListener(listener: ITurntableDurationDialogListener) {
        mListener = listener
    }

    init {
        setContentView(R.layout.dialog_automotive_turntable_duration)
        window?.setBackgroundDrawableResource(R.color.transparent)
        setCanceledOnTouchOutside(true)

        // These handlers use etDuration and switchActiveManual, which are assigned further down.
        // They are only read on a click, after init has finished.
        findViewById<View>(R.id.btn_save).setOnClickListener {
            val durationInSec = getDuration()
            if (durationInSec < DUR_MIN) {
                etDuration.error = "Please Enter Valid Duration!"
                return@setOnClickListener
            }
            context.hideKeyboard(etDuration)
            this.mListener?.onTurntableDurationDone(true, durationInSec.toLong(), switchActiveManual.isChecked)
            dismiss()
        }

        findViewById<View>(R.id.btn_cancel).setOnClickListener {
            context.hideKeyboard(etDuration)
            // Cancel still passes the live switch state, so a toggle made before cancelling
            // reaches the listener.
            this.mListener?.onTurntableDurationDone(false, durationSecs, switchActiveManual.isChecked)
            dismiss()
        }

        switchActiveManual = findViewById(R.id.switch_active_manual)
        tilDuration = findViewById(R.id.til_duration)
        etDuration = findViewById(R.id.et_duration)

        val durationMins = durationSecs / 60
        val remainingSecs = durationSecs % 60
        switchActiveManual.setOnCheckedChangeListener { buttonView, isChecked ->
            etDuration.isEnabled = !isChecked

            // For example, turning manual on with the field empty (parsed as 0) sets the field to
            // "20".
            if (isChecked && getDuration() < DUR_MIN) {
                etDuration.setText(DUR_MIN.toString())
            }
        }
        // This is set after the listener is attached, so turning the switch on here also disables
        // the field.
        switchActiveManual.isChecked = isManualActive

        // Set Duration
        etDuration.setText(durationSecs.toString())
    }

    /**
     * Empty or non-integer text yields 0, which save then rejects as below DUR_MIN.
     */
    private fun getDuration(): Int {
        return try {
            etDuration.text.toString().toInt()
        } catch (e: Exception) {
            0
        }
    }

    interface ITurntableDurationDialogListener {
        fun onTurntableDurationDone(isChanged: Boolean, durationInSecs: Long, isManualActive: Boolean)
    }
}
