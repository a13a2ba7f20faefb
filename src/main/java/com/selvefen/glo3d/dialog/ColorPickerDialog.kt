/*
 * Shows a dialog of fixed color swatches plus a button that opens a custom color picker, and
 * reports the color chosen for one HotspotPack through IColorPickerListener. show() builds the
 * dialog, tints each swatch card listed in color_id and the preview card (with the pack's current
 * iconColor), then wires the custom button; both paths pass the listener the color and its ARGB
 * parts and then dismiss. With no listener set, a tap only closes the dialog.
 */
package com.selvefen.glo3d.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import androidx.cardview.widget.CardView
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.view.cp.CustomColorListener
import com.selvefen.glo3d.view.cp.CustomColorPickerDialog
import java.util.Locale

class ColorPickerDialog(val activity: Activity, val hotspotPack: HotspotPack) {
    var listener: IColorPickerListener? = null
    /**
     * Kotlin already generates a JVM setListener setter for the listener property, so this
     * function needs another JVM name to avoid a signature clash; Java callers see it as
     * kSetListener.
     */
    @JvmName("kSetListener") fun setListener(listener: IColorPickerListener?) { this.listener = listener }


    fun show() {
        val dialog = MaterialDialog.Builder(activity)
            .customView(R.layout.dialog_color_picker, false)
            .autoDismiss(true)
            .build()

        // Clears the window's default background so only the custom layout's own drawing shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        /**
         * SET DIALOG click listener
         */
        for ((id, color) in color_id) {
            // Every id in color_id must exist in dialog_color_picker, or findViewById gives null
            // and the apply block fails; map iteration order does not matter since each card is
            // bound on its own.
            dialog.customView!!.findViewById<CardView>(id).apply {
                setCardBackgroundColor(color)
                setOnClickListener {
                    listener?.onColorSelected(hotspotPack, color, getColorARGB(color))
                    dialog.dismiss()
                }
            }
        }

        val btnCustomColor: Button = dialog.customView!!.findViewById<Button>(R.id.btn_custom_color)
        dialog.customView!!.findViewById<CardView>(R.id.selected_color_view)
            .apply {
                setCardBackgroundColor(hotspotPack.iconColor)
            }
        btnCustomColor.setOnClickListener {
            // The custom picker starts at the pack's current icon color; its pick is forwarded
            // like a swatch tap and also closes this outer dialog.
            val customPickerDialog = CustomColorPickerDialog(activity, hotspotPack.iconColor)
            customPickerDialog.apply {
                colorListener = object : CustomColorListener {
                    override fun onColorSelected(color: Int, colorHex: String) {
                        listener?.onColorSelected(hotspotPack, color, getColorARGB(color))
                        dialog.dismiss()


                    }

                }

            }
            customPickerDialog.show()
        }
        dialog.show()
    }


    fun getHexCode(color: Int): String {
        val alpha: Int = Color.alpha(color)
        val red: Int = Color.red(color)
        val green: Int = Color.green(color)
        val blue: Int = Color.blue(color)
        // Gives eight uppercase hex digits in AARRGGBB order with no leading '#'; for example
        // 0x80FF0000 becomes "80FF0000".
        return String.format(Locale.getDefault(), "%02X%02X%02X%02X", alpha, red, green, blue)
    }

    /**
     * Splits a packed color into [alpha, red, green, blue], each 0..255; 0x80FF0000 gives [128,
     * 255, 0, 0].
     */
    private fun getColorARGB(color: Int): IntArray {
        val alpha: Int = Color.alpha(color)
        val red: Int = Color.red(color)
        val green: Int = Color.green(color)
        val blue: Int = Color.blue(color)
        return intArrayOf(alpha, red, green, blue)
    }

    fun interface IColorPickerListener {
        fun onColorSelected(hotspotPack: HotspotPack, color: Int, argb: IntArray)
    }

    companion object {

        private val color_id: HashMap<Int, Int> = hashMapOf(
            R.id.red700 to Color.parseColor("#d32f2f"),
            R.id.pink600 to Color.parseColor("#d81b60"),
            R.id.indigo400 to Color.parseColor("#5c6bc0"),
            R.id.blue700 to Color.parseColor("#1976d2"),
            R.id.cyan700 to Color.parseColor("#00838f"),
            R.id.teal700 to Color.parseColor("#00796b"),
            R.id.green800 to Color.parseColor("#2e7d32"),
            R.id.brown600 to Color.parseColor("#6d4c41"),
            R.id.gry700 to Color.parseColor("#616161"),
            R.id.bluegray600 to Color.parseColor("#546e7a"),
            R.id.orange800 to Color.parseColor("#ef6c00"),
            R.id.lime900 to Color.parseColor("#827717")
        )
    }
}
