/*
 * Handles a colour picked for the default condition on the basic settings screen: the colour is
 * stored as an "r,g,b" string in the new vertical setting, then its swatch is repainted from that
 * string.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.ColorPickerDialog

class ConditionColorListener(private val activity: AutomotiveBasicSettingsActivity) :
    ColorPickerDialog.IColorPickerListener {
    override fun onColorSelected(hotspotPack: HotspotPack, color: Int, argb: IntArray) {
        // Index 0 is dropped and indices 1 to 3 are joined, so [255, 12, 34, 56] becomes
        // "12,34,56".
        activity.mNewVerticalSetting.defaultConditionColor =
            argb[1].toString() + "," + argb[2].toString() + "," + argb[3].toString()
        activity.setColor(
            activity.mNewVerticalSetting.defaultConditionColor,
            activity.cv_default_damage_color
        )
    }
}
