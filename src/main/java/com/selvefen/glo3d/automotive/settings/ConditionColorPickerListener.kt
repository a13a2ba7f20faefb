/*
 * Same handling as on the basic settings screen, for the main settings activity: the picked colour
 * is kept as an "r,g,b" string and the default damage swatch is repainted from it.
 */
package com.selvefen.glo3d.automotive.settings

import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.dialog.ColorPickerDialog

class ConditionColorPickerListener(private val activity: AutomotiveSettingsActivity) : ColorPickerDialog.IColorPickerListener {
    override fun onColorSelected(hotspotPack: HotspotPack, color: Int, argb: IntArray) {
        // Only elements 1 to 3 are kept, so [255,10,20,30] becomes "10,20,30".
        activity.mNewVerticalSetting.defaultConditionColor = "${argb[1]},${argb[2]},${argb[3]}"
        activity.setColor(activity.mNewVerticalSetting.defaultConditionColor, activity.cv_default_damage_color)
    }
}
