/*
 * Shows a modal dialog where a color can be chosen on a CustomColorPickerView with a brightness
 * slider, or typed as R, G and B values, with a preview card kept in step. Picker changes write
 * the channels into the three text fields. Edits to the fields rebuild the color and push it back
 * into the picker. Only the OK button passes the picker's current color on to colorListener.
 */
package com.selvefen.glo3d.view.cp

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.selvefen.glo3d.R

class CustomColorPickerDialog(val activity: Activity, val defaultColor: Int?) : Dialog(activity, R.style.InOutAnimationTheme) {

    private lateinit var colorPicker: CustomColorPickerView
    private lateinit var colorView: CardView
    private lateinit var brightnessSlideBar: BrightnessSlideBar
    private lateinit var etR: EditText
    private lateinit var etG: EditText
    private lateinit var etB: EditText
    private lateinit var btnOk: Button
    private lateinit var btnCancel: Button

    /**
     * Set by the caller after construction; it is read only when OK is pressed, so it can be
     * assigned any time before then.
     */
    var colorListener: CustomColorListener? = null

    init {
        // The content view must be set before bindViews, since findViewById looks the views up in
        // this layout.
        setContentView(R.layout.dialog_custom_color_picker)
        window?.setBackgroundDrawableResource(R.color.transparent)
        bindViews()
        init()
    }

    private fun bindViews() {
        colorPicker = findViewById(R.id.custom_color_picker)
        colorView = findViewById(R.id.color_view)
        brightnessSlideBar = findViewById(R.id.brightness_slide_bar)
        etR = findViewById(R.id.et_r)
        etG = findViewById(R.id.et_g)
        etB = findViewById(R.id.et_b)
        btnOk = findViewById(R.id.btn_ok)
        btnCancel = findViewById(R.id.btn_cancel)
    }

    private fun init() {
        btnCancel.setOnClickListener {
            dismiss()
        }
        // The dialog is dismissed before the listener is called, so the listener sees it already
        // closing. The color is read from the picker rather than from the fields.
        btnOk.setOnClickListener {
            dismiss()
            colorPicker.getColor().takeUnless { it.toString().isNullOrEmpty() }?.run {
                colorListener?.onColorSelected(this, formatColor(this))
            }

        }
        // Linked before setColor below, so that setColor's brightness update has a slider to read
        // from.
        colorPicker.attachBrightnessSlider(brightnessSlideBar)

        // A null defaultColor falls back to the gray_secondary resource color.
        val selectedColor = defaultColor ?: ContextCompat.getColor(activity, R.color.gray_secondary)

        colorView.setCardBackgroundColor(selectedColor)
        etR.setText(Color.red(selectedColor).toString())
        etG.setText(Color.green(selectedColor).toString())
        etB.setText(Color.blue(selectedColor).toString())

        // Each picker change rewrites all three fields, and each setText also fires the watcher
        // below. The watcher then calls setColor, which itself does not call pickColor, so the
        // picker does not report back again.
        colorPicker.setColorListener { color, _ ->
            colorView.setCardBackgroundColor(color)
            etR.setText(Color.red(color).toString())
            etG.setText(Color.green(color).toString())
            etB.setText(Color.blue(color).toString())

            // Moves each cursor to the end of its new text, for example after index 3 for "128".
            etR.setSelection(etR.editableText?.toString()?.length ?: 0)
            etG.setSelection(etG.editableText?.toString()?.length ?: 0)
            etB.setSelection(etB.editableText?.toString()?.length ?: 0)
        }

        // Rebuilds the color from the R/G/B fields, clamping any channel above 255
        val watcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrEmpty()) return
                try {
                    s.toString().toInt()
                } catch (ignore: Exception) {
                }
            }

            // A field that is empty or does not parse as an Int counts as 0, so clearing G while R
            // is 255 and B is 0 gives rgb(255, 0, 0).
            override fun afterTextChanged(s: Editable?) {
                var r = 0
                var g = 0
                var b = 0

                try {
                    r = etR.editableText.toString().toInt()
                } catch (ignore: Exception) {
                }
                try {
                    g = etG.editableText.toString().toInt()
                } catch (ignore: Exception) {
                }
                try {
                    b = etB.editableText.toString().toInt()
                } catch (ignore: Exception) {
                }

                // A value above 255 is replaced by "255" and this pass stops. That setText runs
                // the watcher again, and the second pass builds the color. Typing 300 in R
                // therefore ends as rgb(255, g, b) with the cursor after the three digits.
                if (r > 255) {
                    etR.setText("255")
                    etR.setSelection(3)
                    return
                }
                if (g > 255) {
                    etG.setText("255")
                    etG.setSelection(3)
                    return
                }
                if (b > 255) {
                    etB.setText("255")
                    etB.setSelection(3)
                    return
                }

                val color = Color.rgb(r, g, b)
                colorPicker.setColor(color)
                colorView.setCardBackgroundColor(color)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        }

        // One watcher serves all three fields because afterTextChanged always rereads every field,
        // not just the one that changed.
        etR.addTextChangedListener(watcher)
        etG.addTextChangedListener(watcher)
        etB.addTextChangedListener(watcher)

        // Runs last, after the listeners are attached. If the view is not yet measured, radius is
        // 0, and onSizeChanged later calls setColor again with the stored color to place the
        // pointer.
        colorPicker.setColor(selectedColor)
    }
}
